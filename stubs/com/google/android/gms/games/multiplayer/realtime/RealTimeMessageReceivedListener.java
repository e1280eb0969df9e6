// Stand-in for com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener of Google
// Play Games, which can't be had here: receives the messages sent to a room member.
package com.google.android.gms.games.multiplayer.realtime;

public interface RealTimeMessageReceivedListener
{
  void onRealTimeMessageReceived(RealTimeMessage message);
}
