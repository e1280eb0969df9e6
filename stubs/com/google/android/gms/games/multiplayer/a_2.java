// Stand-in for com.google.android.gms.games.multiplayer.a_2 of Google Play Games (obfuscated name as the game
// writes it), which can't be had here: an invitation to a real-time room. c() is its id (also under its
// clear name getInvitationId()), d() the participant who sent it.
package com.google.android.gms.games.multiplayer;

public class a_2
{
  private final String invitationId;
  private final Participant inviter;

  public a_2(String invitationId, Participant inviter)
  {
    this.invitationId = invitationId;
    this.inviter = inviter;
  }

  public String c()
  {
    return invitationId;
  }

  public String getInvitationId()
  {
    return invitationId;
  }

  public Participant d()
  {
    return inviter;
  }
}
