// Stand-in for com.google.android.gms.games.multiplayer.realtime.Room of Google Play Games, which can't be
// had here: a real-time room as one member sees it. Every member of a room is in this one process and all
// play as the one local player, so each member gets its own view: in it the member itself is the local
// player, and any other member who really is the local player (the room's creator, seen from an invited
// member) shows under the viewing member's own invited player id. The ids a member sees are thus distinct,
// and the member finds itself by the local player id as it would on its own device. Status and members are
// read live from the room.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.Players;
import com.google.android.gms.games.h_2;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public class Room
{
  public static final int ROOM_STATUS_ACTIVE = 3;

  private final RealTimeMultiplayer.RoomState state;
  private final RealTimeMultiplayer.Member viewer;

  Room(RealTimeMultiplayer.RoomState state, RealTimeMultiplayer.Member viewer)
  {
    this.state = state;
    this.viewer = viewer;
  }

  public String getRoomId()
  {
    return state.roomId;
  }

  public String getCreatorId()
  {
    return state.creatorId;
  }

  public int getStatus()
  {
    synchronized(state)
    {
      return state.status;
    }
  }

  public ArrayList<String> getParticipantIds()
  {
    synchronized(state)
    {
      return new ArrayList<>(state.members.keySet());
    }
  }

  /** The member with this participant id, as this view's member sees it; null if there is none. */
  public Participant getParticipant(String participantId)
  {
    RealTimeMultiplayer.Member member;
    synchronized(state)
    {
      member = state.members.get(participantId);
    }
    if(member == null)
      return null;
    if(member == viewer)
      return new Participant(state.localPlayer);

    String playerId = member.playerId.equals(Players.LOCAL_PLAYER_ID) ? viewer.playerId : member.playerId;
    // Other members get no icon and their player id as display name, unlike Play Games, where each
    // participant shows its player's own name and avatar.
    return new Participant(new h_2(playerId, playerId, null, null));
  }
}
