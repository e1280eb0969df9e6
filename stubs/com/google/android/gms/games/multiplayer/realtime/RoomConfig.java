// Stand-in for com.google.android.gms.games.multiplayer.realtime.RoomConfig of Google Play Games, which can't
// be had here: what a room is created or joined with (the players to invite or the invitation to accept,
// auto-match criteria, and the member's listeners).
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

public class RoomConfig
{
  final RoomUpdateListener updateListener;
  final RoomStatusUpdateListener statusListener;
  final RealTimeMessageReceivedListener messageListener;
  final ArrayList<String> invitedPlayerIds;
  final Bundle autoMatchCriteria;
  final String invitationId;

  private RoomConfig(Builder builder)
  {
    updateListener = builder.updateListener;
    statusListener = builder.statusListener;
    messageListener = builder.messageListener;
    invitedPlayerIds = new ArrayList<>(builder.invitedPlayerIds);
    autoMatchCriteria = builder.autoMatchCriteria;
    invitationId = builder.invitationId;
  }

  public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask)
  {
    Bundle criteria = new Bundle();
    criteria.putInt("min_automatch_players", minAutoMatchPlayers);
    criteria.putInt("max_automatch_players", maxAutoMatchPlayers);
    criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
    return criteria;
  }

  public static Builder builder(RoomUpdateListener listener)
  {
    return new Builder(listener);
  }

  public static class Builder
  {
    private final RoomUpdateListener updateListener;
    private RoomStatusUpdateListener statusListener;
    private RealTimeMessageReceivedListener messageListener;
    private final ArrayList<String> invitedPlayerIds = new ArrayList<>();
    private Bundle autoMatchCriteria;
    private String invitationId;

    /**
     * A null listener is stored as is in this stub, unlike Play Games, whose builder rejects it by
     * throwing.
     */
    private Builder(RoomUpdateListener listener)
    {
      updateListener = listener;
    }

    /** A null list invites no one. */
    public Builder addPlayersToInvite(ArrayList<String> playerIds)
    {
      if(playerIds != null)
        invitedPlayerIds.addAll(playerIds);
      return this;
    }

    public Builder setAutoMatchCriteria(Bundle criteria)
    {
      autoMatchCriteria = criteria;
      return this;
    }

    public Builder setInvitationIdToAccept(String invitationId)
    {
      this.invitationId = invitationId;
      return this;
    }

    public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener)
    {
      messageListener = listener;
      return this;
    }

    public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener)
    {
      statusListener = listener;
      return this;
    }

    public RoomConfig build()
    {
      return new RoomConfig(this);
    }
  }
}
