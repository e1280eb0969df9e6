// Stand-in for the achievements API of Google Play Games (d_2.f; the game never names its type), which can't
// be had here. Achievements are kept in memory: a(client, id) unlocks, a(client, id, n) adds n steps,
// b(client, id, n) sets the steps (never lowering them), a(client) gives the intent of the achievements
// screen.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.e;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Achievements
{
  private final Set<String> unlocked = new HashSet<>();
  private final Map<String, Integer> steps = new HashMap<>();

  public synchronized void a(e client, String achievementId)
  {
    unlocked.add(achievementId);
  }

  /**
   * Steps here and in b are uncapped and unlock nothing; Play Games unlocks an incremental
   * achievement when its steps reach the total.
   */
  public synchronized void a(e client, String achievementId, int increment)
  {
    steps.put(achievementId, getSteps(achievementId) + increment);
  }

  public synchronized void b(e client, String achievementId, int newSteps)
  {
    steps.put(achievementId, Math.max(getSteps(achievementId), newSteps));
  }

  public Intent a(e client)
  {
    return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
  }

  private int getSteps(String achievementId)
  {
    Integer current = steps.get(achievementId);
    return current == null ? 0 : current;
  }
}
