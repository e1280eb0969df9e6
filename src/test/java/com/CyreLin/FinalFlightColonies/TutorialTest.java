/*
 * Plays tutorials by calling MainRenderer's input methods (handleRelease, beginDrag, zoomAt,
 * handleBack) at screen points, drawing frames in between as a touch would. open generates a
 * TRAINING colonize game and loads it, and expect draws frames until the tutorial reaches a given
 * step. screenOf turns world positions into screen points using the renderer's private zoom and
 * offset, so taps land on bodies wherever the view has moved. Points on panels and buttons are
 * fixed fractions of the 800 x 480 surface combined with the game's button size and margin.
 */
package com.CyreLin.FinalFlightColonies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.CyreLin.FinalFlightColonies.Display.GameActivity;
import com.CyreLin.FinalFlightColonies.Display.GameSurfaceView;
import com.CyreLin.FinalFlightColonies.Display.MainRenderer;
import com.CyreLin.FinalFlightColonies.buildings.SolarSystem;
import com.CyreLin.FinalFlightColonies.player.Player;
import com.CyreLin.FinalFlightColonies.player.Tip;
import com.CyreLin.FinalFlightColonies.player.TutorialManager;
import com.CyreLin.FinalFlightColonies.player.TutorialManager.TutorialMode;
import com.CyreLin.FinalFlightColonies.player.TutorialManager.TutorialStep;
import com.CyreLin.billing.GameManager;
import com.CyreLin.gl.NoOpGL;
import com.CyreLin.util.Vector2D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Job 5: the tutorials and tips, played by tapping the game screen as GameSurfaceView passes the
 * gestures to MainRenderer (an 800 x 480 surface driven with the no-op GL).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class TutorialTest
{
  /**
   * The surface size, shared by open and every computed tap point.
   */
  private static final int W = 800, H = 480;
  private final NoOpGL gl = new NoOpGL();
  /**
   * Exceptions thrown on any thread while a game runs, which must be empty at the end of a test.
   */
  private final List<Throwable> errors = new CopyOnWriteArrayList<>();
  /**
   * The renderer, game and player are set by open.
   */
  private MainRenderer renderer;
  private Game game;
  private Player player;

  /**
   * The BASIC tutorial of a new TRAINING game, step by step through the player's own taps: each
   * step moves on when the player does what it asks, the star's panel shows its training hint, and
   * the last step ends the tutorial, which is then recorded as done.
   */
  @Test
  public void aNewTrainingGameWalksTheBasicTutorial() throws Exception
  {
    open();
    float buttonSize = game.assets.buttonSize;
    expect(TutorialStep.EXPLAIN_TUTORIAL);
    tapBox();
    expect(TutorialStep.SELECT_COLONIZER);
    tap(new Vector2D(W * 0.3f, H * 0.9f - game.assets.margin)); // the doctrine choice must be answered
    assertNull(renderer.getCurrentPopup());
    Vector2D colonizer = screenOf(player.colonizers.getFirst().location); // brought to the middle, clear of the box
    // The drag is the centre minus the colonizer in x but the colonizer minus the centre in y,
    // because screen y runs down while world y runs up; a colonizer at (600, 100) gives (−200,
    // −140).
    renderer.beginDrag(new Vector2D(W / 2 - colonizer.x, colonizer.y - H / 2));
    // The colonizer's screen position is computed again after the drag.
    tap(screenOf(player.colonizers.getFirst().location));
    expect(TutorialStep.NAVIGATE);
    SolarSystem system = null;
    // The loop picks the system nearest the colonizer.
    for(SolarSystem next : game.systems)
      if(system == null || next.location.distance(player.colonizers.getFirst().location) < system.location.distance(player.colonizers.getFirst().location))
        system = next;
    // Zooming in by 10 at the system's screen point.
    renderer.zoomAt(10.0f, screenOf(system.location));
    expect(TutorialStep.EXPLORE);
    // The tap lands half the system's size to the right of its centre.
    tap(screenOf(new Vector2D(system.location.x + system.size * 0.5f, system.location.y)));
    expect(TutorialStep.FIND_SYSTEM);
    tapBox();
    expect(TutorialStep.VIEW_SYSTEM);
    // Frames are drawn, at most 1000, until the player's map has a node for the system.
    for(int i = 0; i < 1000 && player.findNode(system) == null; i++)
      frames(1);
    renderer.handleBack(); // drops the colonizer's selection, which would fly there
    tap(screenOf(system.location));
    expect(TutorialStep.VIEW_STAR);
    tap(screenOf(system.star.location));
    expect(TutorialStep.REQUEST_EXTRACTOR);
    // The popup's private messageId is read by reflection, and a non-zero value means a hint is
    // set.
    Field hint = renderer.getCurrentPopup().getClass().getDeclaredField("messageId");
    hint.setAccessible(true);
    assertNotEquals(0, hint.getInt(renderer.getCurrentPopup()));
    // At 800 x 480 this point is x = 528 and y = 432 minus the button size.
    Vector2D toggle = new Vector2D(W / 2 + W * 0.8f * 0.2f, H / 2 + H * 0.4f - buttonSize);
    tap(toggle);
    expect(TutorialStep.EXTRACTOR_NEEDS);
    tapBox();
    expect(TutorialStep.BUILD_EXTRACTOR);
    expect(TutorialStep.EARN_POINTS); // once the colonizer has built the extractor
    tapBox();
    expect(TutorialStep.TAKE_SYSTEM);
    tapBox();
    expect(TutorialStep.VIEW_PLANET);
    tap(new Vector2D(W / 2 + W * 0.4f - buttonSize, H / 2 + H * 0.4f - buttonSize)); // the panel's next body
    expect(TutorialStep.REQUEST_COLONY);
    tap(toggle);
    expect(TutorialStep.BUILD_COLONY);
    expect(TutorialStep.LEAVE_SOLAR_SYSTEM);
    renderer.handleBack(); // closes the panel
    frames(1);
    renderer.handleBack(); // leaves the system
    expect(TutorialStep.FINISH_BASIC);
    tapBox();
    // Sixty frames let the finished tutorial be cleared and recorded.
    frames(60);
    assertNull(player.tutorialManager);
    assertTrue(player.persistentPlayer.isTutorialDisabled(TutorialMode.BASIC));
    assertTrue(errors.toString(), errors.isEmpty());
  }

  /**
   * A running tutorial switched off in the settings panel stops and stays off; a tip shows once,
   * and the same cause does not show it again after it was closed.
   */
  @Test
  public void aSwitchedOffTutorialAndAShownTipStayOff() throws Exception
  {
    open();
    expect(TutorialStep.EXPLAIN_TUTORIAL);
    tap(new Vector2D(W * 0.3f, H * 0.9f - game.assets.margin));
    tap(new Vector2D(W - game.assets.buttonSize, game.assets.buttonSize)); // the settings icon
    // At 800 x 480 the switch is at x = 600 and y = 48 plus three large-font heights.
    tap(new Vector2D(W / 2 + W * 0.8f * 0.25f, H / 2 - H * 0.4f + game.assets.largeFont.getFontSize() * 3.0f));
    assertNull(player.tutorialManager);
    // Closing the settings and playing 60 frames checks that the tutorial does not come back.
    renderer.handleBack();
    frames(60);
    assertNull(player.tutorialManager);

    // enemy is whichever of the first two players is not the local one.
    Player enemy = game.players.get(0) == player ? game.players.get(1) : game.players.get(0);
    player.colonizers.getFirst().destroy(enemy, true);
    frames(2);
    Tip tip = player.activeTip;
    // The tip raised by the colonizer's loss is the popup on screen.
    assertSame(tip, renderer.getCurrentPopup());
    renderer.handleBack();
    frames(2);
    assertNull(renderer.getCurrentPopup());
    assertTrue(player.shownTips.contains(Tip.Type.COLONIZER));
    // The same cause a second time sets no active tip.
    player.colonizers.getFirst().destroy(enemy, true);
    frames(2);
    assertNull(player.activeTip);
    // With no colonizer left the game may end at once: the result shows, not the tip.
    assertFalse(renderer.getCurrentPopup() instanceof Tip);
    assertTrue(errors.toString(), errors.isEmpty());
  }

  /** A tap at the colonizer tutorial's build step leaves it waiting for the colonizer (issue 35). */
  @Test
  public void aTapDoesNotEndTheBuildColonizerStep() throws Exception
  {
    open();
    // A COLONIZER tutorial is installed directly at BUILD_COLONIZER instead of being played up to
    // it.
    player.tutorialManager = new TutorialManager(game.renderer.getCanvas(), game.assets, TutorialMode.COLONIZER);
    player.tutorialManager.setStep(TutorialStep.BUILD_COLONIZER);
    tapBox();
    assertFalse(player.tutorialManager == null || player.tutorialManager.isFinished());
    // Advancing from the current step moves it to FINISH_COLONIZER.
    player.tutorialManager.advance(TutorialStep.BUILD_COLONIZER);
    assertEquals(TutorialStep.FINISH_COLONIZER, player.tutorialManager.getStep());
  }

  private void open() throws Exception
  {
    // The handler collects failures from the renderer's other threads into errors.
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> errors.add(error));
    Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
    GameManager.getInstance().setActivity(menu);
    String gameId = Game.generateSinglePlayer(menu.getResources(), menu.getPackageName(), 20, 1,
      Game.GameMode.COLONIZE, Game.Difficulty.TRAINING);
    GameActivity activity = Robolectric.buildActivity(GameActivity.class,
      new Intent(menu, GameActivity.class).putExtra("GameID", gameId)).setup().get();
    renderer = ((GameSurfaceView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0)).renderer;
    renderer.onSurfaceCreated(gl, null);
    renderer.onSurfaceChanged(gl, W, H);
    // Up to 1000 frames of 20 ms are drawn until the game is loaded.
    for(int frame = 0; frame < 1000 && renderer.getGame() == null; frame++)
      frames(1);
    game = renderer.getGame();
    player = game.player;
  }

  private void frames(int count) throws InterruptedException
  {
    for(int frame = 0; frame < count; frame++)
    {
      renderer.onDrawFrame(gl);
      Thread.sleep(20);
    }
  }

  /** Plays on until the tutorial is at the step (at most about a minute of game time). */
  private void expect(TutorialStep step) throws InterruptedException
  {
    // A null tutorialManager keeps the loop waiting rather than failing, and the assertion then
    // reports null against the expected step.
    for(int frame = 0; frame < 3000 && (player.tutorialManager == null || player.tutorialManager.getStep() != step); frame++)
      frames(1);
    assertEquals(step, player.tutorialManager == null ? null : player.tutorialManager.getStep());
  }

  private void tap(Vector2D screen) throws InterruptedException
  {
    // handleRelease alone stands for a tap, and two frames let the renderer act on it.
    renderer.handleRelease(screen);
    frames(2);
  }

  /** A tap on the tutorial's box where it stands for most steps, near the top right. */
  private void tapBox() throws InterruptedException
  {
    // At 800 x 480 the box is at x = 600 minus the button size and y = the button size plus 5.
    Vector2D box = new Vector2D(W * 0.75f - game.assets.buttonSize, game.assets.buttonSize + 5.0f);
    assertTrue(player.tutorialManager.containsPoint(box)); // the step's text is up
    tap(box);
  }

  private Vector2D screenOf(Vector2D world) throws Exception
  {
    // zoom and offset are private and are read by reflection.
    Field zoom = MainRenderer.class.getDeclaredField("zoom"), offset = MainRenderer.class.getDeclaredField("offset");
    zoom.setAccessible(true);
    offset.setAccessible(true);
    Vector2D shift = (Vector2D)offset.get(renderer);
    // Screen x is W/2 + (x + offset.x) × zoom and screen y is H/2 − (y + offset.y) × zoom, since
    // screen y grows downward; world (10, 5) with no offset and zoom 2 maps to (420, 230).
    return new Vector2D(W / 2 + (world.x + shift.x) * zoom.getFloat(renderer), H / 2 - (world.y + shift.y) * zoom.getFloat(renderer));
  }
}
