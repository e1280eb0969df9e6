// Stand-in for com.google.android.gms.common.api.i of Google Play services (obfuscated name as the game
// writes it), which can't be had here: the callback that receives the result of an asynchronous call.
package com.google.android.gms.common.api;

public interface i<R>
{
  void a(R result);
}
