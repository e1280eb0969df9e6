// Stand-in for com.google.android.gms.games.GamesActivityResultCodes of Google Play Games, which can't be had
// here: the result code of a games screen (the waiting room) that the player left the room from.
package com.google.android.gms.games;

public class GamesActivityResultCodes
{
  public static final int RESULT_LEFT_ROOM = 10005;
}
