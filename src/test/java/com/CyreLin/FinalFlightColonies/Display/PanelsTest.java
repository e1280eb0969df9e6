/*
 * Exercises the in-game popups by feeding synthetic MotionEvents to GameSurfaceView and reading
 * popup state through reflection on private fields. One game is generated and loaded by pumping
 * MainRenderer frames. It is kept in static fields across tests. @Before returns it to the bare
 * map each time and tops up resources. Map taps turn world points into pixels with the renderer's
 * zoom and offset. Button presses turn popup positions, which are measured from the screen centre
 * with y up, into pixels.
 */
package com.CyreLin.FinalFlightColonies.Display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.buildings.Entity;
import com.CyreLin.FinalFlightColonies.buildings.Fleet;
import com.CyreLin.FinalFlightColonies.buildings.Planet;
import com.CyreLin.FinalFlightColonies.buildings.Ship;
import com.CyreLin.FinalFlightColonies.buildings.SolarSystem;
import com.CyreLin.FinalFlightColonies.player.ColonyResources;
import com.CyreLin.FinalFlightColonies.player.PersistentPlayer;
import com.CyreLin.FinalFlightColonies.player.Player;
import com.CyreLin.FinalFlightColonies.player.TutorialManager;
import com.CyreLin.billing.GameManager;
import com.CyreLin.gl.NoOpGL;
import com.CyreLin.render.Popup;
import com.CyreLin.util.LocalPreferences;
import com.CyreLin.util.Vector2D;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 4: the in-game panels, opened by touches on GameSurfaceView as a player makes them. One
 * generated battle game (the player owns a home system, and gets a ship yard and a fleet here) is
 * opened once and shared; the surrender test ends it, so it runs last.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PanelsTest
{
  /**
   * The surface size given to the renderer; every screen-coordinate helper below assumes these
   * values.
   */
  private static final int WIDTH = 800, HEIGHT = 480;
  private static final NoOpGL gl = new NoOpGL();
  /**
   * The game and its objects are static so they outlive each test instance, since JUnit makes a
   * new instance for every test method.
   */
  private static GameSurfaceView view;
  private static MainRenderer renderer;
  private static Game game;
  private static Player player;
  private static SolarSystem home;

  @Before
  public void openGame() throws Exception
  {
    // Setup runs only while game is null: once per run, or again if a test after the surrender
    // test needed a game.
    if(game == null)
    {
      Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
      GameManager.getInstance().setActivity(menu);
      String gameId = Game.generateSinglePlayer(menu.getResources(), menu.getPackageName(), 10, 1,
        Game.GameMode.BATTLE, Game.Difficulty.EASY);
      Activity activity = Robolectric.buildActivity(GameActivity.class,
        new Intent(menu, GameActivity.class).putExtra("GameID", gameId)).setup().get();
      // The game view is taken as the first child of the activity's content frame.
      view = (GameSurfaceView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
      renderer = view.renderer;
      renderer.onSurfaceCreated(gl, null);
      renderer.onSurfaceChanged(gl, WIDTH, HEIGHT);
      // The renderer reports no game until some frames have run, so frames are drawn with 10 ms
      // sleeps until it does; this loops without end if the game never appears.
      while(renderer.getGame() == null)
      {
        renderer.onDrawFrame(gl);
        Thread.sleep(10);
      }
      game = renderer.getGame();
      player = game.player;
      // No tutorial box in the way of the taps
      for(TutorialManager.TutorialMode mode : TutorialManager.TutorialMode.values())
        player.persistentPlayer.disableTutorial(mode);
      // If the player owned several systems, the last one in list order would be kept as home.
      for(SolarSystem system : game.systems)
        if(system.owner == player)
          home = system;

      // A ship yard; once it works, the player's first fleet forms by it.
      player.queueShipYard(new Vector2D(home.location.x + home.size * 0.3f, home.location.y - home.size * 0.3f));
      // Updates in 0.2 s steps with no limit until the first fleet exists.
      while(player.ownedFleets.isEmpty())
        game.update(0.2f);
    }

    // Each test starts on the galaxy map with no panel open and the means to pay.
    renderer.onDrawFrame(gl);
    // Closing the top popup can reveal another, so closes repeat until none is left, with a frame
    // after each close.
    while(renderer.getCurrentPopup() != null)
    {
      renderer.getCurrentPopup().close();
      renderer.onDrawFrame(gl);
    }
    // handleBack is called until it returns true, drawing a frame after each false result.
    while(!renderer.handleBack())
      renderer.onDrawFrame(gl);
    player.economy.minerals.minCapacity = player.economy.minerals.capacity = 5000.0f;
    // Minerals and water are written to both economy and spendableResources so every cost check
    // sees the same balance; capacity is raised first so 5000 minerals fit.
    player.economy.minerals.amount = player.spendableResources.minerals.amount = 5000.0f;
    player.economy.water.amount = player.spendableResources.water.amount = 100.0f;
  }

  @Test
  public void colonyBuildDialogBuildsPylonsShipYardsAndColonizers() throws Exception
  {
    longPress(centre(home.location));
    ColonyBuildDialog dialog = (ColonyBuildDialog)renderer.getCurrentPopup();
    // getField reads private fields by reflection, so renaming a field in a popup breaks these
    // tests at run time, not at compile time.
    assertEquals(player.ownedStructures.getFirst(), getField(dialog, "building"));
    assertEquals(text(R.string.active), ((Popup.Button)getField(dialog, "statusButton")).label);

    int colonizers = player.countColonizers();
    press(getField(dialog, "colonizerButton"));
    // One 0.2 s update must be enough for the ordered colonizer to count.
    play(0.2f);
    assertEquals(colonizers + 1, player.countColonizers());

    // The add button arms the ship yard command; the next tap on the map places it.
    press(getField(dialog, "addButton"));
    assertTrue(dialog.isClosed());
    assertEquals(text(R.string.build_ship_yard), renderer.getPendingCommand());
    // The first ship yard was queued at (+0.3, -0.3) home sizes from the centre; this one goes to
    // the opposite corner (-0.3, +0.3) so the two do not overlap.
    tap(worldToScreen(new Vector2D(home.location.x - home.size * 0.3f, home.location.y + home.size * 0.3f)));
    assertTrue(player.hasShipYardAt(home));

    // Past the ship yards come the pylons: built and cancelled again.
    longPress(centre(home.location));
    dialog = (ColonyBuildDialog)renderer.getCurrentPopup();
    // rightButton steps to the pylon page; the same actionButton then builds a pylon and, pressed
    // again, cancels it.
    press(getField(dialog, "rightButton"));
    press(getField(dialog, "actionButton"));
    assertTrue(player.hasDefensePylonAt(home));
    press(getField(dialog, "actionButton"));
    assertFalse(player.hasDefensePylonAt(home));
  }

  @Test
  public void fleetViewBuildsSelectsAndTransfersShips() throws Exception
  {
    tapHud(2);
    FleetView fleetView = (FleetView)renderer.getCurrentPopup();
    Fleet fleet = getField(fleetView, "fleet");
    press(getField(fleetView, "tankBuildButton"));
    // The tank is built, and a new empty fleet forms beside the one that now has a ship.
    for(int step = 0; step < 2000 && (fleet.getAllShips().isEmpty() || player.ownedFleets.size() < 2); step++)
      game.update(0.2f);
    Ship tank = fleet.getAllShips().iterator().next();
    assertEquals(Entity.SubType.TANK, tank.subType);

    press(getField(fleetView, "refreshButton"));
    List<Popup.Button> slots = getField(fleetView, "tankSlots");
    // Tank slot 0 is pressed after a refresh so that the slots list includes the new tank.
    press(slots.get(0));
    assertTrue(((List<?>)getField(fleetView, "selectedShips")).contains(tank));
    press(getField(fleetView, "transferButton"));
    // Transfer is pressed with the tank selected on the source fleet, then again after stepping to
    // the next fleet; play(5.0f) then runs the game until the move shows.
    press(getField(fleetView, "nextFleetButton"));
    Fleet other = getField(fleetView, "fleet");
    assertTrue(other != fleet);
    press(getField(fleetView, "transferButton"));
    play(5.0f);
    assertTrue(other.getAllShips().contains(tank));
  }

  @Test
  public void messagesDialogSendsTheLinePressed() throws Exception
  {
    // Its HUD icon shows in multiplayer games only; MainRenderer opens it so.
    MessagesDialog dialog = new MessagesDialog(game, WIDTH * 0.8f, HEIGHT * 0.8f);
    renderer.showPopup(dialog);
    String line = game.assets.resources.getStringArray(R.array.multiplayer_messages)[0];
    // The first line is aimed 4 font sizes below the dialog's top edge, which sits 0.4 × 480 = 192
    // px above centre; with font size f the tap is at y = 240 - (192 - 4f) = 48 + 4f.
    tap(new Vector2D(WIDTH / 2.0f, HEIGHT / 2.0f - (HEIGHT * 0.4f - game.assets.largeFont.getFontSize() * 4.0f)));
    assertTrue(dialog.isClosed());
    List<?> shown = getField(renderer, "messages");
    // The sent line is read from the last entry of the renderer's message list.
    assertTrue(((String)getField(shown.get(shown.size() - 1), "text")).endsWith(line));
  }

  @Test
  public void planetInfoPanelTogglesBuildsCancelsAndSteps() throws Exception
  {
    // centre() drags home to the middle of the screen and the tap selects it; the second tap hits
    // the star at its current screen point.
    tap(centre(home.location));
    tap(worldToScreen(home.star.location));
    PlanetInfoPanel panel = (PlanetInfoPanel)renderer.getCurrentPopup();
    assertTrue(((Popup.Button)getField(panel, "titleLabel")).label.endsWith(home.star.getNameOrEmpty()));

    press(getField(panel, "toggleButton"));
    assertEquals(text(R.string.deactivated), ((Popup.Button)getField(panel, "statusLabel")).label);
    // The label changes at once, but the extractor only counts as deactivated after a game update.
    play(0.2f);
    assertTrue(home.star.extractor.isDeactivated());

    // Step to a planet without a colony, build one there and cancel it.
    Planet planet = stepToFreePlanet(panel);
    press(getField(panel, "toggleButton"));
    assertTrue(player.hasBuildingOn(planet));
    press(getField(panel, "toggleButton"));
    assertFalse(player.hasBuildingOn(planet));

    // Info messages: the body's description.
    press(getField(panel, "infoButton"));
    MessageDialog info = (MessageDialog)renderer.getCurrentPopup();
    assertEquals(planet.getFullTypeName(), ((List<Popup.Button>)getField(info, "items")).get(1).label);
  }

  /** A planet's rows show its active colony and what it runs at: energy use, net water and minerals per second. */
  @Test
  public void planetInfoPanelShowsTheRatesOfTheColony()
  {
    // Only planets with a colony are checked; if home has none, the test passes without asserting
    // anything.
    for(Planet planet : home.planets)
      if(planet.colony != null)
      {
        ColonyResources resources = planet.colony.resources;
        List<String> rates = new ArrayList<>();
        PlanetInfoPanel panel = new PlanetInfoPanel(planet, renderer, WIDTH, HEIGHT);
        assertEquals(text(R.string.active), ((Popup.Button)getField(panel, "statusLabel")).label);
        for(Popup.Button item : (List<Popup.Button>)getField(panel, "items"))
          if(item.label != null && item.label.endsWith("/s"))
            rates.add(item.label);
        // The expected order is energy usage, net water (production minus usage), then mineral
        // production; e.g. usage 2.0 gives "2.0/s".
        assertEquals(Arrays.asList(String.format("%.1f/s", resources.energy.usage),
          String.format("%.1f/s", resources.water.production - resources.water.usage),
          String.format("%.1f/s", resources.minerals.production)), rates);
      }
  }

  @Test
  public void planetInfoPanelRefusesAColonyItCannotPay() throws Exception
  {
    // 10 minerals is set as too little for a colony; the last check proves that nothing was spent.
    player.economy.minerals.amount = player.spendableResources.minerals.amount = 10.0f;
    tap(centre(home.location));
    tap(worldToScreen(home.star.location));
    PlanetInfoPanel panel = (PlanetInfoPanel)renderer.getCurrentPopup();
    Planet planet = stepToFreePlanet(panel);
    press(getField(panel, "toggleButton"));
    assertFalse(player.hasBuildingOn(planet));
    assertTrue(player.spendableResources.minerals.amount >= 10.0f);
  }

  @Test
  public void researchPanelAppliesTheDoctrineChosen() throws Exception
  {
    tapHud(1);
    ResearchPanel panel = (ResearchPanel)renderer.getCurrentPopup();
    press(panel.leftBuyButton);
    play(0.2f);
    assertTrue(panel.isClosed());
    assertTrue(player.hasDoctrine(panel.leftTech.type));
    // The delta of 0 requires exact float equality with 1 - diminish(0.25).
    assertEquals(1.0f - Player.diminish(0.25f), player.getDoctrineMultiplier(), 0.0f);
  }

  @Test
  public void settingsPanelKeepsVolumesAndTutorialsForTheNextStart() throws Exception
  {
    tapHud(0);
    Popup panel = renderer.getCurrentPopup();
    // One press on each down button must leave the stored volume at "0.90".
    press(getField(panel, "musicDown"));
    press(getField(panel, "soundDown"));
    boolean disabled = player.persistentPlayer.isTutorialDisabled(TutorialManager.TutorialMode.COLONIZER);
    press(getField(panel, "colonizerTutorialButton"));

    File directory = GameManager.getInstance().getSyncDirectory();
    // LocalPreferences is released and a fresh PersistentPlayer is made, so the checks read what
    // was stored for the next start.
    LocalPreferences.release();
    assertEquals("0.90", LocalPreferences.forDirectory(directory).get("musicVolume"));
    assertEquals("0.90", LocalPreferences.forDirectory(directory).get("soundVolume"));
    assertEquals(!disabled, new PersistentPlayer(directory).isTutorialDisabled(TutorialManager.TutorialMode.COLONIZER));
  }

  @Test
  public void surrenderFromThePlayersDialogEndsTheGameWithItsResult() throws Exception
  {
    tapHud(3);
    PlayersDialog players = (PlayersDialog)renderer.getCurrentPopup();
    // Index 1 is taken as the opponent, with the local player first.
    Player opponent = game.players.get(1);
    assertEquals(text(R.string.active), players.buttons.get(opponent.playerId).label);

    press(players.surrenderButton);
    play(0.2f);
    assertTrue(player.defeated);
    assertEquals(Player.EndReason.SURRENDER, player.endReason);
    Popup result = renderer.getCurrentPopup();
    assertEquals(text(R.string.lose_title), getField(result, "title"));

    // Its one button opens the upgrades shop (watched on the instrumentation of the first test,
    // whose activity runs the game).
    Instrumentation instrumentation = getField(renderer.getActivity(), "mInstrumentation");
    Instrumentation.ActivityMonitor shop = instrumentation.addMonitor(UpgradesActivity.class.getName(), null, true);
    // The result's button is aimed at x = 400 and y = 480 - (48 + margin), just above the bottom
    // margin.
    tap(new Vector2D(WIDTH / 2.0f, HEIGHT - (HEIGHT * 0.1f + game.assets.margin)));
    assertEquals(1, shop.getHits());
    press(getField(result, "closeButton"));
    renderer.onDrawFrame(gl);
    assertTrue(game.resultsDismissed);
    renderer.dispose();
    // Setting game to null ends the shared game; name-ascending order puts this test after the
    // settings test, so nothing runs after it.
    game = null;
  }

  // ---------------------------------------------------------------------------------------------

  /** Steps the panel right from the star to the first planet with no colony (one has one). */
  private static Planet stepToFreePlanet(PlanetInfoPanel panel)
  {
    // Presses continue until the target has no colony; if every body has one, this never returns.
    Planet planet;
    do
    {
      press(getField(panel, "rightButton"));
      planet = getField(panel, "target");
    }
    while(planet.colony != null);
    return planet;
  }

  private static String text(int id)
  {
    return game.assets.resources.getString(id);
  }

  /** Runs the game on for the given seconds and draws a frame. */
  private static void play(float seconds)
  {
    // Each step is 0.2 s; play(0.2f) runs exactly one update, because 0.0f + 0.2f is not below
    // 0.2f.
    for(float time = 0.0f; time < seconds; time += 0.2f)
      game.update(0.2f);
    renderer.onDrawFrame(gl);
  }

  /** A frame, then a finger tap at a screen point through the view's gesture detector. */
  private static void tap(Vector2D screen)
  {
    renderer.onDrawFrame(gl);
    long time = SystemClock.uptimeMillis();
    view.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, screen.x, screen.y, 0));
    // Down and up 20 ms apart on the same point make a tap for the gesture detector.
    view.onTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, screen.x, screen.y, 0));
    // Past the double-tap timeout, so the next tap is a tap of its own.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  /** A tap on a button of the top popup, with no frame before it: the game does not move on. */
  private static void press(Popup.Button button)
  {
    long time = SystemClock.uptimeMillis();
    // Button positions are relative to the screen centre with y up; e.g. (100, 50) becomes pixel
    // (500, 190).
    float x = WIDTH / 2.0f + button.position.x, y = HEIGHT / 2.0f - button.position.y;
    view.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
    view.onTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, x, y, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  private static void longPress(Vector2D screen)
  {
    renderer.onDrawFrame(gl);
    long time = SystemClock.uptimeMillis();
    view.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, screen.x, screen.y, 0));
    // Two seconds pass between down and up, so the long-press timeout fires while the finger is
    // still down.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    view.onTouchEvent(MotionEvent.obtain(time, time + 2000, MotionEvent.ACTION_UP, screen.x, screen.y, 0));
  }

  /** The HUD icons down the right edge: settings, research, fleet, players, messages. */
  private static void tapHud(int index)
  {
    float size = game.assets.buttonSize;
    // The icons sit one size in from the right edge, with 1.2 sizes between them; e.g. size 40,
    // index 2 gives (760, 136).
    tap(new Vector2D(WIDTH - size, size + index * size * 1.2f));
  }

  /** Drags the map until the world point is in the middle of the screen, and returns that. */
  private static Vector2D centre(Vector2D world)
  {
    Vector2D screen = worldToScreen(world);
    // The scroll distance is the point's distance from the centre, so the map moves it to the
    // middle; the screen point is then recomputed from the new offset.
    view.onScroll(null, null, screen.x - WIDTH / 2.0f, screen.y - HEIGHT / 2.0f);
    return worldToScreen(world);
  }

  private static Vector2D worldToScreen(Vector2D world)
  {
    float zoom = getField(renderer, "zoom");
    Vector2D offset = getField(renderer, "offset");
    // screen = centre + (world + offset) × zoom, with y flipped; e.g. zoom 2, zero offset and
    // world (10, 5) give (420, 230).
    return new Vector2D(WIDTH / 2.0f + (world.x + offset.x) * zoom, HEIGHT / 2.0f - (world.y + offset.y) * zoom);
  }
}
