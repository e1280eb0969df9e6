// Stand-in for com.google.android.gms.games.c.j of Google Play Games (obfuscated name as the game writes it),
// which can't be had here: the leaderboards API (d_2.h). Scores are kept in memory, the best one per
// leaderboard: a(client, id, score) submits, a(client, id, span, collection) loads the player's score (the
// answer, a j.b, arrives on the main looper), a(client) gives the intent of the leaderboards screen.
package com.google.android.gms.games.c;

import android.content.Intent;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class j
{
  /** The player's score on one leaderboard: b() the status, c() the score or null if there is none. */
  public static class b
  {
    private final Status status;
    private final e score;

    public b(Status status, e score)
    {
      this.status = status;
      this.score = score;
    }

    public Status b()
    {
      return status;
    }

    public e c()
    {
      return score;
    }
  }

  private final Map<String, Long> bestScores = new HashMap<>();

  public synchronized void a(com.google.android.gms.common.api.e client, String leaderboardId, long score)
  {
    Long best = bestScores.get(leaderboardId);
    if(best == null || score > best)
      bestScores.put(leaderboardId, score);
  }

  public Intent a(com.google.android.gms.common.api.e client)
  {
    return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
  }

  /**
   * timeSpan and collection are ignored, and a higher score always wins; Play Games keeps scores
   * per time span and collection, and some leaderboards rank lower scores first.
   */
  public PendingResult<b> a(com.google.android.gms.common.api.e client, final String leaderboardId, int timeSpan,
    int collection)
  {
    return new PendingResult<>(new Callable<b>()
    {
      @Override
      public b call()
      {
        synchronized(j.this)
        {
          Long best = bestScores.get(leaderboardId);
          return new b(new Status(0), best == null ? null : new e(best));
        }
      }
    });
  }
}
