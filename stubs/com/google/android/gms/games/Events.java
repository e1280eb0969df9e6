// Stand-in for the events API of Google Play Games (d_2.g; the game never names its type), which can't be
// had here. Event counts are kept in memory: a(client, id, n) adds n.
package com.google.android.gms.games;

import com.google.android.gms.common.api.e;

import java.util.HashMap;
import java.util.Map;

public class Events
{
  private final Map<String, Long> counts = new HashMap<>();

  public synchronized void a(e client, String eventId, int increment)
  {
    counts.put(eventId, getCount(eventId) + increment);
  }

  private long getCount(String eventId)
  {
    Long count = counts.get(eventId);
    return count == null ? 0 : count;
  }
}
