// Stand-in for com.google.android.gms.games.Games of Google Play Games, which can't be had here: the entry
// point under its clear names. RealTimeMultiplayer is the same service as d_2.k.
package com.google.android.gms.games;

public class Games
{
  public static final com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer RealTimeMultiplayer = d_2.k;
}
