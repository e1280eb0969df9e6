// Stand-in for com.google.android.gms.games.GamesStatusCodes of Google Play Games, which can't be had here.
package com.google.android.gms.games;

public class GamesStatusCodes
{
  public static final int STATUS_OK = 0;
}
