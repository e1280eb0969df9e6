// Stand-in for com.google.android.gms.common.c of Google Play services (obfuscated name as the game writes
// it), which can't be had here: the availability checker that shows an error dialog for a failed connection.
// There is no Play services app here to install or update, so the dialog says only what went wrong.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;

public class c
{
  private static final c instance = new c();

  public static c a()
  {
    return instance;
  }

  public boolean a(Activity activity, int errorCode, int requestCode)
  {
    new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode)
      .setPositiveButton(android.R.string.ok, null).show();
    // Always true, whereas Play services returns false when the error code has no dialog to show.
    return true;
  }
}
