/*
 * Checks saving and loading end to end. play builds a battle game holding every kind of property
 * by calling the game's own orders and Game.update, and seen reduces a game to a text of its
 * systems, owners and stocks; the tests compare that text, or the save file itself, before and
 * after a load. The first test goes through the Android screens: it pauses GameActivity so that it
 * saves through a bound SaveService, then drives MenuActivity, SavedGamesActivity and
 * SavedGameActivity by their started intents and by results fed back by hand. The second test uses
 * Game.save and Game.load directly. setUp gives GameManager a fresh activity before each test, and
 * files are found through its sync directory.
 */
package com.CyreLin.FinalFlightColonies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.CyreLin.FinalFlightColonies.Display.GameActivity;
import com.CyreLin.FinalFlightColonies.Display.GameSurfaceView;
import com.CyreLin.FinalFlightColonies.Display.MainRenderer;
import com.CyreLin.FinalFlightColonies.Display.MenuActivity;
import com.CyreLin.FinalFlightColonies.Display.SaveService;
import com.CyreLin.FinalFlightColonies.Display.SavedGameActivity;
import com.CyreLin.FinalFlightColonies.Display.SavedGamesActivity;
import com.CyreLin.FinalFlightColonies.buildings.DefenseStation;
import com.CyreLin.FinalFlightColonies.buildings.Entity;
import com.CyreLin.FinalFlightColonies.buildings.Fleet;
import com.CyreLin.FinalFlightColonies.buildings.Ship;
import com.CyreLin.FinalFlightColonies.buildings.ShipYard;
import com.CyreLin.FinalFlightColonies.buildings.SolarSystem;
import com.CyreLin.FinalFlightColonies.buildings.Structure;
import com.CyreLin.FinalFlightColonies.buildings.Weapon;
import com.CyreLin.FinalFlightColonies.player.Player;
import com.CyreLin.billing.GameManager;
import com.CyreLin.gl.NoOpGL;
import com.CyreLin.render.Color;
import com.CyreLin.render.Renderer;
import com.CyreLin.util.DataObject;
import com.CyreLin.util.Vector2D;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Text strings are measured for their bitmaps, which needs the real graphics.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest
{
  /**
   * One no-op GL instance is handed to every renderer call within a test.
   */
  private final NoOpGL gl = new NoOpGL();
  private Activity menu;

  @Before
  public void setUp()
  {
    // The plain activity supplies resources and the package name to generateSinglePlayer, and it
    // is set on GameManager before any game is written.
    menu = Robolectric.buildActivity(Activity.class).setup().get();
    GameManager.getInstance().setActivity(menu);
  }

  /** Opens the newest save of gameId in GameActivity and draws frames until the game is in. */
  private ActivityController<GameActivity> open(String gameId) throws Exception
  {
    // GameActivity finds the save to open through the GameID extra.
    ActivityController<GameActivity> screen = Robolectric.buildActivity(GameActivity.class,
      new Intent(menu, GameActivity.class).putExtra("GameID", gameId)).setup();
    MainRenderer renderer = renderer(screen);
    renderer.onSurfaceCreated(gl, null);
    renderer.onSurfaceChanged(gl, 800, 480);
    // At most 1000 frames with 10 ms pauses are drawn; after that, assertNotNull fails instead of
    // the loop waiting forever.
    for(int frame = 0; frame < 1000 && renderer.getGame() == null; frame++)
    {
      renderer.onDrawFrame(gl);
      Thread.sleep(10);
    }
    assertNotNull(renderer.getGame());
    return screen;
  }

  private static MainRenderer renderer(ActivityController<GameActivity> screen)
  {
    // The first content child of the screen is the GameSurfaceView, and its renderer is used
    // directly.
    return ((GameSurfaceView)((ViewGroup)screen.get().findViewById(android.R.id.content)).getChildAt(0)).renderer;
  }

  /**
   * A battle game played a while: the player holds a colony and an extractor, a ship yard, a ring
   * of pylons and a fleet of a tank and a fighter beside its colonizers, and has spent minerals.
   */
  private ActivityController<GameActivity> play() throws Exception
  {
    // An EASY battle game is generated, and its ID goes straight into open.
    ActivityController<GameActivity> screen = open(Game.generateSinglePlayer(menu.getResources(),
      menu.getPackageName(), 10, 1, Game.GameMode.BATTLE, Game.Difficulty.EASY));
    Game game = renderer(screen).getGame();
    Player player = game.player;
    SolarSystem home = null;
    // home ends up as the last system in the list that the player owns.
    for(SolarSystem system : game.systems)
      if(system.owner == player)
        home = system;
    stock(player);
    // tryBuild returns whether the yard was placed, 0.3 × size to the right of the system's
    // centre; the yard is read back right after from ownedStructures.
    assertTrue(ShipYard.tryBuild(player, new Vector2D(home.location.x + home.size * 0.3f, home.location.y)));
    // restoreHalfHull is applied to each holding as it appears: the yard, extractor and colony
    // here, and the ships and structures further down.
    player.ownedStructures.getFirst().restoreHalfHull();
    home.star.extractor.restoreHalfHull();
    for(com.CyreLin.FinalFlightColonies.buildings.Planet planet : home.planets)
      if(planet.colony != null)
        planet.colony.restoreHalfHull();
    // A fleet is formed at the home system, and 50 updates of 0.2 s each (10 s) let the order
    // complete.
    player.queueFormFleet(new Vector2D(home.location));
    for(int step = 0; step < 50; step++)
      game.update(0.2f);
    Fleet fleet = player.ownedFleets.getFirst();
    // The stock is refilled, since the yard was paid for out of it.
    stock(player);
    // Both builds must be accepted; && stops at the first one refused.
    assertTrue(player.queueBuild(Entity.SubType.TANK, fleet) && player.queueBuild(Entity.SubType.FIGHTER, fleet));
    for(int step = 0; step < 50; step++)
      game.update(0.2f);
    for(Ship ship : fleet.getAllShips())
      ship.restoreHalfHull();
    assertTrue(DefenseStation.placePylons(player, home));
    for(Structure structure : player.ownedStructures)
      structure.restoreHalfHull();
    for(int step = 0; step < 50; step++)
      game.update(0.2f);
    // player.ships counts every ship, colonizers included; four are expected after the two builds.
    assertEquals(4, player.ships.size());
    return screen;
  }

  private static void stock(Player player)
  {
    // Minerals and water are filled to capacity and energy is set to 1000, then spendableResources
    // copies the economy so that orders placed before the next update can spend it.
    player.economy.minerals.amount = player.economy.minerals.capacity;
    player.economy.water.amount = player.economy.water.capacity;
    player.economy.energy.amount = 1000.0f;
    player.spendableResources.copyFrom(player.economy);
  }

  /** What the player sees of a game: the systems and their owners, each player's holdings and stock. */
  private static String seen(Game game)
  {
    // gameId, mode and elapsedTime head the text, so a loaded game matches only if its clock was
    // restored too.
    StringBuilder text = new StringBuilder(game.gameId + " " + game.mode + " " + game.elapsedTime);
    for(SolarSystem system : game.systems)
      text.append('\n').append(system.name).append(' ').append(system.location.x).append(' ')
        .append(system.owner == null ? 0 : system.owner.playerId).append(' ').append(system.structures.size());
    for(Player player : game.players)
      text.append('\n').append(player.getUserName()).append(' ').append(player.economy.minerals.amount).append(' ')
        .append(player.economy.water.amount).append(' ').append(player.economy.energy.amount).append(' ')
        .append(player.ownedStructures.size()).append(' ').append(player.ownedFleets.size()).append(' ').append(player.ships.size());
    return text.toString();
  }

  private static String text(Activity activity, int id)
  {
    return ((TextView)activity.findViewById(id)).getText().toString();
  }

  /**
   * Job 6: the game screen leaving saves the game through SaveService (with its notification); the
   * menu opens the saved games, newest first; a row shows the game's details; Load continues it in
   * GameActivity as it was; Delete removes the file and the list follows, closing when empty.
   */
  @Test
  public void aGameIsSavedListedLoadedAndDeleted() throws Exception
  {
    // Uncaught exceptions from any thread, such as the renderer's loading work, are collected here
    // and must be empty at the end; the handler stays installed after the test.
    final List<Throwable> errors = new CopyOnWriteArrayList<>();
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> errors.add(error));
    // An older game beside the played one; the played one, saved last, lists first.
    Game.generateSinglePlayer(menu.getResources(), menu.getPackageName(), 10, 1, Game.GameMode.COLONIZE,
      Game.Difficulty.HARD);
    Thread.sleep(1000); // a save is named by its second
    ActivityController<GameActivity> screen = play();
    Game game = renderer(screen).getGame();
    String before = seen(game);
    File directory = GameManager.getInstance().getSyncDirectory();

    // The service is created directly and registered as the binding for SaveService, so that
    // GameActivity's bind reaches this instance.
    SaveService service = Robolectric.buildService(SaveService.class).create().get();
    shadowOf(menu.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(menu, SaveService.class),
      service.onBind(null));
    // Pausing the game screen is what triggers the save.
    screen.pause();
    shadowOf(Looper.getMainLooper()).idle();
    // The loop waits up to 5 s for the service to leave the foreground, which marks the save as
    // finished.
    for(int wait = 0; wait < 500 && !shadowOf(service).isForegroundStopped(); wait++)
      Thread.sleep(10);
    assertEquals(81, shadowOf(service).getLastForegroundNotificationId()); // shown while saving, gone after
    assertTrue(shadowOf(service).getNotificationShouldRemoved());
    screen.stop().destroy();
    MenuActivity main = Robolectric.buildActivity(MenuActivity.class).setup().get();
    // openSavedGames starts the list for a result, and its intent is replayed into a
    // SavedGamesActivity built here.
    main.openSavedGames(null);
    Intent listIntent = shadowOf(main).getNextStartedActivityForResult().intent;
    SavedGamesActivity list = Robolectric.buildActivity(SavedGamesActivity.class, listIntent).setup().get();
    ViewGroup rows = list.findViewById(R.id.list_view);
    // There are two saves: the older COLONIZE game and the game just played.
    assertEquals(2, rows.getChildCount());
    String file = (String)rows.getChildAt(0).getTag();
    // Row tags are file names, and a later save has the greater name, so the played game's file in
    // row 0 compares above row 1.
    assertTrue(file.compareTo((String)rows.getChildAt(1).getTag()) > 0);

    // Row 1 is the older COLONIZE game, and it is deleted first.
    rows.getChildAt(1).performClick();
    Intent detailIntent = shadowOf(list).getNextStartedActivityForResult().intent;
    SavedGameActivity detail = Robolectric.buildActivity(SavedGameActivity.class, detailIntent).setup().get();
    assertEquals("Colonize", text(detail, R.id.text_mode));
    detail.deleteGame(null);
    // The list receives the detail's result as it would on return, and drops the deleted row.
    shadowOf(list).receiveResult(detailIntent, 108, shadowOf(detail).getResultIntent());
    assertEquals(1, rows.getChildCount());

    rows.getChildAt(0).performClick();
    detailIntent = shadowOf(list).getNextStartedActivityForResult().intent;
    detail = Robolectric.buildActivity(SavedGameActivity.class, detailIntent).setup().get();
    // SavedGameInfo, read from the same file, supplies the expected date texts, so the check does
    // not depend on how dates are formatted.
    Game.SavedGameInfo info = new Game.SavedGameInfo(detail, file);
    assertEquals(info.started, text(detail, R.id.text_started));
    assertEquals(info.lastPlayed, text(detail, R.id.text_last_played));
    assertEquals("Easy Active", text(detail, R.id.text_status));
    assertEquals("Battle", text(detail, R.id.text_mode));
    assertEquals("1/10", text(detail, R.id.text_systems));
    assertEquals(2, ((ViewGroup)detail.findViewById(R.id.player_list)).getChildCount());

    // Load returns a result to the list, which finishes and passes it to the menu, which then
    // starts GameActivity with the game's ID.
    detail.loadGame(null);
    shadowOf(list).receiveResult(detailIntent, 107, shadowOf(detail).getResultIntent());
    assertTrue(list.isFinishing());
    shadowOf(main).receiveResult(listIntent, 107, shadowOf(list).getResultIntent());
    Intent gameIntent = shadowOf(main).getNextStartedActivity();
    assertEquals(GameActivity.class.getName(), gameIntent.getComponent().getClassName());
    MainRenderer continued = renderer(open(gameIntent.getStringExtra("GameID")));
    // The continued game matches the played one in everything seen records, including elapsedTime.
    assertEquals(before, seen(continued.getGame()));
    // Twenty drawn frames let the continued game run, so its clock must pass the saved one.
    for(int frame = 0; frame < 20; frame++)
    {
      continued.onDrawFrame(gl);
      Thread.sleep(20);
    }
    assertTrue(continued.getGame().elapsedTime > game.elapsedTime);
    assertTrue(errors.toString(), errors.isEmpty());

    // A new detail screen and a new list are built, because the earlier ones finished after Load.
    detail = Robolectric.buildActivity(SavedGameActivity.class, detailIntent).setup().get();
    detail.deleteGame(null);
    list = Robolectric.buildActivity(SavedGamesActivity.class, listIntent).setup().get();
    shadowOf(list).receiveResult(detailIntent, 108, shadowOf(detail).getResultIntent());
    // Deleting the last save removes its file, and the list, now empty, finishes.
    assertFalse(new File(directory, file).exists());
    assertTrue(list.isFinishing());
  }

  /**
   * The save format's round trip: a played game holding every kind of entity (systems, stars,
   * planets, colonies and extractors, ship yards with a ship in a bay, pylons with their weapons,
   * ships, fleets, players with their resources) saved, loaded and saved again writes the same.
   * A weapon saved in mid-shot, whose target is not saved, loads reloading: nothing to draw.
   */
  @Test
  public void everyEntityKindReadsBackAsWritten() throws Exception
  {
    MainRenderer renderer = renderer(play());
    Game game = renderer.getGame();
    // The stock is refilled and a tank is queued; 20 updates (4 s) leave it mid-build, so that a
    // ship sits in a bay when the game is saved.
    stock(game.player);
    assertTrue(game.player.queueBuild(Entity.SubType.TANK, game.player.ownedFleets.getFirst()));
    for(int step = 0; step < 20; step++)
      game.update(0.2f);
    assertFalse(((ShipYard)game.player.ownedStructures.getFirst()).isIdle()); // a ship in a bay
    File directory = GameManager.getInstance().getSyncDirectory();

    // The file is saved, loaded, and saved again, and the bytes of the two writes are compared.
    File first = new File(directory, "first.galaxy");
    game.save(first);
    String written = new String(Files.readAllBytes(first.toPath()), "UTF-8");
    Game loaded = Game.load(renderer, first);
    assertNotNull(loaded);
    File second = new File(directory, "second.galaxy");
    loaded.save(second);
    String rewritten = new String(Files.readAllBytes(second.toPath()), "UTF-8");
    // The date entry records when a file was written and so differs between the saves; it is cut
    // from both texts (a value of digits and underscores) before comparing.
    String date = "\"name\":\"date\",\"string\":\"[0-9_]*\"";
    assertEquals(written.replaceAll(date, ""), rewritten.replaceAll(date, ""));

    // The weapon is rebuilt from a ship's serialized form with its state forced to FIRING; it must
    // render without a target having been saved.
    Ship ship = loaded.player.ships.getFirst();
    DataObject weapon = ship.serialize().getChild("Weapon");
    weapon.put("state", Weapon.WeaponState.FIRING.ordinal());
    new Weapon(ship, weapon).renderAll(new Renderer(gl, Color.WHITE, menu.getResources()), 1.0f, false, true);
  }
}
