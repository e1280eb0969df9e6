// Stand-in for com.google.android.gms.common.a_2 of Google Play services (obfuscated name as the game writes
// it), which can't be had here: why a connection failed. The client stand-in always connects, so it makes
// none of these; a failure carries its error code and has no resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class a_2
{
  private final int errorCode;

  public a_2(int errorCode)
  {
    this.errorCode = errorCode;
  }

  /** Whether a resolution activity could fix the failure: never here. */
  public boolean a()
  {
    return false;
  }

  /** Starts the resolution for the given request code; with no resolution there is nothing to start. */
  public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException
  {
    throw new IntentSender.SendIntentException("No resolution for error " + errorCode);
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
