// Stand-in for a participant of Google Play Games (a room member, or the sender of an invitation), which
// can't be had here. j() is the player behind it (j().b() the player id), f() the display name, h() the icon
// Uri (null if there is none).
package com.google.android.gms.games.multiplayer;

import android.net.Uri;

import com.google.android.gms.games.h_2;

public class Participant
{
  private final h_2 player;

  public Participant(h_2 player)
  {
    this.player = player;
  }

  public h_2 j()
  {
    return player;
  }

  public String f()
  {
    return player.c();
  }

  public Uri h()
  {
    return player.h();
  }
}
