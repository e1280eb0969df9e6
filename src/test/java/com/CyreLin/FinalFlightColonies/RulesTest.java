/*
 * Drives generated single-player games under Robolectric and advances them only through play,
 * which feeds Game.update fixed 0.2 s steps. open builds a plain activity to generate a game, then
 * a GameActivity that loads it by its ID, and waits on the renderer until the game is in. The
 * static fields renderer, battle and tank carry state from one method to the next, so the
 * name-ascending order is required: a_ creates battle, b_ builds tank from it, and c_ sends that
 * tank. The end-of-game methods open games of their own, replacing renderer, and compare the
 * credits stored under GameManager's sync directory before and after the game ends.
 */
package com.CyreLin.FinalFlightColonies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.CyreLin.FinalFlightColonies.Display.GameActivity;
import com.CyreLin.FinalFlightColonies.Display.GameSurfaceView;
import com.CyreLin.FinalFlightColonies.Display.MainRenderer;
import com.CyreLin.FinalFlightColonies.buildings.Entity;
import com.CyreLin.FinalFlightColonies.buildings.Explosion;
import com.CyreLin.FinalFlightColonies.buildings.Fleet;
import com.CyreLin.FinalFlightColonies.buildings.Planet;
import com.CyreLin.FinalFlightColonies.buildings.Ship;
import com.CyreLin.FinalFlightColonies.buildings.ShipYard;
import com.CyreLin.FinalFlightColonies.buildings.SolarSystem;
import com.CyreLin.FinalFlightColonies.buildings.Star;
import com.CyreLin.FinalFlightColonies.player.PersistentPlayer;
import com.CyreLin.FinalFlightColonies.player.Player;
import com.CyreLin.billing.GameManager;
import com.CyreLin.gl.NoOpGL;
import com.CyreLin.render.Popup;
import com.CyreLin.util.LocalPreferences;
import com.CyreLin.util.Vector2D;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The rules a single-player game rests on, played through Game.update. The first three tests share
 * one generated battle game (each player starts with a home system): its economy, a ship yard and a
 * tank, then that tank's attack on the computer player's home. The end-of-game tests each open a
 * game of their own.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest
{
  /**
   * One no-op GL instance is handed to every renderer callback in the class.
   */
  private static final NoOpGL gl = new NoOpGL();
  /**
   * Reassigned by every open call, so popups are always read from the most recently opened game's
   * renderer.
   */
  private static MainRenderer renderer;
  /**
   * Created in a_theEconomyTicks and reused by b_ and c_; running either of those alone finds it
   * null.
   */
  private static Game battle;
  /**
   * Filled in by b_aBuildCostsAndTakesItsTime and sent into battle by c_aFleetAttacksAndDestroys.
   */
  private static Ship tank;

  /** A generated game with one computer player, loaded by a game screen's renderer. */
  private static Game open(Game.GameMode mode, Game.Difficulty difficulty) throws Exception
  {
    // The bare activity supplies the resources and package name that generateSinglePlayer needs,
    // and it is made GameManager's activity before the game is written.
    Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
    GameManager.getInstance().setActivity(menu);
    // The game is generated under an ID, which GameActivity then reads from its GameID extra to
    // load the game.
    String gameId = Game.generateSinglePlayer(menu.getResources(), menu.getPackageName(), 10, 1, mode, difficulty);
    Activity activity = Robolectric.buildActivity(GameActivity.class,
      new Intent(menu, GameActivity.class).putExtra("GameID", gameId)).setup().get();
    // The screen's first content child is the GameSurfaceView; its renderer is taken directly so
    // that frames can be driven from the test thread.
    renderer = ((GameSurfaceView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0)).renderer;
    // The surface callbacks are called by hand, as a GL thread would, with an 800 x 480 surface.
    renderer.onSurfaceCreated(gl, null);
    renderer.onSurfaceChanged(gl, 800, 480);
    // getGame stays null until loading completes, so frames are drawn with 10 ms pauses; there is
    // no frame limit, so the loop ends only once the game is in.
    while(renderer.getGame() == null)
    {
      renderer.onDrawFrame(gl);
      Thread.sleep(10);
    }
    return renderer.getGame();
  }

  private static void play(Game game, float seconds)
  {
    // seconds is rounded to whole 0.2 s steps: 1.0 gives 5 updates, 0.2 gives 1, and anything
    // under 0.1 gives none.
    for(int step = Math.round(seconds / 0.2f); step > 0; step--)
      game.update(0.2f);
  }

  /**
   * Home is the first system the owner holds whose star has an extractor; the result is null when
   * none qualifies, for example once the computer's extractor is destroyed.
   */
  private static SolarSystem home(Game game, Player owner)
  {
    for(SolarSystem system : game.systems)
      if(system.owner == owner && system.star.extractor != null)
        return system;
    return null;
  }

  /**
   * The economy's tick: once the home colony and extractor are built, minerals grow at the colony's
   * rate (the start capacity stays: a colony's own is far smaller) and energy at the star's. A
   * doctrine changes the rates: FORTO raises a planet's yield by a quarter, PRAGMAT lowers costs.
   */
  @Test
  public void a_theEconomyTicks() throws Exception
  {
    battle = open(Game.GameMode.BATTLE, Game.Difficulty.MEDIUM);
    Player player = battle.player;
    SolarSystem home = home(battle, player), unknown = null;
    // A planet of a system not yet on the player's map is described without a system owner
    for(SolarSystem system : battle.systems)
      unknown = player.findNode(system) == null ? system : unknown;
    assertEquals(-1, unknown.planets.getFirst().getDescription().indexOf("@user_"));
    Planet colony = null;
    for(Planet planet : home.planets)
      if(planet.colony != null)
        colony = planet;
    // Play goes on in whole seconds until both the extractor and the colony switch to their
    // alternate animation, which is taken here as finished construction; rates read earlier would
    // not match the yields.
    while(!home.star.extractor.hasAlternateAnimation() || !colony.colony.hasAlternateAnimation())
      play(battle, 1.0f);

    // A fixed starting stock makes the expected amount exact: after 10 s it must be 500 + 10 ×
    // production, to within 1.
    player.economy.minerals.amount = 500.0f;
    float energy = player.economy.energy.amount;
    play(battle, 10.0f);
    // Production equals this one colony's yield, so no other mineral source is counted at this
    // point.
    assertEquals(colony.getMetalYield(player), player.economy.minerals.production, 0.001f);
    assertEquals(500.0f + 10.0f * player.economy.minerals.production, player.economy.minerals.amount, 1.0f);
    assertEquals(home.star.getEnergyProduction(player), player.economy.energy.production, 0.001f);
    // Energy is checked through netRate rather than production, since its amount moves by the net
    // rate.
    assertEquals(energy + 10.0f * player.economy.energy.netRate(), player.economy.energy.amount, 1.0f);

    // The yield and the tank cost are taken before any doctrine is added, so that both can be
    // compared afterwards.
    float metal = colony.getMetalYield(player), cost = Ship.getMineralCost(Entity.SubType.TANK, player);
    player.addDoctrine(Player.Strategy.FORTO);
    play(battle, 0.2f);
    // FORTO multiplies the yield by 1.25, so a yield of 4.0 becomes 5.0, while the player's own
    // tank cost stays unchanged.
    assertEquals(metal * 1.25f, colony.getMetalYield(player), 0.001f);
    assertEquals(cost, Ship.getMineralCost(Entity.SubType.TANK, player), 0.001f);
    Player computer = battle.players.get(1);
    computer.addDoctrine(Player.Strategy.PRAGMAT);
    play(battle, 0.2f);
    assertEquals(cost * 0.8f, Ship.getMineralCost(Entity.SubType.TANK, computer), 0.001f);
  }

  /**
   * A ship yard costs 1000 minerals when ordered; a tank costs its mass when ordered and leaves the
   * yard's bay after its build time (size × 4 s) in the player's fleet; meanwhile the yard shows
   * its progress.
   */
  @Test
  public void b_aBuildCostsAndTakesItsTime()
  {
    Player player = battle.player;
    SolarSystem home = home(battle, player);
    // One update after setting the stock lets spendableResources reflect it before the order is
    // placed.
    player.economy.minerals.amount = 1000.0f;
    play(battle, 0.2f);
    // The yard is placed 0.3 × size along +x and −x·y from the system's location, that is at +0.3
    // × size in x and −0.3 × size in y, which stays inside the system.
    player.queueShipYard(new Vector2D(home.location.x + home.size * 0.3f, home.location.y - home.size * 0.3f));
    // Queuing deducts the yard's cost from spendableResources at once, before the yard is built.
    assertEquals(1000.0f - ShipYard.getCost(), player.spendableResources.minerals.amount, 1.0f);
    // The first fleet to appear is taken as the sign that the yard is done.
    while(player.ownedFleets.isEmpty())
      play(battle, 1.0f);

    Fleet fleet = player.ownedFleets.getFirst();
    // Water and minerals are set before queueBuild, which must return true here.
    player.economy.water.amount = 100.0f;
    player.economy.minerals.amount = 500.0f;
    play(battle, 0.2f);
    assertTrue(player.queueBuild(Entity.SubType.TANK, fleet));
    assertEquals(500.0f - Ship.getMineralCost(Entity.SubType.TANK, player), player.spendableResources.minerals.amount, 1.0f);
    // The elapsedTime at the moment of the order gives the build's duration; the 2 s tolerance
    // covers play advancing in whole seconds.
    float started = battle.elapsedTime;
    play(battle, 1.0f);
    // One second into the build, the bay is part-way done: progress lies strictly between 0 and 1.
    float progress = ((ShipYard)player.ownedStructures.getFirst()).getProgress(); // the first of three bays
    assertTrue(progress > 0.0f && progress < 1.0f);
    while(player.tanks.isEmpty())
      play(battle, 1.0f);
    assertEquals(Ship.getBuildTime(Entity.SubType.TANK, player), battle.elapsedTime - started, 2.0f);
    tank = player.tanks.getFirst();
    // The finished tank must join the fleet the build was queued for.
    assertTrue(fleet.ships.contains(tank));
  }

  /**
   * Combat: the fleet sent to the computer player's home fires on it; the hits wear down the
   * structures (shields first), a destroyed one explodes, is lost to its owner and counted to the
   * attacker.
   */
  @Test
  public void c_aFleetAttacksAndDestroys()
  {
    Player player = battle.player, computer = battle.players.get(1);
    SolarSystem target = home(battle, computer);
    Star star = target.star;
    // The tank's whole fleet is ordered to the location of the computer's home system.
    player.queueNavigation(tank.fleet, target.location);
    boolean exploded = false;
    // The loop allows up to 3000 s of game time, checked every 0.2 s, and stops early once the
    // extractor is gone.
    while(star.extractor != null && battle.elapsedTime < 3000.0f)
    {
      play(battle, 0.2f);
      // effects is scanned through a toArray copy, and an explosion seen at any step counts even
      // if it is gone by the end.
      for(Object effect : battle.effects.toArray())
        exploded |= effect instanceof Explosion;
    }
    assertEquals(null, star.extractor);
    assertTrue(exploded);
    // The lost and killed tallies each count exactly one extractor.
    assertEquals(1, computer.extractorTally.lost);
    assertEquals(1, player.extractorTally.killed);
  }

  /**
   * The last player not defeated wins. A computer player without colonizers and ship yards is
   * defeated; the local player wins by survival, the result shows, the coins (the score, doubled
   * on HARD) are kept by PersistentPlayer, and the win over one computer player is an achievement.
   */
  @Test
  public void d_theLastPlayerLeftWinsCoins() throws Exception
  {
    // Signed in, so that the achievements won are unlocked
    Activity signIn = Robolectric.buildActivity(Activity.class).setup().get();
    // Setting this preference before connect makes GameManager sign in, and the achievement check
    // at the end depends on being signed in.
    LocalPreferences.forDirectory(signIn.getFilesDir()).put("connect_to_google_play", "true");
    GameManager.getInstance().setActivity(signIn);
    GameManager.getInstance().connect();
    // Idling the main looper runs whatever connect posted.
    shadowOf(Looper.getMainLooper()).idle();
    // HARD is chosen because its credits are doubled, which is checked below.
    Game game = open(Game.GameMode.COLONIZE, Game.Difficulty.HARD);
    File directory = GameManager.getInstance().getSyncDirectory();
    // The credits already stored are read before the game ends, so that the gain from this game
    // can be isolated.
    int coins = new PersistentPlayer(directory).getCredits();
    // An extractor on the first system's star gives the local player a holding, while the computer
    // is stripped of its colonizers.
    game.systems.getFirst().star.buildExtractor(game.player);
    Player computer = game.players.get(1);
    // The colonizers are iterated over a copy, because destroy may remove each ship from the list
    // during the loop.
    for(Ship ship : new ArrayList<>(computer.colonizers))
      ship.destroy(game.player, true);
    // One second is 5 updates, which is enough for the end-of-game check to run.
    play(game, 1.0f);

    assertTrue(computer.defeated);
    assertEquals(Player.EndReason.UNRECOVERABLE, computer.endReason);
    assertTrue(game.player.defeated && game.player.hasWon);
    assertEquals(Player.EndReason.SURVIVE, game.player.endReason);
    assertTrue(game.player.getScaledCredits() > 0);
    // Scaled credits are the score doubled and truncated, so 151 credits give 302.
    assertEquals((int)(game.player.getCredits() * 2.0f), game.player.getScaledCredits());
    // A PersistentPlayer read anew shows the stored total grown by exactly the scaled credits.
    assertEquals(coins + game.player.getScaledCredits(), new PersistentPlayer(directory).getCredits());
    Popup result = renderer.getCurrentPopup();
    // Popup's private title and items are read by reflection.
    assertEquals(game.assets.resources.getString(R.string.win_title), getField(result, "title"));
    List<Popup.Button> items = getField(result, "items");
    boolean shown = false;
    // The credits must appear in some button label formatted with grouping separators, such as
    // 1,234 in the default locale.
    for(Popup.Button item : items)
      shown |= item.label != null && item.label.contains(String.format("%,d", game.player.getScaledCredits()));
    assertTrue(shown);
    // GameManager's unlocked set is private and is read by reflection.
    Set<String> unlocked = getField(GameManager.getInstance(), "unlockedAchievements");
    assertTrue(unlocked.contains(game.assets.resources.getString(R.string.achievement_win_game_with_one_computer_opponent)));
  }

  /** A player owning every system wins by domination; the local player loses and earns nothing. */
  @Test
  public void e_dominationLoses() throws Exception
  {
    Game game = open(Game.GameMode.COLONIZE, Game.Difficulty.EASY);
    File directory = GameManager.getInstance().getSyncDirectory();
    int coins = new PersistentPlayer(directory).getCredits();
    Player computer = game.players.get(1);
    // An extractor for the computer on every star gives it every system.
    for(SolarSystem system : game.systems)
      system.star.buildExtractor(computer);
    play(game, 1.0f);

    assertTrue(computer.hasWon);
    assertEquals(Player.EndReason.DOMINATION, computer.endReason);
    assertTrue(game.player.defeated);
    assertFalse(game.player.hasWon);
    assertEquals(Player.EndReason.DOMINATION, game.player.endReason);
    // The stored credits are unchanged, because a loss adds nothing.
    assertEquals(coins, new PersistentPlayer(directory).getCredits());
    // Some result popup is on screen; its contents are not checked here.
    assertNotNull(renderer.getCurrentPopup());
  }
}
