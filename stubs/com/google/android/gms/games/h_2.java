// Stand-in for com.google.android.gms.games.h_2 of Google Play Games (obfuscated name as the game writes it),
// which can't be had here: a player. b() is the player id, c() the display name, h() the icon Uri and g()
// the hi-res icon Uri (either may be null).
package com.google.android.gms.games;

import android.net.Uri;

public class h_2
{
  private final String playerId;
  private final String displayName;
  private final Uri iconUri;
  private final Uri hiResIconUri;

  public h_2(String playerId, String displayName, Uri iconUri, Uri hiResIconUri)
  {
    this.playerId = playerId;
    this.displayName = displayName;
    this.iconUri = iconUri;
    this.hiResIconUri = hiResIconUri;
  }

  public String b()
  {
    return playerId;
  }

  public String c()
  {
    return displayName;
  }

  public Uri h()
  {
    return iconUri;
  }

  public Uri g()
  {
    return hiResIconUri;
  }
}
