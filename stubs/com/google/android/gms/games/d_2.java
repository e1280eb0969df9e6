// Stand-in for com.google.android.gms.games.d_2 of Google Play Games (obfuscated name as the game writes it),
// which can't be had here: the games service's entry point. c is the games API and b its scope (both for the
// client builder); a(client, view) sets where pop-ups show, b(client) signs out. The API groups:
//   f achievements, g events, h leaderboards, i invitations, k real-time multiplayer, l players.
// All of them keep their state in memory, in this process.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.e;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;

public class d_2
{
  public static final com.google.android.gms.common.api.a_2 c = new com.google.android.gms.common.api.a_2("Games.API");
  public static final Scope b = new Scope("https://www.googleapis.com/auth/games");

  public static final Achievements f = new Achievements();
  public static final Events g = new Events();
  public static final com.google.android.gms.games.c.j h = new com.google.android.gms.games.c.j();
  public static final Invitations i = new Invitations();
  public static final RealTimeMultiplayer k = new RealTimeMultiplayer();
  public static final Players l = new Players();

  public static void a(e client, View view)
  {
    client.setPopupView(view);
  }

  /**
   * Signs the local player out of the game. The client stays connected until it is disconnected; the
   * next connection then needs the player to sign in again (see Players).
   */
  public static void b(e client)
  {
    l.setSignedIn(false);
  }
}
