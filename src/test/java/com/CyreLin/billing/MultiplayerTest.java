package com.CyreLin.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.CyreLin.FinalFlightColonies.Display.GameActivity;
import com.CyreLin.FinalFlightColonies.Display.GameSurfaceView;
import com.CyreLin.FinalFlightColonies.Display.InvitationActivity;
import com.CyreLin.FinalFlightColonies.Display.MainRenderer;
import com.CyreLin.FinalFlightColonies.Display.MenuActivity;
import com.CyreLin.FinalFlightColonies.Display.MessageActivity;
import com.CyreLin.FinalFlightColonies.Display.NewGameActivity;
import com.CyreLin.FinalFlightColonies.Display.PlayersDialog;
import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.buildings.Ship;
import com.CyreLin.FinalFlightColonies.player.UpgradeManager;
import com.CyreLin.gl.NoOpGL;
import com.CyreLin.util.DataObject;
import com.CyreLin.util.LocalPreferences;
import com.CyreLin.util.Vector2D;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.a_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Multiplayer through the games-service stand-in: two sessions of one room in this process, the
 * host's and the joiner's.
 */
// Text strings are measured for their bitmaps, which needs the real graphics.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest
{
  private static final Intent WAITING_ROOM = new Intent("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM");

  private final GameManager games = GameManager.getInstance();
  private final ArrayList<a_2> invitations = new ArrayList<>();
  private final NoOpGL gl = new NoOpGL();
  private final GameManager.GameListener listener = new GameManager.GameListener()
  {
    @Override
    public void onGameEvent(GameEvent event)
    {
    }

    @Override
    public void onInvitationReceived(a_2 invitation)
    {
      invitations.add(invitation);
    }
  };
  private Activity activity;
  private RealTimeMultiplayerSession host, guest;

  @Before
  public void signIn()
  {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    LocalPreferences.forDirectory(activity.getFilesDir()).put("connect_to_google_play", "true");
    LocalPreferences.forDirectory(activity.getFilesDir()).put("instructions_viewed", "true");
    games.setActivity(activity);
    games.addListener(listener);
    games.connect();
    idle();
  }

  @After
  public void leave()
  {
    for(RealTimeMultiplayerSession session : new RealTimeMultiplayerSession[] { host, guest })
      if(session != null)
      {
        session.leaveRoom(true);
        idle();
      }
    games.removeListener(listener);
  }

  /**
   * Job 8: the host invites a player; the invitation reaches the joiner's menu, which accepts it,
   * sends its version and upgrades and opens its game screen to wait; the host checks the version
   * and builds the galaxy, and each side's screen plays it. A command given on the host runs in
   * the joiner's game, and the joiner's leaving is announced on the host's screen.
   */
  @Test
  public void aHostsCommandRunsInTheJoinersGame() throws Exception
  {
    List<Throwable> errors = new CopyOnWriteArrayList<>();
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> errors.add(error));
    MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
    invite();
    Intent asked = opened(menu, InvitationActivity.class);
    assertEquals("Local Player", asked.getStringExtra("Name"));
    shadowOf(menu).receiveResult(asked, 91, null);
    guest = games.matchSession;
    idle();
    shadowOf(menu).receiveResult(WAITING_ROOM, Activity.RESULT_OK, null);
    host.handleActivityResult(152, Activity.RESULT_OK, null);
    assertTrue(host.awaitReady());

    Intent join = opened(menu, GameActivity.class);
    assertEquals("1.1.6", other(host).awaitMessage("Version").getStringValue());
    String gameId = Game.generateMultiPlayer(activity.getResources(), activity.getPackageName(), 10,
      Game.GameMode.COLONIZE, host);
    assertNotNull(gameId);

    // One GameManager serves both screens: each reads its own session as it loads.
    games.matchSession = host;
    MainRenderer hostScreen = open(new Intent().putExtra("GameID", gameId));
    games.matchSession = guest;
    MainRenderer guestScreen = open(join);
    Game hostGame = hostScreen.getGame(), guestGame = guestScreen.getGame();
    assertEquals(gameId, guestGame.gameId);
    assertEquals(hostGame.systems.getFirst().name, guestGame.systems.getFirst().name);
    assertEquals(2, guestGame.player.playerId);

    Ship colonizer = hostGame.player.ships.getFirst();
    Vector2D target = new Vector2D(hostGame.systems.getFirst().location);
    hostGame.player.queueNavigation(colonizer, target);
    Ship copy = (Ship)guestGame.findEntity(colonizer.getId());
    for(int frame = 0; frame < 300 && copy.task == null; frame++)
    {
      hostScreen.onDrawFrame(gl);
      guestScreen.onDrawFrame(gl);
      idle();
      Thread.sleep(10);
    }
    assertEquals(0.0f, copy.task.location.distance(target), 0.01f);

    // The joiner leaves the room: the host's game hears it from its room and shows the players.
    guest.leaveRoom(true);
    idle();
    assertTrue(hostScreen.getCurrentPopup() instanceof PlayersDialog);
    assertTrue(errors.toString(), errors.isEmpty());
  }

  /**
   * The host's menu (Multiplayer → disclaimer → new game options → invitation) refuses a joiner
   * whose version differs, or that leaves before it sent one, with its message; with the same
   * version and the upgrades it builds the galaxy and opens the game.
   */
  @Test
  public void theHostsMenuChecksTheJoinersVersion() throws Exception
  {
    assertEquals(activity.getString(R.string.players_versions_dont_match),
      hostsMenu(joiner -> joiner.getRoomParticipant().sendReliable(new DataObject("Version", "1.1.5"))).getStringExtra("Message"));
    assertEquals(activity.getString(R.string.missing_player_data),
      hostsMenu(joiner -> joiner.leaveRoom(true)).getStringExtra("Message"));
    assertNotNull(hostsMenu(joiner -> {
      joiner.getRoomParticipant().sendReliable(new DataObject("Version", "1.1.6"));
      joiner.getRoomParticipant().sendReliable(new UpgradeManager(games.getSyncDirectory()).toConfig());
    }).getStringExtra("GameID"));
  }

  /** The screen the host's menu opens once the joiner has done its part: a message or the game. */
  private Intent hostsMenu(Consumer<RealTimeMultiplayerSession> joiner) throws Exception
  {
    MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
    menu.startMultiPlayer(null);
    shadowOf(menu).receiveResult(opened(menu, MessageActivity.class), 100, null);
    shadowOf(menu).receiveResult(opened(menu, NewGameActivity.class), 110,
      new Intent().putExtra("MultiPlayer", true).putExtra("Mode", 0).putExtra("SolarSystems", 10));
    shadowOf(menu).receiveResult(new Intent("com.google.android.gms.games.SELECT_OPPONENTS"), Activity.RESULT_OK,
      new Intent().putStringArrayListExtra("players", new ArrayList<>(Collections.singletonList("friend"))));
    host = games.matchSession;
    idle();
    guest = new RealTimeMultiplayerSession(games, invitations.get(invitations.size() - 1));
    idle();
    shadowOf(menu).receiveResult(WAITING_ROOM, Activity.RESULT_OK, null);
    guest.handleActivityResult(152, Activity.RESULT_OK, null);
    assertTrue(guest.awaitReady());

    joiner.accept(guest);
    Intent opened = opened(menu, MessageActivity.class, GameActivity.class);
    guest.leaveRoom(true);
    idle();
    return opened;
  }

  /**
   * A message longer than one chunk arrives whole, and messages are handed on in their order
   * however their chunks arrive.
   */
  @Test
  public void messagesAreChunkedAndReassembledInOrder() throws Exception
  {
    invite();
    String roomId = shadowOf(activity).getNextStartedActivity().getStringExtra("room_id");
    guest = new RealTimeMultiplayerSession(games, invitations.get(0));
    idle();
    StringBuilder text = new StringBuilder();
    while(text.length() < 3000)
      text.append("chunk ");
    byte[] second = new DataObject("Text", text.toString()).toBytes(false);
    byte[] first = new DataObject("Pause", true).toBytes(false);

    // The joiner's second message comes first, its chunks out of order; then its first
    chunk(roomId, 2, 3, 3, second, 2776, second.length);
    chunk(roomId, 2, 3, 1, second, 0, 1388);
    chunk(roomId, 2, 3, 2, second, 1388, 2776);
    RealTimeMultiplayerSession.Participant joiner = other(host);
    assertNull(joiner.removeMessage("Text"));
    chunk(roomId, 1, 1, 1, first, 0, first.length);
    assertTrue(joiner.removeMessage("Pause").asBoolean());
    assertEquals(text.toString(), joiner.removeMessage("Text").getStringValue());
  }

  /** One chunk (its 12-byte header, then the data) from the joiner to the host, as the joiner's session sends it. */
  private void chunk(String roomId, int messageId, int chunkCount, int chunkIndex, byte[] data, int from, int to)
    throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(messageId);
    out.writeInt(chunkCount);
    out.writeInt(chunkIndex);
    out.write(data, from, to - from);
    Games.RealTimeMultiplayer.sendReliableMessage(games.getGoogleApiClient(), guest, bytes.toByteArray(), roomId,
      host.getSelf().participantId);
    idle();
  }

  /** The host's select-opponents screen answers with one invited player (request 143). */
  private void invite()
  {
    games.onActivityResult(143, Activity.RESULT_OK,
      new Intent().putStringArrayListExtra("players", new ArrayList<>(Collections.singletonList("friend"))));
    host = games.matchSession;
    idle();
  }

  private static void idle()
  {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The next activity of those classes the given one opens, waiting for its background tasks. */
  private static Intent opened(Activity from, Class<?>... types) throws InterruptedException
  {
    for(int tries = 0; tries < 1000; tries++)
    {
      idle();
      Intent next;
      while((next = shadowOf(from).getNextStartedActivity()) != null)
        for(Class<?> type : types)
          if(next.getComponent() != null && next.getComponent().getClassName().equals(type.getName()))
            return next;
      Thread.sleep(10);
    }
    throw new AssertionError(types[0].getSimpleName() + " not opened");
  }

  /** A game screen for the intent, driven as a GLSurfaceView would until its game is loaded. */
  private MainRenderer open(Intent intent) throws InterruptedException
  {
    GameActivity screen = Robolectric.buildActivity(GameActivity.class, intent.setClass(activity, GameActivity.class))
      .setup().get();
    MainRenderer renderer = ((GameSurfaceView)((ViewGroup)screen.findViewById(android.R.id.content)).getChildAt(0)).renderer;
    renderer.onSurfaceCreated(gl, null);
    renderer.onSurfaceChanged(gl, 800, 480);
    for(int frame = 0; frame < 1000 && renderer.getGame() == null; frame++)
    {
      renderer.onDrawFrame(gl);
      idle();
      Thread.sleep(10);
    }
    assertNotNull(renderer.getGame());
    return renderer;
  }

  private static RealTimeMultiplayerSession.Participant other(RealTimeMultiplayerSession session)
  {
    for(RealTimeMultiplayerSession.Participant participant : session.getParticipants())
      if(!participant.isLocal)
        return participant;
    throw new AssertionError("no other participant");
  }
}
