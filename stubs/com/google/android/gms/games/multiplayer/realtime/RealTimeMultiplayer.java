// Stand-in for the real-time multiplayer API of Google Play Games, which can't be had here. The game reaches
// the one instance under two names: Games.RealTimeMultiplayer (create, join, leave, getWaitingRoomIntent,
// sendReliableMessage) and d_2.k (a(client, invitationId) declines, a(client, min, max, automatch) gives the
// intent of the select-opponents screen).
//
// Rooms live in this process. Creating a room invites the players asked for: each invitation goes to every
// registered invitation listener (see Invitations), and joining with it makes a second member of the room,
// with its own listeners, in this same process. Once every member has joined the room is active and each
// member hears that it and its peers are connected. Reliable messages go from one member's session to
// another's: the receiver gets the bytes with the sender's participant id, and the sender gets its token
// confirmed. Every callback arrives on the main looper, after the call that caused it has returned. Nobody is
// found by auto-matching: a room that asks for it stays waiting. The waiting room and the select-opponents
// screen are the caller's to answer (requests 152 and 143).
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.e;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.d_2;
import com.google.android.gms.games.h_2;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.Invitation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RealTimeMultiplayer
{
  public interface ReliableMessageSentCallback
  {
    void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
  }

  // Any status other than GamesStatusCodes.STATUS_OK is a failure to the game.
  private static final int STATUS_FAILED = 1;

  static final class Member
  {
    final String participantId;
    final String playerId;
    RoomUpdateListener updateListener;
    RoomStatusUpdateListener statusListener;
    RealTimeMessageReceivedListener messageListener;
    boolean joined, declined, left;

    Member(String participantId, String playerId)
    {
      this.participantId = participantId;
      this.playerId = playerId;
    }

    void listenTo(RoomConfig config)
    {
      updateListener = config.updateListener;
      statusListener = config.statusListener;
      messageListener = config.messageListener;
      joined = true;
    }
  }

  static final class RoomState
  {
    final String roomId;
    final String creatorId;
    final h_2 localPlayer;
    final boolean autoMatching;
    final LinkedHashMap<String, Member> members = new LinkedHashMap<>();
    /**
     * Stays at its default 0 until every member has joined and then becomes
     * Room.ROOM_STATUS_ACTIVE, so the auto-matching and connecting statuses that a Play Games room
     * passes through are never set here.
     */
    int status;

    RoomState(String roomId, String creatorId, h_2 localPlayer, boolean autoMatching)
    {
      this.roomId = roomId;
      this.creatorId = creatorId;
      this.localPlayer = localPlayer;
      this.autoMatching = autoMatching;
    }
  }

  private static final class PendingInvitation
  {
    final Invitation invitation;
    final RoomState room;
    final Member invitee;

    PendingInvitation(Invitation invitation, RoomState room, Member invitee)
    {
      this.invitation = invitation;
      this.room = room;
      this.invitee = invitee;
    }
  }

  private final Map<String, RoomState> rooms = new HashMap<>();
  private final Map<String, PendingInvitation> invitations = new LinkedHashMap<>();
  private int roomCount;
  private int invitationCount;
  private int tokenCount;

  public void create(e client, RoomConfig config)
  {
    h_2 localPlayer = d_2.l.a(client);
    if(localPlayer == null)
    {
      // Not signed in
      final RoomUpdateListener listener = config.updateListener;
      PendingResult.post(new Runnable()
      {
        @Override
        public void run()
        {
          listener.onRoomCreated(STATUS_FAILED, null);
        }
      });
      return;
    }

    final RoomState room;
    final Member creator;
    List<Invitation> sent = new ArrayList<>();
    synchronized(this)
    {
      room = new RoomState("room_" + (++roomCount), "participant_1", localPlayer, config.autoMatchCriteria != null);
      creator = new Member(room.creatorId, Players.LOCAL_PLAYER_ID);
      creator.listenTo(config);
      room.members.put(creator.participantId, creator);
      for(String playerId : config.invitedPlayerIds)
      {
        Member invitee = new Member("participant_" + (room.members.size() + 1), playerId);
        room.members.put(invitee.participantId, invitee);
        Invitation invitation = new Invitation("invitation_" + (++invitationCount), new Participant(localPlayer));
        invitations.put(invitation.c(), new PendingInvitation(invitation, room, invitee));
        sent.add(invitation);
      }
      rooms.put(room.roomId, room);
    }

    PendingResult.post(new Runnable()
    {
      @Override
      public void run()
      {
        creator.updateListener.onRoomCreated(GamesStatusCodes.STATUS_OK, new Room(room, creator));
      }
    });
    for(Invitation invitation : sent)
      d_2.i.received(invitation);
    activateIfComplete(room);
  }

  public void join(e client, RoomConfig config)
  {
    final PendingInvitation pending;
    synchronized(this)
    {
      pending = d_2.l.a(client) == null ? null : invitations.remove(config.invitationId);
    }
    if(pending == null)
    {
      // Not signed in, or no such invitation
      final RoomUpdateListener listener = config.updateListener;
      PendingResult.post(new Runnable()
      {
        @Override
        public void run()
        {
          listener.onJoinedRoom(STATUS_FAILED, null);
        }
      });
      return;
    }

    final RoomState room = pending.room;
    final Member member = pending.invitee;
    final ArrayList<String> alreadyJoined = new ArrayList<>();
    List<Member> others;
    synchronized(room)
    {
      member.listenTo(config);
      others = joinedMembersBut(room, member);
    }
    PendingResult.post(new Runnable()
    {
      @Override
      public void run()
      {
        member.updateListener.onJoinedRoom(GamesStatusCodes.STATUS_OK, new Room(room, member));
      }
    });
    for(Member other : others)
    {
      alreadyJoined.add(other.participantId);
      postStatus(other, room, PEER_JOINED, Collections.singletonList(member.participantId));
    }
    if(!alreadyJoined.isEmpty())
      postStatus(member, room, PEER_JOINED, alreadyJoined);
    activateIfComplete(room);
  }

  public void leave(e client, final RoomUpdateListener listener, final String roomId)
  {
    RoomState room;
    Member leaving = null;
    List<Member> others = Collections.emptyList();
    List<String> withdrawn = new ArrayList<>();
    synchronized(this)
    {
      room = rooms.get(roomId);
      if(room != null)
      {
        synchronized(room)
        {
          for(Member member : room.members.values())
            if(member.updateListener == listener && member.joined)
              leaving = member;
          if(leaving != null)
          {
            leaving.joined = false;
            leaving.left = true;
            others = joinedMembersBut(room, leaving);
            if(others.isEmpty())
              rooms.remove(roomId);
          }
        }
        // Invitations to a room its creator left, or that is gone, are withdrawn.
        if(leaving != null && (leaving.participantId.equals(room.creatorId) || others.isEmpty()))
        {
          for(PendingInvitation pending : new ArrayList<>(invitations.values()))
          {
            if(pending.room == room)
            {
              invitations.remove(pending.invitation.c());
              withdrawn.add(pending.invitation.c());
            }
          }
        }
      }
    }

    PendingResult.post(new Runnable()
    {
      @Override
      public void run()
      {
        listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId);
      }
    });
    if(leaving != null)
    {
      for(Member other : others)
      {
        postStatus(other, room, PEER_LEFT, Collections.singletonList(leaving.participantId));
        postStatus(other, room, PEERS_DISCONNECTED, Collections.singletonList(leaving.participantId));
      }
    }
    for(String invitationId : withdrawn)
      d_2.i.removed(invitationId);
  }

  public Intent getWaitingRoomIntent(e client, Room room, int minParticipantsToStart)
  {
    return new Intent("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM").putExtra("room_id", room.getRoomId())
      .putExtra("min_participants_to_start", minParticipantsToStart);
  }

  /**
   * Returns the message's token, or -1 if it can't be sent: no such room, or the sender (known by
   * its callback, which is its room listener) or the recipient is not a joined member.
   */
  public int sendReliableMessage(e client, final ReliableMessageSentCallback callback, byte[] messageData,
    String roomId, final String recipientParticipantId)
  {
    final Member sender, recipient;
    final int token;
    synchronized(this)
    {
      RoomState room = rooms.get(roomId);
      if(room == null)
        return -1;
      synchronized(room)
      {
        Member found = null;
        // The client is ignored here, and the sender is the last joined member whose room or
        // message listener is the callback; in Play Games the sender is the client's own
        // participant.
        for(Member member : room.members.values())
          if(member.joined && (member.updateListener == callback || member.messageListener == callback))
            found = member;
        sender = found;
        recipient = room.members.get(recipientParticipantId);
        if(sender == null || recipient == null || !recipient.joined || recipient.messageListener == null)
          return -1;
      }
      token = ++tokenCount;
    }

    // No length check is made here, while Play Games refuses a reliable message longer than its
    // 1400-byte limit.
    final RealTimeMessage message = new RealTimeMessage(sender.participantId, messageData.clone());
    PendingResult.post(new Runnable()
    {
      @Override
      public void run()
      {
        recipient.messageListener.onRealTimeMessageReceived(message);
        callback.onRealTimeMessageSent(GamesStatusCodes.STATUS_OK, token, recipientParticipantId);
      }
    });
    return token;
  }

  /** Declines an invitation: the room's joined members hear that the invited player declined. */
  public void a(e client, String invitationId)
  {
    PendingInvitation pending;
    synchronized(this)
    {
      pending = invitations.remove(invitationId);
    }
    if(pending == null)
      return;

    List<Member> members;
    synchronized(pending.room)
    {
      pending.invitee.declined = true;
      members = joinedMembersBut(pending.room, pending.invitee);
    }
    for(Member member : members)
      postStatus(member, pending.room, PEER_DECLINED, Collections.singletonList(pending.invitee.participantId));
  }

  /** The intent of the select-opponents screen; its result carries "players" and the auto-match extras. */
  public Intent a(e client, int minPlayers, int maxPlayers, boolean allowAutomatch)
  {
    return new Intent("com.google.android.gms.games.SELECT_OPPONENTS").putExtra("min_players", minPlayers)
      .putExtra("max_players", maxPlayers).putExtra("allow_automatch", allowAutomatch);
  }

  private static List<Member> joinedMembersBut(RoomState room, Member excluded)
  {
    List<Member> joined = new ArrayList<>();
    for(Member member : room.members.values())
      if(member != excluded && member.joined)
        joined.add(member);
    return joined;
  }

  /** A room whose members have all joined, and that waits for no auto-match, becomes active. */
  private void activateIfComplete(RoomState room)
  {
    List<Member> members;
    synchronized(room)
    {
      if(room.status == Room.ROOM_STATUS_ACTIVE || room.autoMatching)
        return;
      for(Member member : room.members.values())
        if(!member.joined)
          return;
      room.status = Room.ROOM_STATUS_ACTIVE;
      members = new ArrayList<>(room.members.values());
    }

    for(Member member : members)
    {
      List<String> peers = new ArrayList<>();
      for(Member other : members)
        if(other != member)
          peers.add(other.participantId);
      postStatus(member, room, CONNECTED_TO_ROOM, null);
      if(!peers.isEmpty())
        postStatus(member, room, PEERS_CONNECTED, peers);
      for(String peer : peers)
        postStatus(member, room, P2P_CONNECTED, Collections.singletonList(peer));
      final Member connected = member;
      final Room view = new Room(room, member);
      PendingResult.post(new Runnable()
      {
        @Override
        public void run()
        {
          connected.updateListener.onRoomConnected(GamesStatusCodes.STATUS_OK, view);
        }
      });
    }
  }

  private static final int PEER_JOINED = 0, PEER_LEFT = 1, PEER_DECLINED = 2, PEERS_CONNECTED = 3,
    PEERS_DISCONNECTED = 4, P2P_CONNECTED = 5, CONNECTED_TO_ROOM = 6;

  private static void postStatus(final Member member, RoomState room, final int event, final List<String> ids)
  {
    final RoomStatusUpdateListener listener = member.statusListener;
    if(listener == null)
      return;
    final Room view = new Room(room, member);
    PendingResult.post(new Runnable()
    {
      @Override
      public void run()
      {
        switch(event)
        {
          case PEER_JOINED:
            listener.onPeerJoined(view, ids);
            break;
          case PEER_LEFT:
            listener.onPeerLeft(view, ids);
            break;
          case PEER_DECLINED:
            listener.onPeerDeclined(view, ids);
            break;
          case PEERS_CONNECTED:
            listener.onPeersConnected(view, ids);
            break;
          case PEERS_DISCONNECTED:
            listener.onPeersDisconnected(view, ids);
            break;
          case P2P_CONNECTED:
            listener.onP2PConnected(ids.get(0));
            break;
          case CONNECTED_TO_ROOM:
            listener.onConnectedToRoom(view);
            break;
        }
      }
    });
  }
}
