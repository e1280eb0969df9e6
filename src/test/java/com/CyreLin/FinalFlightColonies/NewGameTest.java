package com.CyreLin.FinalFlightColonies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.CyreLin.FinalFlightColonies.Display.GameActivity;
import com.CyreLin.FinalFlightColonies.Display.GameSurfaceView;
import com.CyreLin.FinalFlightColonies.Display.MainRenderer;
import com.CyreLin.billing.GameManager;
import com.CyreLin.gl.NoOpGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Text strings are measured for their bitmaps, which needs the real graphics.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class NewGameTest
{
  /**
   * Job 3: a generated single-player game opens in GameActivity and plays on, with no exception on
   * any thread (the game loads on the controller thread, text is built on the bitmap worker). The
   * renderer is driven as a GLSurfaceView would drive it, with the no-op GL.
   */
  @Test
  public void aNewSinglePlayerGameOpensAndRuns() throws Exception
  {
    final List<Throwable> errors = new CopyOnWriteArrayList<>();
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> errors.add(error));

    Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
    GameManager.getInstance().setActivity(menu);
    String gameId = Game.generateSinglePlayer(menu.getResources(), menu.getPackageName(), 30, 1,
      Game.GameMode.COLONIZE, Game.Difficulty.EASY);
    assertNotNull(gameId);

    GameActivity activity = Robolectric.buildActivity(GameActivity.class,
      new Intent(menu, GameActivity.class).putExtra("GameID", gameId)).setup().get();
    MainRenderer renderer = ((GameSurfaceView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0)).renderer;
    NoOpGL gl = new NoOpGL();
    renderer.onSurfaceCreated(gl, null);
    renderer.onSurfaceChanged(gl, 800, 480);

    // The game loads once the textures are in.
    for(int frame = 0; frame < 1000 && renderer.getGame() == null; frame++)
    {
      renderer.onDrawFrame(gl);
      Thread.sleep(10);
    }
    Game game = renderer.getGame();
    assertNotNull(game);
    assertEquals(gameId, game.gameId);
    assertEquals(2, game.players.size());

    for(int frame = 0; frame < 100; frame++)
    {
      renderer.onDrawFrame(gl);
      Thread.sleep(20);
    }
    assertTrue(game.elapsedTime > 1.0f);
    assertTrue(errors.toString(), errors.isEmpty());
  }
}
