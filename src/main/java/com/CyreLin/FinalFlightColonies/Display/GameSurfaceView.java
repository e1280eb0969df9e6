/*
 * Hosts the OpenGL view for MainRenderer and turns Android touch gestures into renderer calls.
 * Each touch event goes to a ScaleGestureDetector and then a GestureDetectorCompat. Their
 * callbacks pass screen coordinates to the renderer as Vector2D values. Lifecycle calls forward to
 * the renderer in a fixed order around the GL thread's pause and resume. Back presses use a
 * two-second "press again to exit" window, which a single-thread scheduler closes by posting a
 * flag reset back to the view.
 */
package com.CyreLin.FinalFlightColonies.Display;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.util.Vector2D;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class GameSurfaceView extends GLSurfaceView implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener
{
  private Activity activity;
  /**
   * One-thread scheduler, used only to time the end of the back-press window.
   */
  private ScheduledExecutorService executor;
  private ScheduledFuture<?> backTimer;
  /**
   * True after a first back press that the renderer handled, until the timer resets it or a back
   * press arrives that the renderer does not handle; a second handled press while true means exit.
   */
  private boolean backPressed;
  public MainRenderer renderer;
  private GestureDetectorCompat gestureDetector;
  private ScaleGestureDetector scaleDetector;

  private boolean scrolling; // Set while the second tap of a double tap is being dragged

  public GameSurfaceView(Activity inActivity)
  { 
    super(inActivity);
    activity = inActivity;

    executor = Executors.newScheduledThreadPool(1);
    backTimer = null;
    backPressed = false;

    setHapticFeedbackEnabled(true);
    setKeepScreenOn(true);
    setPreserveEGLContextOnPause(true); // Save textures on pause

    renderer = new MainRenderer(activity, this);

    gestureDetector = new GestureDetectorCompat(activity, this);
    scaleDetector = new ScaleGestureDetector(activity, this);

    scrolling = false;

    // Attached last, once the renderer object and both detectors exist, because setRenderer starts
    // the GL thread that drives it.
    setRenderer(renderer);
  }

  public Game getGame()
  {
    return renderer.getGame();
  }

  @Override
  public void onPause()
  {
    // The GL thread is paused first, so renderer resources are released only after drawing has
    // stopped.
    super.onPause();

    if(renderer != null)
      renderer.release();
  }

  @Override
  public void onResume()
  {
    // The renderer is started before super.onResume lets the GL thread run again, so it is ready
    // before the next frame.
    if(renderer != null)
      renderer.start();

    super.onResume();
  }

  public void releaseRenderer()
  {
    if(renderer != null)
      renderer.stop();
  }

  public boolean onTouchEvent(MotionEvent event)
  {
    // Both detectors see every event, but only the gesture detector's result decides whether the
    // view consumes it.
    scaleDetector.onTouchEvent(event);
    return gestureDetector.onTouchEvent(event);
  }

  public boolean onDown(MotionEvent event)
  {
    renderer.setPulse(new Vector2D(event.getX(), event.getY()));
    // Returning true consumes ACTION_DOWN, which GestureDetector needs in order to keep receiving
    // the rest of the gesture.
    return true;
  }

  public void onShowPress(MotionEvent event)
  {
  }

  public boolean onSingleTapUp(MotionEvent event)
  {
    renderer.clearMapTarget();
    renderer.handleRelease(new Vector2D(event.getX(), event.getY()));
    return true;
  }

  public boolean onSingleTapConfirmed(MotionEvent e)
  {
    return false;
  }

  public boolean onDoubleTap(MotionEvent e)
  {
    return false;
  }

  public boolean onDoubleTapEvent(MotionEvent e)
  {
    // This handles the second tap of a double tap. A move marks it as a drag. A release without
    // movement is sent on as a tap. A release after a drag only clears the flag and returns false.
    if(e.getAction() == MotionEvent.ACTION_MOVE)
      scrolling = true;
    else if(e.getAction() == MotionEvent.ACTION_UP)
    {
      // If the second tap was not dragged then treat it as a tap
      if(!scrolling)
      {
        renderer.clearMapTarget();
        renderer.handleTap(new Vector2D(e.getX(), e.getY()));
        return true;
      }
      else
        scrolling = false;
    }
    return false;
  }

  public void onLongPress(MotionEvent event)
  {
    renderer.clearMapTarget();
    renderer.handleLongPress(new Vector2D(event.getX(), event.getY()));
  }

  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
  {
    // GestureDetector reports distance as previous minus current position. Negating X gives the
    // finger's direction, and keeping Y flips screen-down into up-positive: a finger moving 10px
    // right and 5px up gives distances (-10, 5) and the vector (10, 5).
    return renderer.beginDrag(new Vector2D(-distanceX, distanceY));
  }

  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
  {
    return false;
  }

  @Override
  public boolean onScale(ScaleGestureDetector detector)
  {
    // The scale factor is relative to the previous scale event, and the focus point is in screen
    // pixels.
    return renderer.zoomAt(detector.getScaleFactor(), new Vector2D(detector.getFocusX(), detector.getFocusY()));
  }

  @Override
  public boolean onScaleBegin(ScaleGestureDetector detector)
  {
    // Returning true makes the detector go on to report onScale for this gesture.
    return true;
  }

  @Override
  public void onScaleEnd(ScaleGestureDetector detector)
  {
  }

  /**
   * Returns true only when the caller should exit. For example, the first handled press shows the
   * message and starts a 2000 ms timer, and a second handled press within that window returns
   * true. After the window the flag is false again, so the cycle restarts.
   */
  public boolean handleBackPress()
  {
    if(!renderer.handleBack())
    {
      // Not currently in a state where back is handled, so cancel exit.
      backPressed = false;
      if(backTimer != null)
      {
        // cancel(false) lets a reset that is already running finish, which is harmless because the
        // flag is already false.
        backTimer.cancel(false);
        backTimer = null;
      }
    }
    else if(backPressed) // Second press, so exit.
      return true;
    else
    {
      // Display press again to exit message.
      renderer.showMessage(renderer.assets.resources.getString(R.string.press_back_again_to_exit), 2.0f);

      backPressed = true;

      Runnable task = new Runnable()
      {
        public void run()
        {
          // The reset is posted to the view's message queue, so the executor thread never writes
          // backPressed directly.
          post(new Runnable()
          {
            public void run()
            {
              backPressed = false;
            }
          });
        }
      };

      backTimer = executor.schedule(task, 2000, TimeUnit.MILLISECONDS);
    }

    return false;
  }

  public void disposeRenderer()
  {
    renderer.dispose();
  }
}
