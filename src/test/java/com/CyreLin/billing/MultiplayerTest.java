/*
 * End-to-end Robolectric tests of real-time multiplayer, with every session of a room (host and
 * joiners) living in this one process. The GameManager singleton is shared, so a test sets
 * matchSession to the wanted session just before it opens that side's GameActivity. Helpers invite
 * players, wait for started activities, open game screens and drive their renderers until the game
 * loads, and step games in rounds while idling the looper so that messages are delivered between
 * steps. The @After method destroys open screens and leaves every session's room, so that the next
 * test starts with no leftover threads or rooms.
 */
package com.CyreLin.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.content.ComponentName;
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
import com.CyreLin.FinalFlightColonies.Display.SaveService;
import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.player.PersistentPlayer;
import com.CyreLin.FinalFlightColonies.player.Player;
import com.CyreLin.FinalFlightColonies.buildings.Ship;
import com.CyreLin.FinalFlightColonies.player.UpgradeManager;
import com.CyreLin.gl.NoOpGL;
import com.CyreLin.util.DataObject;
import com.CyreLin.util.LocalPreferences;
import com.CyreLin.util.Vector2D;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.d_2;
import com.google.android.gms.games.multiplayer.Invitation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Multiplayer through the games-service stand-in: the sessions of one room in this process, the
 * host's and the joiners'.
 */
// Text strings are measured for their bitmaps, which needs the real graphics.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest
{
  /**
   * Matched as the target of receiveResult, so the menu takes the result as its waiting room's.
   */
  private static final Intent WAITING_ROOM = new Intent("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM");

  private final GameManager games = GameManager.getInstance();
  private final ArrayList<Invitation> invitations = new ArrayList<>();
  /**
   * A GL object that does nothing, handed to renderer callbacks so that frames can be drawn
   * without a surface.
   */
  private final NoOpGL gl = new NoOpGL();
  private final GameManager.GameListener listener = new GameManager.GameListener()
  {
    @Override
    public void onGameEvent(GameEvent event)
    {
    }

    @Override
    public void onInvitationReceived(Invitation invitation)
    {
      invitations.add(invitation);
    }
  };
  private final List<ActivityController<GameActivity>> screens = new ArrayList<>();
  private Activity activity;
  private RealTimeMultiplayerSession host, guest, third;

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
    // A game screen that pauses saves through SaveService.
    shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(activity, SaveService.class),
      Robolectric.buildService(SaveService.class).create().get().onBind(null));
  }

  @After
  public void leave()
  {
    // A screen left open keeps its sound thread spinning, which slows the next test's sessions.
    for(ActivityController<GameActivity> screen : screens)
      if(!screen.get().isDestroyed())
        screen.pause().stop().destroy();
    for(RealTimeMultiplayerSession session : new RealTimeMultiplayerSession[] { host, guest, third })
      if(session != null)
      {
        // Idle after each leave, so the leave is delivered before the next session leaves.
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
    // Collects uncaught errors from other threads, such as the game's loader and sound threads.
    // The last assertion shows them if any were thrown.
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> errors.add(error));
    MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
    invite();
    Intent asked = opened(menu, InvitationActivity.class);
    assertEquals("Local Player", asked.getStringExtra("Name"));
    // The InvitationActivity intent, answered with result code 91 and no data.
    shadowOf(menu).receiveResult(asked, 91, null);
    // Read at once, because the guest's session now sits in matchSession and will be replaced
    // later.
    guest = games.matchSession;
    idle();
    shadowOf(menu).receiveResult(WAITING_ROOM, Activity.RESULT_OK, null);
    host.handleActivityResult(152, Activity.RESULT_OK, null);
    assertTrue(host.awaitReady());

    Intent join = opened(menu, GameActivity.class);
    // The joiner's menu sends its version once the room is ready. awaitMessage blocks until the
    // message arrives.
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
    // The joiner is player 2 in a two-player game generated by the host.
    assertEquals(2, guestGame.player.playerId);

    Ship colonizer = hostGame.player.ships.getFirst();
    Vector2D target = new Vector2D(hostGame.systems.getFirst().location);
    hostGame.player.queueNavigation(colonizer, target);
    // The guest's copy of the colonizer, found by the same entity id as on the host.
    Ship copy = (Ship)guestGame.findEntity(colonizer.getId());
    // Frames are drawn on both screens for at most 300 rounds of 10 ms, until the navigation
    // command reaches the copy as its task. The copy's target must then match the host's to within
    // 0.01.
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

  /** An invitation cancelled before the joiner's menu prepares its game opens no game screen. */
  @Test
  public void aCancelledInvitationOpensNoGame() throws Exception
  {
    List<Runnable> tasks = new CopyOnWriteArrayList<>();
    // Background tasks are only queued, not run. This lets the cancellation below happen before
    // the menu's preparation of the game runs.
    ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
    invite();
    shadowOf(menu).receiveResult(opened(menu, InvitationActivity.class), 91, null);
    guest = games.matchSession;
    games.c("cancelled");
    // Runs the held tasks after the cancellation.
    tasks.forEach(Runnable::run);
    // opened returns the first of MessageActivity and GameActivity to be started, so this checks
    // that the message came and no game was opened first.
    assertEquals(MessageActivity.class.getName(), opened(menu, MessageActivity.class, GameActivity.class).getComponent().getClassName());
  }

  /**
   * Job 8 to its end: in a game of three, C and then B surrender, each as the last to send its
   * turn, so that its leave of the room arrives right behind its surrender. Each surrender runs in
   * every other game, and A, the last player left, wins by survival: the result, the coins, the
   * two-opponents achievement and the multiplayer leaderboard.
   */
  @Test
  public void theLastPlayerNotSurrenderedWins() throws Exception
  {
    Game[] game = threePlayers();
    // Credits as saved before the game. The end check expects exactly the winner's scaled credits
    // to have been added.
    int coins = new PersistentPlayer(games.getSyncDirectory()).getCredits();
    // Each call runs 20 rounds of 0.05 s steps, one second of game time per game, with messages
    // delivered between steps.
    play(20, game);
    game[2].player.surrender();
    play(20, game);
    game[1].player.surrender();
    play(20, game);

    // Games A and B (indexes 0 and 1) must both show player 3, C, as defeated by surrender.
    for(int index = 0; index < 2; index++)
    {
      Player surrendered = game[index].getPlayer(3);
      assertTrue(surrendered.defeated);
      assertEquals(Player.EndReason.SURRENDER, surrendered.endReason);
    }
    assertEquals(Player.EndReason.SURRENDER, game[0].getPlayer(2).endReason);
    Player winner = game[0].player;
    assertTrue(winner.hasWon);
    assertEquals(Player.EndReason.SURVIVE, winner.endReason);
    assertTrue(winner.getScaledCredits() > 0);
    assertEquals(coins + winner.getScaledCredits(), new PersistentPlayer(games.getSyncDirectory()).getCredits());
    // The win popup's private title field, read by reflection.
    assertEquals(activity.getString(R.string.win_title), getField(game[0].renderer.getCurrentPopup(), "title"));
    Set<String> unlocked = getField(games, "unlockedAchievements");
    assertTrue(unlocked.contains(activity.getString(R.string.achievement_win_a_multiplayer_game_with_two_opponents)));
    // Reads the bestScores map through reflection to check that a multiplayer leaderboard score
    // was submitted.
    Map<String, Long> scores = getField(d_2.h, "bestScores");
    assertTrue(scores.containsKey(activity.getString(R.string.leaderboard_total_score_multiplayer)));
  }

  /**
   * Back twice closes A's game screen, which pauses its game and leaves the room: B and C announce
   * the leave at once, show A as left, and play on.
   */
  @Test
  public void closingTheScreenLeavesTheRoom() throws Exception
  {
    Game[] game = threePlayers();
    play(10, game);
    GameActivity screen = screens.get(0).get();
    screen.onBackPressed();
    screen.onBackPressed();
    assertTrue(screen.isFinishing());
    // Runs the rest of the closing lifecycle, which leaves A's room. Idle delivers the leave to B
    // and C.
    screens.get(0).pause().stop().destroy();
    idle();

    float elapsed = game[1].elapsedTime;
    // Only B and C are stepped. Twenty steps of 0.05 s add 1.0 s, so a rise of more than 0.5 s
    // shows that they played on.
    play(20, game[1], game[2]);
    for(int index = 1; index < 3; index++)
    {
      assertTrue(game[index].renderer.getCurrentPopup() instanceof PlayersDialog);
      assertTrue(game[index].getPlayer(1).getConnection().exited);
      assertTrue(game[index].elapsedTime > elapsed + 0.5f);
    }
  }

  /**
   * Host A invites B and C, who accept and send their upgrades; the host builds a BATTLE galaxy and
   * each opens its game screen. The games in A, B, C order.
   */
  private Game[] threePlayers() throws Exception
  {
    // Request code 143 answers the select-opponents screen with two players, so two invitations
    // arrive, one for each.
    games.onActivityResult(143, Activity.RESULT_OK,
      new Intent().putStringArrayListExtra("players", new ArrayList<>(Arrays.asList("friend", "neighbour"))));
    host = games.matchSession;
    idle();
    guest = new RealTimeMultiplayerSession(games, invitations.get(0));
    third = new RealTimeMultiplayerSession(games, invitations.get(1));
    idle();
    for(RealTimeMultiplayerSession session : new RealTimeMultiplayerSession[] { host, guest, third })
    {
      // Every session, host included, is told its waiting room closed and must be ready before
      // upgrades are sent.
      session.handleActivityResult(152, Activity.RESULT_OK, null);
      assertTrue(session.awaitReady());
      if(session != host)
        session.getRoomParticipant().sendReliable(new UpgradeManager(games.getSyncDirectory()).toConfig());
    }
    // Delivers the joiners' upgrades before the host generates the galaxy.
    idle();
    String gameId = Game.generateMultiPlayer(activity.getResources(), activity.getPackageName(), 10,
      Game.GameMode.BATTLE, host);

    Game[] game = new Game[3];
    games.matchSession = host;
    // The host opens with the generated GameID. Joiners open with MultiPlayer and receive the game
    // through their session.
    game[0] = open(new Intent().putExtra("GameID", gameId)).getGame();
    games.matchSession = guest;
    game[1] = open(new Intent().putExtra("MultiPlayer", true)).getGame();
    games.matchSession = third;
    game[2] = open(new Intent().putExtra("MultiPlayer", true)).getGame();
    return game;
  }

  /** Rounds of one step of each game in turn, each step's messages delivered before the next. */
  private static void play(int rounds, Game... games)
  {
    for(int round = 0; round < rounds; round++)
      for(Game game : games)
      {
        // Each game advances 0.05 s, then idle delivers the messages that this step sent before
        // the next game steps.
        game.update(0.05f);
        idle();
      }
  }

  /**
   * The host's menu (Multiplayer → disclaimer → new game options → invitation) refuses a joiner
   * whose version differs, or that leaves before it sent one, with its message; with the same
   * version and the upgrades it builds the galaxy and opens the game.
   */
  @Test
  public void theHostsMenuChecksTheJoinersVersion() throws Exception
  {
    // A joiner that sends version 1.1.5 gets the version mismatch message.
    assertEquals(activity.getString(R.string.players_versions_dont_match),
      hostsMenu(joiner -> joiner.getRoomParticipant().sendReliable(new DataObject("Version", "1.1.5"))).getStringExtra("Message"));
    // A joiner that leaves before sending its version gets the missing player data message.
    assertEquals(activity.getString(R.string.missing_player_data),
      hostsMenu(joiner -> joiner.leaveRoom(true)).getStringExtra("Message"));
    // With version 1.1.6 and the upgrades, the menu opens the game with its GameID.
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
    // The disclaimer's MessageActivity is answered with code 100. New game options are then
    // answered with code 110: multiplayer, mode 0 and 10 solar systems.
    shadowOf(menu).receiveResult(opened(menu, MessageActivity.class), 100, null);
    shadowOf(menu).receiveResult(opened(menu, NewGameActivity.class), 110,
      new Intent().putExtra("MultiPlayer", true).putExtra("Mode", 0).putExtra("SolarSystems", 10));
    shadowOf(menu).receiveResult(new Intent("com.google.android.gms.games.SELECT_OPPONENTS"), Activity.RESULT_OK,
      new Intent().putStringArrayListExtra("players", new ArrayList<>(Collections.singletonList("friend"))));
    host = games.matchSession;
    idle();
    // The last invitation is taken because invitations piles up over the calls within one test.
    guest = new RealTimeMultiplayerSession(games, invitations.get(invitations.size() - 1));
    idle();
    shadowOf(menu).receiveResult(WAITING_ROOM, Activity.RESULT_OK, null);
    guest.handleActivityResult(152, Activity.RESULT_OK, null);
    assertTrue(guest.awaitReady());

    // The joiner acts only after its session is ready, so what it sends reaches the host's menu.
    joiner.accept(guest);
    Intent opened = opened(menu, MessageActivity.class, GameActivity.class);
    // Leaving after the menu has opened its screen means the next call starts with a fresh room.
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
    // The room id is taken from the waiting room intent started for the host's invitation.
    String roomId = shadowOf(activity).getNextStartedActivity().getStringExtra("room_id");
    guest = new RealTimeMultiplayerSession(games, invitations.get(0));
    idle();
    StringBuilder text = new StringBuilder();
    // Six characters of "chunk " are added each pass until the text reaches 3000, 500 passes in
    // all. Serialized, it needs three chunks.
    while(text.length() < 3000)
      text.append("chunk ");
    byte[] second = new DataObject("Text", text.toString()).toBytes(false);
    byte[] first = new DataObject("Pause", true).toBytes(false);

    // The joiner's second message comes first, its chunks out of order; then its first
    chunk(roomId, 2, 3, 3, second, 2776, second.length);
    chunk(roomId, 2, 3, 1, second, 0, 1388);
    chunk(roomId, 2, 3, 2, second, 1388, 2776);
    RealTimeMultiplayerSession.Participant joiner = other(host);
    // Message 2 is held, though whole, until message 1 arrives, because messages are handed on in
    // id order.
    assertNull(joiner.removeMessage("Text"));
    chunk(roomId, 1, 1, 1, first, 0, first.length);
    assertTrue(joiner.removeMessage("Pause").asBoolean());
    assertEquals(text.toString(), joiner.removeMessage("Text").getStringValue());
  }

  /** A participant's icon and hi-res icon both load; a peer found by auto-match after the room was set up joins it. */
  @Test
  public void iconsLoadAndALatePeerJoins()
  {
    invite();
    assertNotNull(host.getSelf().icon);
    assertNotNull(host.getSelf().hiResIcon);
    // The private room field is read by reflection and a participant id not in the invitation is
    // added to it.
    host.onPeerJoined(getField(host, "room"), Collections.singletonList("participant_9"));
    assertNotNull(host.getParticipant("participant_9"));
  }

  /** One chunk (its 12-byte header, then the data) from the joiner to the host, as the joiner's session sends it. */
  private void chunk(String roomId, int messageId, int chunkCount, int chunkIndex, byte[] data, int from, int to)
    throws Exception
  {
    // DataOutputStream writes each int as 4 big-endian bytes, so the three ints make the 12-byte
    // header: message id, chunk count and 1-based chunk index.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(messageId);
    out.writeInt(chunkCount);
    out.writeInt(chunkIndex);
    out.write(data, from, to - from);
    // The chunk is sent as if from the guest, addressed to the host's own participant id.
    Games.RealTimeMultiplayer.sendReliableMessage(games.getGoogleApiClient(), guest, bytes.toByteArray(), roomId,
      host.getSelf().participantId);
    idle();
  }

  /** The host's select-opponents screen answers with one invited player (request 143). */
  private void invite()
  {
    games.onActivityResult(143, Activity.RESULT_OK,
      new Intent().putStringArrayListExtra("players", new ArrayList<>(Collections.singletonList("friend"))));
    // The host's session is the one that onActivityResult just put in matchSession.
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
    // Tries up to 1000 times, idling and sleeping 10 ms each time, so background tasks that start
    // activities get time to finish. Started activities of other classes are taken off the queue
    // and dropped.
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
    // Only the first class's name is given in the failure message.
    throw new AssertionError(types[0].getSimpleName() + " not opened");
  }

  /** A game screen for the intent, driven as a GLSurfaceView would until its game is loaded. */
  private MainRenderer open(Intent intent) throws InterruptedException
  {
    ActivityController<GameActivity> controller =
      Robolectric.buildActivity(GameActivity.class, intent.setClass(activity, GameActivity.class)).setup();
    screens.add(controller);
    GameActivity screen = controller.get();
    // The screen's content view has the GameSurfaceView as its first child. The renderer is driven
    // through it directly.
    MainRenderer renderer = ((GameSurfaceView)((ViewGroup)screen.findViewById(android.R.id.content)).getChildAt(0)).renderer;
    renderer.onSurfaceCreated(gl, null);
    // An 800×480 surface, as a GLSurfaceView would report to the renderer.
    renderer.onSurfaceChanged(gl, 800, 480);
    // The game loads off the draw calls. Frames are drawn at most 1000 times, with 10 ms sleeps,
    // until getGame is not null.
    for(int frame = 0; frame < 1000 && renderer.getGame() == null; frame++)
    {
      renderer.onDrawFrame(gl);
      idle();
      Thread.sleep(10);
    }
    assertNotNull(renderer.getGame());
    return renderer;
  }

  /**
   * Returns the first participant that is not local. Throws AssertionError if the session has
   * none.
   */
  private static RealTimeMultiplayerSession.Participant other(RealTimeMultiplayerSession session)
  {
    for(RealTimeMultiplayerSession.Participant participant : session.getParticipants())
      if(!participant.isLocal)
        return participant;
    throw new AssertionError("no other participant");
  }
}
