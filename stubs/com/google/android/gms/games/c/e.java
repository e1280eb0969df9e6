// Stand-in for com.google.android.gms.games.c.e of Google Play Games (obfuscated name as the game writes it),
// which can't be had here: a player's score on a leaderboard; e() is the raw score.
package com.google.android.gms.games.c;

public class e
{
  private final long rawScore;

  public e(long rawScore)
  {
    this.rawScore = rawScore;
  }

  public long e()
  {
    return rawScore;
  }
}
