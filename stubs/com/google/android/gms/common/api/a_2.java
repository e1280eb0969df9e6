// Stand-in for com.google.android.gms.common.api.a_2 of Google Play services (obfuscated name as the game
// writes it), which can't be had here: an API handed to the client builder (the games and the Drive API).
package com.google.android.gms.common.api;

public class a_2
{
  private final String name;

  public a_2(String name)
  {
    this.name = name;
  }

  @Override
  public String toString()
  {
    return name;
  }
}
