// Stand-in for the invitations API of Google Play Games (d_2.i; the game never names its type), which can't
// be had here. a(client, listener) registers a client's invitation listener, a(client) removes it. The
// real-time multiplayer stand-in hands each invitation it makes to every registered listener, on the main
// looper: the invited players are all in this one process.
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Invitations
{
  private final Map<com.google.android.gms.common.api.e, e> listeners = new LinkedHashMap<>();

  public synchronized void a(com.google.android.gms.common.api.e client, e listener)
  {
    listeners.put(client, listener);
  }

  public synchronized void a(com.google.android.gms.common.api.e client)
  {
    listeners.remove(client);
  }

  /** Tells every registered listener that the invitation arrived. */
  public void received(final Invitation invitation)
  {
    // Each listener here hears each invitation, the sender's own client included, while Play Games
    // delivers an invitation only to the invited player.
    for(final e listener : currentListeners())
      PendingResult.post(new Runnable()
      {
        @Override
        public void run()
        {
          listener.a(invitation);
        }
      });
  }

  /** Tells every registered listener that the invitation was withdrawn. */
  public void removed(final String invitationId)
  {
    for(final e listener : currentListeners())
      PendingResult.post(new Runnable()
      {
        @Override
        public void run()
        {
          listener.c(invitationId);
        }
      });
  }

  private synchronized ArrayList<e> currentListeners()
  {
    return new ArrayList<>(listeners.values());
  }
}
