// Stand-in for android.support.v4.view.GestureDetectorCompat from the Android support library, which is served
// only as an AAR that Maven puts on no class path. A thin class over the platform GestureDetector, which also
// takes double taps when the listener implements GestureDetector.OnDoubleTapListener.
package android.support.v4.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Unlike the support class, this stub has no setOnDoubleTapListener, setIsLongpressEnabled or
 * isLongpressEnabled.
 */
public class GestureDetectorCompat
{
  private final GestureDetector detector;

  public GestureDetectorCompat(Context context, GestureDetector.OnGestureListener listener)
  {
    detector = new GestureDetector(context, listener);
  }

  public boolean onTouchEvent(MotionEvent event)
  {
    return detector.onTouchEvent(event);
  }
}
