// Stand-in for the access scope of Google Play services, which can't be had here (the game hands the games
// and the Drive app folder scopes to the client builder and never names the type).
package com.google.android.gms.common.api;

public class Scope
{
  private final String name;

  public Scope(String name)
  {
    this.name = name;
  }

  @Override
  public String toString()
  {
    return name;
  }
}
