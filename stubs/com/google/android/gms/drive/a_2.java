// Stand-in for com.google.android.gms.drive.a_2 of Google Drive (obfuscated name as the game writes it),
// which can't be had here: the Drive entry point. d is the Drive API and c the app folder scope (both for the
// client builder); e is the Drive API object (see b).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;

public class a_2
{
  public static final com.google.android.gms.common.api.a_2 d = new com.google.android.gms.common.api.a_2("Drive.API");
  public static final Scope c = new Scope("https://www.googleapis.com/auth/drive.appdata");
  public static final b e = new b();
}
