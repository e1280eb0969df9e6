/*
 * Robolectric tests of the GameManager singleton's sign-in, real-time multiplayer between two
 * sessions in one process, and recovery from a sign-in failure met with no activity attached.
 * Before each test, sign-in is enabled by preference, an activity is attached, a listener that
 * records events and invitations is added, and connect runs on the main looper. Each test removes
 * the listener itself, because the singleton outlives the test.
 */
package com.CyreLin.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.CyreLin.util.DataObject;
import com.CyreLin.util.LocalPreferences;
import com.google.android.gms.games.multiplayer.Invitation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GameManagerTest
{
  private final GameManager games = GameManager.getInstance();
  private final ArrayList<GameManager.GameListener.GameEvent> events = new ArrayList<>();
  private final ArrayList<Invitation> invitations = new ArrayList<>();
  private Activity activity;

  private final GameManager.GameListener listener = new GameManager.GameListener()
  {
    @Override
    public void onGameEvent(GameEvent event)
    {
      events.add(event);
    }

    @Override
    public void onInvitationReceived(Invitation invitation)
    {
      invitations.add(invitation);
    }
  };

  @Before
  public void signIn()
  {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Without this preference, connect does not sign in.
    LocalPreferences.forDirectory(activity.getFilesDir()).put("connect_to_google_play", "true");
    games.setActivity(activity);
    games.addListener(listener);
    games.connect();
    idle();
  }

  private static void idle()
  {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void signsInTheLocalPlayer()
  {
    assertTrue(events.contains(GameManager.GameListener.GameEvent.CONNECTED));
    assertTrue(games.isSignedIn());
    assertEquals("local_player", games.getPlayerId());
    assertEquals("Local Player", games.getPlayerName());
    games.removeListener(listener);
  }

  @Test
  public void aReliableMessageReachesTheOtherSession() throws Exception
  {
    // The host invites a player; the invitation arrives in this same process and is accepted there.
    RealTimeMultiplayerSession host = games.startMultiplayer(activity, Collections.singletonList("friend"));
    idle();
    assertEquals(1, invitations.size());
    games.acceptInvitation(invitations.get(0));
    // acceptInvitation stores the guest's session in matchSession. It is read at once, because the
    // next session created there replaces it.
    RealTimeMultiplayerSession guest = games.matchSession;
    idle();
    // Both leave the waiting room
    host.handleActivityResult(152, Activity.RESULT_OK, null);
    guest.handleActivityResult(152, Activity.RESULT_OK, null);

    // Each side's view of the other player. Only that view can send to that player, and only on it
    // do the messages that player sends arrive.
    RealTimeMultiplayerSession.Participant hostsGuest = other(host), guestsHost = other(guest);
    hostsGuest.sendReliable(new DataObject("Text", "hello"));
    idle();
    // The message is delivered only when idle runs the looper. removeMessage takes the value
    // stored under the key "Text".
    assertEquals("hello", guestsHost.removeMessage("Text").getStringValue());

    host.leaveRoom(true);
    guest.leaveRoom(true);
    idle();
    games.removeListener(listener);
  }

  /** A failure met with no screen to resolve it on leaves the next connect free to resolve it and sign in. */
  @Test
  public void aFailureWithNoScreenIsNotLeftResolving()
  {
    games.toggleSignIn(activity); // signs out
    games.toggleSignIn(activity); // signs in again: the connect fails, needing sign-in
    // Detaching the activity before idle means the failure arrives with no screen to resolve it
    // on.
    games.clearActivity(activity);
    idle();
    games.setActivity(activity);
    games.connect();
    idle();
    // Request code 140 with RESULT_OK is delivered as the sign-in screen's result, so the pending
    // resolution completes and sign-in succeeds.
    games.onActivityResult(140, Activity.RESULT_OK, null); // from the sign-in screen
    idle();
    assertTrue(games.isSignedIn());
    games.removeListener(listener);
  }

  /**
   * Returns the first participant that is not local, which in a two-player room is the only peer.
   * Throws AssertionError if the session has no such participant.
   */
  private static RealTimeMultiplayerSession.Participant other(RealTimeMultiplayerSession session)
  {
    for(RealTimeMultiplayerSession.Participant participant : session.getParticipants())
      if(!participant.isLocal)
        return participant;
    throw new AssertionError("no other participant");
  }
}
