// Stand-in for com.google.android.gms.games.multiplayer.Invitation of Google Play Games, which can't be had
// here: an invitation to a real-time room. c() is its id (the short name the game calls; also under its clear
// name getInvitationId()), d() the participant who sent it.
package com.google.android.gms.games.multiplayer;

public class Invitation
{
  private final String invitationId;
  private final Participant inviter;

  public Invitation(String invitationId, Participant inviter)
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
