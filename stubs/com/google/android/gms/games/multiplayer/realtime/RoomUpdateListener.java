// Stand-in for com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener of Google Play Games,
// which can't be had here: hears that its room was created, joined, left or connected.
package com.google.android.gms.games.multiplayer.realtime;

public interface RoomUpdateListener
{
  void onRoomCreated(int statusCode, Room room);

  void onJoinedRoom(int statusCode, Room room);

  void onLeftRoom(int statusCode, String roomId);

  void onRoomConnected(int statusCode, Room room);
}
