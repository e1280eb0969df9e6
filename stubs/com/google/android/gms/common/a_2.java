// Stand-in for com.google.android.gms.common.a_2 of Google Play services (obfuscated name as the game writes
// it), which can't be had here: why a connection failed. The client stand-in makes one only when the player
// has signed out (SIGN_IN_REQUIRED); its resolution is the sign-in screen. Any other failure carries its
// error code and has no resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class a_2
{
  public static final int SIGN_IN_REQUIRED = 4;

  private final int errorCode;
  private final Intent resolution;
  private final Runnable onResolution;

  public a_2(int errorCode)
  {
    this(errorCode, null, null);
  }

  /**
   * A failure that the given screen resolves; onResolution runs as the screen opens (the stand-in's
   * sign-in screen has only the one local player to choose, so it signs that player in even if the
   * screen's result is a cancel: the game then turns its sign-in off and does not connect).
   */
  public a_2(int errorCode, Intent resolution, Runnable onResolution)
  {
    this.errorCode = errorCode;
    this.resolution = resolution;
    this.onResolution = onResolution;
  }

  /** Whether a resolution activity could fix the failure. */
  public boolean a()
  {
    return resolution != null;
  }

  /**
   * Starts the resolution for the given request code; its result goes to the activity's
   * onActivityResult.
   */
  public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException
  {
    if(resolution == null)
      throw new IntentSender.SendIntentException("No resolution for error " + errorCode);

    // Starts a plain Intent for a result, whereas Play services holds a PendingIntent and starts
    // it with startIntentSenderForResult.
    activity.startActivityForResult(resolution, requestCode);
    if(onResolution != null)
      onResolution.run();
  }

  public int c()
  {
    return errorCode;
  }

  @Override
  public String toString()
  {
    return "ConnectionResult{errorCode=" + errorCode + "}";
  }
}
