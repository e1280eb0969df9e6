// Stand-in for com.google.android.gms.games.multiplayer.e of Google Play Games (obfuscated name as the game
// writes it), which can't be had here: the invitation listener. a(invitation) is called when an invitation
// arrives, c(invitationId) when it is withdrawn.
package com.google.android.gms.games.multiplayer;

public interface e
{
  void a(Invitation invitation);

  void c(String invitationId);
}
