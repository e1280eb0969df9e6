// Stand-in for the players API of Google Play Games (d_2.l; the game never names its type), which can't be
// had here. The games service stand-in has one local player, signed in whenever a client connects: its id
// and name are fixed, and its icon is the app's own icon when the app has one. Once the player signs out
// (d_2.b), a connection fails with SIGN_IN_REQUIRED until the player signs in again on the sign-in screen
// that the failure's resolution opens.
package com.google.android.gms.games;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.google.android.gms.common.api.e;

public class Players
{
  public static final String LOCAL_PLAYER_ID = "local_player";
  public static final String LOCAL_PLAYER_NAME = "Local Player";
  /** The action of the sign-in screen, the resolution of a connection that needs a sign-in. */
  public static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";

  private boolean signedIn = true;

  /** Whether the local player is signed in to the game (for the stand-ins' own use). */
  public synchronized boolean isSignedIn()
  {
    return signedIn;
  }

  /** Signs the local player in or out (for the stand-ins' own use). */
  public synchronized void setSignedIn(boolean signedIn)
  {
    this.signedIn = signedIn;
  }

  /** The signed-in player, or null while the client is not connected. */
  public h_2 a(e client)
  {
    if(!client.d())
      return null;

    Context context = client.getContext();
    int icon = context.getApplicationInfo().icon;
    Uri iconUri = null;
    Uri hiResIconUri = null;
    if(icon != 0)
    {
      Resources resources = context.getResources();
      String base = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + resources.getResourcePackageName(icon) + "/";
      // The same image under its two resource Uri forms, by id and by name.
      iconUri = Uri.parse(base + icon);
      hiResIconUri = Uri.parse(base + resources.getResourceTypeName(icon) + "/" + resources.getResourceEntryName(icon));
    }
    // The id, name and icons are always these fixed ones, unlike Play Games, which returns the
    // signed-in account's own player with its own id, name and avatar.
    return new h_2(LOCAL_PLAYER_ID, LOCAL_PLAYER_NAME, iconUri, hiResIconUri);
  }
}
