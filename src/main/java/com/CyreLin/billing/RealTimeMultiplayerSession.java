/*
 * Manages one real-time multiplayer room of the Google Play Games API: a constructor creates or
 * joins the room, and this object receives every room, status and message callback. The game
 * thread calls awaitReady, which busy-waits until the waiting room has returned OK, the room is
 * active and every participant is connected, and then starts a ping thread. Each Participant
 * splits outgoing DataObjects into chunks under per-peer sequence ids, reassembles incoming
 * chunks, restores send order and queues messages for awaitMessage. Sends are tracked by token so
 * that failure callbacks can resend them, and leaving ends the match through onLeftRoom.
 */
package com.CyreLin.billing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.CyreLin.util.Clock;
import com.CyreLin.util.DataObject;
import com.CyreLin.util.SynchronizedHashtable;
import com.CyreLin.util.SynchronizedLinkedList;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The same instance is registered as room-update, room-status, message-received and reliable-send
 * listener, so all API callbacks land here and share these fields with the game thread and the
 * ping thread.
 */
public class RealTimeMultiplayerSession implements RealTimeMessageReceivedListener,
        RealTimeMultiplayer.ReliableMessageSentCallback, RoomStatusUpdateListener, RoomUpdateListener {
    private static final String TAG = "RealTimeMultiPlayerGame";

    /**
     * Request code used to start the waiting room; handleActivityResult reacts only to this value,
     * so the host activity must forward results that carry it.
     */
    private static final int RC_WAITING_ROOM = 152;
    /**
     * Returned by handleActivityResult after the waiting room ends with RESULT_OK; the negative
     * value below is returned after any other result.
     */
    private static final int STATUS_ROOM_INITIALIZED = 60;
    private static final int STATUS_ROOM_CANCELLED = -60;

    /**
     * The timeouts are in milliseconds and are compared against differences of
     * Clock.currentMillis. The three setup waits each allow 120000 ms, so awaitReady can block for
     * up to 360000 ms, or six minutes, across its phases.
     */
    private static final long MAX_INITIALIZE_WAIT = 120000;
    private static final long MAX_CONNECT_WAIT = 120000;
    /**
     * A ping round goes to every room participant once more than 5000 ms have passed since the
     * previous round.
     */
    private static final long PING_INTERVAL = 5000;
    /**
     * Round trips of 1500 ms or more are dropped rather than averaged.
     */
    private static final long MAX_PING = 1500;
    /**
     * A ping that gets no reply within 20000 ms is abandoned so that a later round can send a new
     * one.
     */
    private static final long MAX_PING_BACK_WAIT = 20000;
    /**
     * How long sendReliable keeps retrying one rejected chunk, counted from its first rejection,
     * before it moves on to the next chunk; resends after a failure callback use
     * RESEND_TRIES_PERIOD instead.
     */
    private static final long SEND_TRIES_PERIOD = 5000;
    private static final long RESEND_TRIES_PERIOD = 10000;
    /**
     * awaitMessage gives up after this long without receiving the requested message.
     */
    private static final long RECEIVE_TIMEOUT = 120000;
    
    /**
     * Payload bytes per chunk. Each chunk also carries a 12-byte header of three ints (message id,
     * chunk count, chunk number), so a whole chunk is at most 1400 bytes.
     */
    private static final int MAX_CHUNK_DATA_SIZE = 1388;
    /**
     * Receivers reject chunk counts above this, which limits one message to 1024 × 1388 =
     * 1,421,312 serialized bytes.
     */
    private static final int MAX_MESSAGE_CHUNKS = 1024;
    /**
     * Compared with PendingMessage.attemptCount, which starts at 0 and grows by one per resend, so
     * a chunk is sent at most four times (the original plus three resends) before a failure
     * callback makes the session leave the room.
     */
    private static final int MAX_SEND_ATTEMPTS = 3;
    /**
     * Only the latest ten accepted round-trip times per participant feed averagePingMs.
     */
    private static final int ACTIVE_PING_COUNT = 10;

    /**
     * Receives membership changes. onRoomEvent is used for the local player's own events and
     * onParticipantEvent for remote participants; both are called directly on whichever thread
     * raised the event.
     */
    public interface RoomListener {
        public void onParticipantEvent(Participant participant, ParticipantEvent event);
        public void onRoomEvent(ParticipantEvent event);

        /**
         * JOINED and LEFT follow markJoined and markLeft (drop also sends LEFT), and UPDATED
         * follows a finished icon load.
         */
        enum ParticipantEvent {
            JOINED, LEFT, DISCONNECTED, UPDATED;
        }
    }

    private GameManager host;
    /**
     * Registered listeners; addIfAbsent keeps each listener in the list at most once.
     */
    private SynchronizedLinkedList<RoomListener> listeners;
    /**
     * Latest Room snapshot from the API callbacks. It is volatile because the ping thread, the
     * send loops and the wait loops read it; null means no room yet or a room already left, and
     * that value stops those loops.
     */
    private volatile Room room;
    /**
     * True when the local participant created the room; setupParticipants sets it by comparing
     * selfId with the room creator id.
     */
    private boolean isHost;
    /**
     * All known participants, the local one included, keyed by room participant id;
     * setupParticipants fills it and onPeerJoined adds late auto-matched peers.
     */
    private final SynchronizedHashtable<String, Participant> participants;
    /**
     * Local participant id. The Participant constructor assigns it when a member's player id
     * equals host.getPlayerId(), and setupParticipants and getSelf depend on it being set.
     */
    private String selfId;
    /**
     * Set by activateGame once the waiting room reports success, and cleared by leaveRoom and
     * onLeftRoom; sendToAll, Participant.isActive and every wait loop check it.
     */
    private volatile boolean roomActive;
    /**
     * Set when the waiting room ends without success, so that awaitReady's wait loops stop before
     * their timeouts.
     */
    private volatile boolean cancelled;
    /**
     * Body of the ping thread that waitForPlayersConnected starts. It spins with Thread.yield
     * instead of sleeping and ends once room becomes null or roomActive is cleared.
     */
    private final Runnable pingTask = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "Ping thread started");

            long lastPingSent = Clock.currentMillis();
            Room current;

            // Copying room into a local once per pass keeps the participant ids from a single
            // snapshot, even if a callback replaces the field in the meantime.
            while(((current = room) != null) && roomActive) {
                long currentTime = Clock.currentMillis();

                // Example: if the last round went out at 10000, the next one goes out on the first
                // pass after 15000.
                if(currentTime - lastPingSent > PING_INTERVAL) {
                    for(String participantId : current.getParticipantIds()) {
                        Participant participant = getParticipant(participantId);
                        // Participant.sendPing itself skips the local participant, dropped
                        // participants and participants whose previous ping is still unanswered.
                        participant.sendPing(currentTime);
                    }

                    lastPingSent = currentTime;
                }

                // Yield to other threads
                Thread.yield();
            }

            Log.i(TAG, "Ping thread stopped");
        }
    };
    /**
     * Created at most once, on the first successful waitForPlayersConnected.
     */
    private Thread pingThread;
    /**
     * Passed to the waiting room intent as its player count; it stays Integer.MAX_VALUE unless the
     * invite-intent constructor sets it.
     */
    private int maxPlayers;

    /**
     * Reliable chunks waiting for their send callback, keyed by the token that sendReliableMessage
     * returned. onRealTimeMessageSent removes each entry and, after a resend, adds it back under
     * the new token.
     */
    private SynchronizedHashtable<Integer, PendingMessage> pendingMessages;

    /**
     * Shared initialisation for the other constructors, which then start an asynchronous create or
     * join whose result arrives in onRoomCreated or onJoinedRoom.
     */
    private RealTimeMultiplayerSession(GameManager host) {
        this.host = host;
        listeners = new SynchronizedLinkedList<RoomListener>();
        room = null;
        isHost = false;
        participants = new SynchronizedHashtable<String, Participant>();
        roomActive = false;
        cancelled = false;
        pendingMessages = new SynchronizedHashtable<Integer, PendingMessage>();
        maxPlayers = Integer.MAX_VALUE;
        pingThread = null;
        cancelled = false;
        selfId = null;
    }

    /**
     * Builds a room from the player-selection intent. Invitees come from the "players" extra, and
     * auto-match is requested only when the minimum count is positive: min 1 and max 3 asks for
     * one to three auto-matched players, while a missing or 0 minimum adds no criteria.
     */
    RealTimeMultiplayerSession(GameManager host, Intent inviteIntent, int maxPlayers) {
        this(host);
        this.maxPlayers = maxPlayers;

        ArrayList<String> invitees = inviteIntent.getStringArrayListExtra("players");
        int minAutoMatchPlayers = inviteIntent.getIntExtra("min_automatch_players", 0);
        int maxAutoMatchPlayers = inviteIntent.getIntExtra("max_automatch_players", 0);
        Bundle autoMatchCriteria = null;

        // Create auto-match criteria
        if(minAutoMatchPlayers > 0)
            autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, 0);

        // Build room
        RoomConfig.Builder roomBuilder = newRoomConfigBuilder();
        roomBuilder.addPlayersToInvite(invitees);

        if(autoMatchCriteria != null)
            roomBuilder.setAutoMatchCriteria(autoMatchCriteria);

        // Create room
        Log.i(TAG, "Creating room");
        // Creation is asynchronous; onRoomCreated stores the room and opens the waiting room.
        Games.RealTimeMultiplayer.create(host.getGoogleApiClient(), roomBuilder.build());

        // Don't sleep
        host.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Accepts a received invitation. onJoinedRoom continues the setup, and maxPlayers keeps its
     * default of Integer.MAX_VALUE.
     */
    RealTimeMultiplayerSession(GameManager host, Invitation inviteObject) {
        this(host);

        // Build room
        RoomConfig.Builder roomBuilder = newRoomConfigBuilder();
        roomBuilder.setInvitationIdToAccept(inviteObject.getInvitationId());

        // Accept invitation
        Games.RealTimeMultiplayer.join(host.getGoogleApiClient(), roomBuilder.build());
    }

    /**
     * Invites a fixed set of players. The local player's id is filtered out so the player is not
     * invited to their own room, and no auto-match criteria are set.
     */
    RealTimeMultiplayerSession(GameManager host, Collection<String> players) {
        this(host);
        ArrayList<String> invitees = new ArrayList<String>();

        for(String player : players)
            if(!player.equals(host.getPlayerId()))
                invitees.add(player);

        // Build room
        RoomConfig.Builder roomBuilder = newRoomConfigBuilder();
        roomBuilder.addPlayersToInvite(invitees);

        // Create room
        Games.RealTimeMultiplayer.create(host.getGoogleApiClient(), roomBuilder.build());

        // Don't sleep
        host.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Registers this session as the room-update listener passed to builder, as the message
     * listener and as the status listener, so every callback for the room reaches this instance.
     */
    private RoomConfig.Builder newRoomConfigBuilder() {
        RoomConfig.Builder builder = RoomConfig.builder(this);
        builder.setMessageReceivedListener(this);
        builder.setRoomStatusUpdateListener(this);

        return builder;
    }

    public boolean isHost() {
        return isHost;
    }

    /**
     * With xmit set, RTMP_EXIT goes out first, while roomActive is still true, because sendToAll
     * refuses to send once it is false. Clearing roomActive at the end also stops the ping thread
     * and any waits.
     */
    public void leaveRoom(boolean xmit) {
        if (xmit) {
            sendToAll(new DataObject("RTMP_EXIT"));
            notifyRoomEvent(RoomListener.ParticipantEvent.LEFT);
        }

        if (room != null) {
            Log.i(TAG, "Leaving multiplayer room");

            // The API leave is asynchronous; its completion reaches onLeftRoom, which clears room
            // and notifies the host.
            if (host.getGoogleApiClient() != null)
                Games.RealTimeMultiplayer.leave(host.getGoogleApiClient(), this, room.getRoomId());
        }

        roomActive = false;
    }

    /**
     * Called back by the game activity in response to intents that the room
     *  initiated.
     *
     * @param requestCode The request code originally supplied to startActivityForResult
     * @param responseCode The response code returned
     * @param intent The Intent object
     * @return 60 if the game was started, -60 if the waiting room was left, 0 otherwise
     */
    int handleActivityResult(int requestCode, int responseCode, Intent intent) {
        int rc = 0;

        switch(requestCode) {
            case RC_WAITING_ROOM:
                if (responseCode == Activity.RESULT_OK) {
                    // Start the game!
                    Log.i(TAG, "Exited waiting room");
                    activateGame();
                    host.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    rc = STATUS_ROOM_INITIALIZED;
                    break;
                }

                // Every result other than RESULT_OK, whether a cancel, a leave or an unknown
                // failure, ends up leaving the room.
                if (responseCode == Activity.RESULT_CANCELED)
                    Log.i(TAG, "Waiting room cancelled");
                else if (responseCode == GamesActivityResultCodes.RESULT_LEFT_ROOM)
                    Log.i(TAG, "User left waiting room");
                else
                    Log.e(TAG, "Unknown waiting room failure");

                // Leave the room
                leaveRoom(false);
                // Setting cancelled lets a thread blocked in awaitReady return false right away
                // instead of waiting out MAX_INITIALIZE_WAIT.
                cancelled = true;
                host.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                rc = STATUS_ROOM_CANCELLED;
                break;
            default:
                break;
        }

        return rc;
    }

    public Participant getParticipant(String participantId) {
        return participants.get(participantId);
    }

    /**
     * Searches linearly by Play Games player id instead of by room participant id, and returns
     * null when no participant matches.
     */
    public Participant findParticipantById(String gamesPlayerId) {
        for (Participant p : participants.values())
            if (p.gamesPlayerId.equals(gamesPlayerId))
                return p;

        return null;
    }

    /**
     * Returns null until setupParticipants has created the participant whose id was recorded in
     * selfId.
     */
    public Participant getSelf() {
        return getParticipant(selfId);
    }

    /**
     * Returns a new list built from the table's values, so callers can iterate it while callbacks
     * add participants.
     */
    public LinkedList<Participant> getParticipants() {
        return new LinkedList<Participant>(participants.values());
    }

    public void addListener(RoomListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(RoomListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run synchronously on the calling thread, which may be an API callback thread, the
     * ping thread or the game thread.
     */
    private void notifyParticipantEvent(Participant participant, RoomListener.ParticipantEvent event) {
        for(RoomListener listener : listeners)
            listener.onParticipantEvent(participant, event);
    }

    private void notifyRoomEvent(RoomListener.ParticipantEvent event) {
        for(RoomListener listener : listeners)
            listener.onRoomEvent(event);
    }

    /**
     * Requires room to be set first: each Participant constructor reads its details from room and
     * may record selfId, which the host check and getSelf below then use.
     */
    private void setupParticipants() {
        // Setup initial participants
        for (String pid : room.getParticipantIds()) {
            Log.i(TAG, "Adding participant : " + pid);
            Participant p = new Participant(pid);
            participants.put(pid, p);
        }

        isHost = selfId.equals(room.getCreatorId());

        // Mark self as joined
        getSelf().markJoined();
    }

    /**
     * On success it stores the room, builds the participants and opens the waiting room, whose
     * result returns through handleActivityResult with RC_WAITING_ROOM. On failure only the
     * keep-screen-on flag is cleared.
     */
    @Override
    public void onRoomCreated(int statusCode, Room room) {
        if(statusCode != GamesStatusCodes.STATUS_OK) {
            Log.e(TAG, "Failed to create room : " + Integer.toString(statusCode));
            host.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            Log.i(TAG, "Created room");
            // Must come before setupParticipants, whose Participant constructors look members up
            // in room.
            this.room = room;

            setupParticipants();

            host.getActivity().startActivityForResult(Games.RealTimeMultiplayer.getWaitingRoomIntent(
                    host.getGoogleApiClient(), this.room, maxPlayers),
                    RC_WAITING_ROOM);
        }
    }

    /**
     * Works like onRoomCreated for an accepted invitation, except that a failure also calls
     * leaveRoom.
     */
    @Override
    public void onJoinedRoom(int statusCode, Room room) {
        if (statusCode != GamesStatusCodes.STATUS_OK) {
            Log.e(TAG, "Failed to join room : " + Integer.toString(statusCode));
            host.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            leaveRoom(false);
        }
        else {
            Log.i(TAG, "Joined room");

            this.room = room;

            setupParticipants();

            host.getActivity().startActivityForResult(Games.RealTimeMultiplayer.getWaitingRoomIntent(
                    host.getGoogleApiClient(), this.room, maxPlayers),
                    RC_WAITING_ROOM);
        }
    }

    /**
     * Last callback of a leave. It marks self as left and clears room and roomActive so that every
     * loop reading them stops. It then tells the host the match ended and marks every participant
     * disconnected, so isActive is false for all of them.
     */
    @Override
    public void onLeftRoom(int statusCode, String roomId) {
        getSelf().markLeft();
        room = null;
        roomActive = false;

        Log.i(TAG, "Left room");

        host.onMatchEnded(this);

        synchronized (participants) {
            for (Participant participant : participants.values())
                participant.markDisconnected();
        }
    }

    /**
     * Only refreshes the room snapshot; the game becomes active through the waiting-room result,
     * not here.
     */
    @Override
    public void onRoomConnected(int statusCode, Room room) {
        if(statusCode != GamesStatusCodes.STATUS_OK) {
            Log.e(TAG, "Failed to connect room : " + Integer.toString(statusCode));
            host.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            this.room = room;

            Log.i(TAG, "Room connected");
        }
    }

    /**
     * This callback and the status callbacks after it each replace room with the newest snapshot,
     * which waitForRoomActive polls for ROOM_STATUS_ACTIVE.
     */
    @Override
    public void onRoomConnecting(Room room) {
        this.room = room;

        Log.i(TAG, "Room connecting");
    }

    @Override
    public void onRoomAutoMatching(Room room) {
        this.room = room;

        Log.d(TAG, "Room auto matching");
    }

    @Override
    public void onPeerInvitedToRoom(Room room, List<String> invitees) {
        this.room = room;

        Log.i(TAG, "Peers invited");
    }

    @Override
    public void onPeerDeclined(Room room, List<String> peers) {
        this.room = room;

        Log.i(TAG, "Peers declined");
    }

    /**
     * Each joined peer is marked joined, which fires a JOINED participant event for it.
     */
    @Override
    public void onPeerJoined(Room room, List<String> peers) {
        this.room = room;

        Log.d(TAG, "Peers joined");

        for(String peerId : peers) {
            Log.i(TAG, "Peer joined : " + getDisplayName(peerId));
            Participant p = getParticipant(peerId);
            if(p == null) // Found by auto-match after the participants were set up
                participants.put(peerId, p = new Participant(peerId));
            p.markJoined();
        }
    }

    /**
     * Marks each peer as left and fires LEFT for it; the participant stays in the table.
     */
    @Override
    public void onPeerLeft(Room room, List<String> peers) {
        this.room = room;

        Log.d(TAG, "Peers left");

        for(String peerId : peers) {
            Log.i(TAG, "Peer left : " + getDisplayName(peerId));
            Participant p = getParticipant(peerId);
            p.markLeft();
        }
    }

    /**
     * Marks the local participant as connected, one of the conditions checked by isActive.
     */
    @Override
    public void onConnectedToRoom(Room room) {
        this.room = room;

        Log.i(TAG, "Connected to room");

        getSelf().markConnected();
    }

    /**
     * Losing the local connection leaves the room outright; onLeftRoom does the rest of the
     * teardown.
     */
    @Override
    public void onDisconnectedFromRoom(Room room) {
        Log.i(TAG, "Disconnected from room");
        getSelf().markDisconnected();

        leaveRoom(false);
        host.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Sets connected for each peer. A remote peer also needs the separate P2P flag from
     * onP2PConnected before isActive becomes true.
     */
    @Override
    public void onPeersConnected(Room room, List<String> peers) {
        this.room = room;

        Log.d(TAG, "Peers connected");

        for(String participantId : peers) {
            Participant p = getParticipant(participantId);

            p.markConnected();

            Log.i(TAG, "Peer connected : " + getDisplayName(participantId));
        }
    }

    @Override
    public void onPeersDisconnected(Room room, List<String> peers) {
        this.room = room;

        Log.d(TAG, "Peers disconnected");

        for(String participantId : peers) {
            Participant p = getParticipant(participantId);

            p.markDisconnected();

            Log.i(TAG, "Peer disconnected : " + getDisplayName(participantId));
        }
    }

    /**
     * isActive requires the P2P flag only of remote participants.
     */
    @Override
    public void onP2PConnected(String peerId) {
        Log.d(TAG, "P2P connected : " + getDisplayName(peerId));
        getParticipant(peerId).markP2PConnected();
    }

    @Override
    public void onP2PDisconnected(String peerId) {
        Log.d(TAG, "P2P disconnected : " + getDisplayName(peerId));

        getParticipant(peerId).markP2PDisconnected();
    }

    /**
     * Returns the participant that created the room; room must not be null when this is called.
     */
    public Participant getRoomParticipant() {
        return getParticipant(room.getCreatorId());
    }

    /**
     * Called only from handleActivityResult after the waiting room returns OK; setting the flag
     * releases waitForInitialization.
     */
    private void activateGame() {
        Log.i(TAG, "Activating multi-player game");

        roomActive = true;
    }

    /**
     * First phase of awaitReady: spins until roomActive is set, the session is cancelled, or
     * 120000 ms have passed.
     */
    private boolean waitForInitialization() {
        long startTime = Clock.currentMillis();

        while(!roomActive) {
            Thread.yield();

            if((cancelled) || (Clock.currentMillis() - startTime >= MAX_INITIALIZE_WAIT)) {
                Log.e(TAG, "Multiplayer never initialized");
                return false;
            }
        }

        Log.i(TAG, "Multiplayer initialized");

        return true;
    }

    /**
     * Second phase: spins until the room snapshot reports ROOM_STATUS_ACTIVE, and returns false if
     * roomActive is cleared, the session is cancelled or 120000 ms pass.
     */
    private boolean waitForRoomActive() {
        long startTime = Clock.currentMillis();

        while(roomActive) {
            Room current = room;
            if((current != null) && (current.getStatus() == Room.ROOM_STATUS_ACTIVE)) {
                Log.i(TAG, "Multiplayer room is active");
                return true;
            }

            Thread.yield();

            if((cancelled) || (Clock.currentMillis() - startTime >= MAX_CONNECT_WAIT)) {
                Log.e(TAG, "Multiplayer never initialized");
                return false;
            }
        }

        Log.i(TAG, "Multiplayer became inactive");
        return false;
    }

    /**
     * Third phase: each pass takes a fresh copy of the participants, so auto-matched peers that
     * arrive late are included, and requires isActive of all of them. A room that stops being
     * active ends the wait with false.
     */
    private boolean waitForPlayersConnected() {
        long startTime = Clock.currentMillis();

        while(roomActive) {
            Room current = room;
            if((current == null) || (current.getStatus() != Room.ROOM_STATUS_ACTIVE)) {
                Log.i(TAG, "Multiplayer room became inactive");
                return false;
            }

            boolean allReady = true;

            for(Participant participant : getParticipants()) {
                if(!participant.isActive())
                    allReady = false;
            }

            if(allReady) {
                Log.i(TAG, "Multiplayer players have all connected");

                // Start ping thread
                if(pingThread == null) {
                    // The null check keeps later calls to awaitReady from starting a second ping
                    // thread.
                    pingThread = new Thread(pingTask, "PingThread");
                    pingThread.start();
                }

                return true;
            }
            // yield to other threads
            Thread.yield();

            if((cancelled) || (Clock.currentMillis() - startTime >= MAX_CONNECT_WAIT))
                return false;
        }

        Log.i(TAG, "Multiplayer became inactive");
        return false;
    }

    /**
     * Waits for all players to be connected and return true
     * Returns false if waiting took too long or if the room became inactive
     *         during the wait.
     *
     * @return Boolean if all players connected or not
     */
    public boolean awaitReady() {
        Log.i(TAG, "Waiting for multiplayer to be ready");

        // The phases run in order and each has its own start time, so time spent in one does not
        // shorten the next.
        if(!waitForInitialization())
            return false;

        if(!waitForRoomActive())
            return false;

        if(!waitForPlayersConnected())
            return false;

        Log.i(TAG, "Multiplayer ready");

        return true;
    }

    /**
     * Returns the player's name for a known id and otherwise the id itself, so log lines work for
     * unknown or null ids.
     */
    public String getDisplayName(String participantId) {
        return ((participants == null) || (participantId == null) ||
                (!participants.containsKey(participantId)) ? participantId :
                        participants.get(participantId).playerName);
    }
    
    /**
     * Completion callback for a reliable send. The entry for tokenId is removed first. STATUS_OK
     * needs nothing more and 7004 leaves the room at once. Any other status resends the stored
     * payload, or leaves the room once attemptCount has reached MAX_SEND_ATTEMPTS.
     */
    @Override
    public void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId) {
        if(!pendingMessages.containsKey(tokenId)) {
            Log.e(TAG, String.format(Locale.US, "Unknown message sent with token %d to %s",
                    tokenId, getDisplayName(recipientParticipantId)));
        }
        else {
            PendingMessage pending = pendingMessages.get(tokenId);
            pendingMessages.remove(tokenId);

            boolean retry = false;
            
            switch(statusCode) {
                default:
                    // Example: the first failure sees attemptCount 0 and resends; after three
                    // successful resends the count is 3, and the next failure leaves the room.
                    if (pending.attemptCount >= MAX_SEND_ATTEMPTS) {
                        Log.w(TAG, String.format(Locale.US,
                                "Confirmed failed to send chunk %d of message %s (id %d) to %s because of unknown " +
                                "reason on attempt %d. Exiting", pending.chunkIndex, pending.message.name, pending.messageId,
                                getDisplayName(recipientParticipantId), pending.attemptCount));
                        leaveRoom(false);
                    } else {
                        Log.w(TAG, String.format(Locale.US,
                                "Confirmed failed to send chunk %d of message %s (id %d) to %s because of unknown " +
                                "reason on attempt %d. Resending", pending.chunkIndex, pending.message.name,
                                pending.messageId, getDisplayName(recipientParticipantId), pending.attemptCount));
                        retry = true;
                    }
                    break;
                case 7001: // Message send failed
                    if (pending.attemptCount >= MAX_SEND_ATTEMPTS) {
                        Log.w(TAG, String.format(Locale.US,
                                "Confirmed failed to send chunk %d of message %s (id %d) to %s on attempt %d. " +
                                "Exiting", pending.chunkIndex, pending.message.name, pending.messageId,
                                getDisplayName(recipientParticipantId), pending.attemptCount));

                        leaveRoom(false);
                    } else {
                        Log.w(TAG,
                                String.format(Locale.US, "Confirmed failed to send chunk %d of message %s (id %d) to %s " +
                                        "on attempt %d. Resending", pending.chunkIndex, pending.message.name, pending.messageId,
                                        getDisplayName(recipientParticipantId), pending.attemptCount));

                        retry = true;
                    }
                    break;
                case GamesStatusCodes.STATUS_OK:
                    break;
                case 7004: // Not in join room state
                    Log.w(TAG, String.format(Locale.US,
                            "Confirmed failed to send chunk %d of message %s (id %d) to %s because room is not joined. " +
                            "Exiting", pending.chunkIndex, pending.message.name, pending.messageId,
                            getDisplayName(recipientParticipantId)));
                    leaveRoom(false);
                    break;
            }
            
            // A resend that returns a token is registered again under that token with attemptCount
            // raised by one. Rejected resends are retried for up to RESEND_TRIES_PERIOD, counted
            // from the first rejection, and stop early once room becomes null.
            if(retry) {
                // The value -1 means no rejection has happened yet. When the first call succeeds,
                // the loop breaks before reaching the condition, so the condition always sees a
                // real start time.
                long retryStart = -1;
                int resendCount = 1;
                
                if(room != null) {
                    do {
                        // Send message to participant
                        int result = Games.RealTimeMultiplayer.sendReliableMessage(host.getGoogleApiClient(),
                                this, pending.payload, room.getRoomId(), recipientParticipantId);

                        if (result != -1) { // Indicator that resend was successful
                            pending.attemptCount++;
                            // Registering again under the new token lets the next callback for
                            // this chunk find it with its raised count.
                            pendingMessages.put(result, pending);
                            break;
                        } else {
                            Log.w(TAG, String.format(Locale.US,
                                    "Failed to resend chunk %d of message %s (id %d) to %s : attempt %d",
                                    pending.chunkIndex, pending.message.name, pending.messageId,
                                    getDisplayName(recipientParticipantId), resendCount));

                            if (retryStart == -1)
                                retryStart = Clock.currentMillis();

                            resendCount++;
                            Thread.yield(); // Yield to other threads

                            if (room == null) {
                                Log.i(TAG, "Room left. Can't resend");
                                break;
                            }
                        }

                    } while (Clock.currentMillis() - retryStart < RESEND_TRIES_PERIOD);
                }
                else
                    Log.i(TAG, "Room left. Can't resend");
            }
        }
    }

    /**
     * Goes through every participant, the local one included, whose sendReliable does nothing;
     * each remote participant gets its own sequence id and its own chunks.
     */
    public void sendToAll(DataObject obj) {
        if(!roomActive) {
            Log.e(TAG, "Multiplayer not active. Not sending message");
            return;
        }

        // Send to all particpants
        for(Participant participant : getParticipants())
            participant.sendReliable(obj);
    }
    
    @Override
    public void onRealTimeMessageReceived(RealTimeMessage rtm) {
        // Find out who sent it
        Participant sender = getParticipant(rtm.getSenderParticipantId());

        // Reassembly, ordering and queuing all happen in the sender's Participant.
        sender.receiveChunk(rtm);
    }

    /**
     * Chunks of one incoming message, stored at position chunk number minus one. The array length
     * is fixed by the chunk count in the first chunk seen for that message id.
     */
    private static class PartialMessage {
        byte[][] chunks;

        private PartialMessage(int chunkCount) {
            this.chunks = new byte[chunkCount][]; // Get new array for chunks
        }

        /**
         * Returns true if all chunks have been set in this partial message
         *
         * @return Boolean whether this message is complete
         */
        private boolean isComplete() {
            if(this.chunks == null)
                return false;

            for(byte[] chunk : this.chunks)
                if(chunk == null)
                    return false;

            return true;
        }

        /**
         * Assembles all chunks into a single stream
         *
         * @return DataInputStream of all chunks combined
         */
        private DataInputStream assemble() throws IOException {
            // Assemble chunks
            ByteArrayOutputStream assemblyBuffer = new ByteArrayOutputStream();
            // Joining the chunk payloads in index order recreates the sender's serialized bytes,
            // because the sender cut them at consecutive offsets.
            for(byte[] chunk : chunks)
                assemblyBuffer.write(chunk);

            ByteArrayInputStream bis = new ByteArrayInputStream(assemblyBuffer.toByteArray());
            return new DataInputStream(bis);
        }

        /**
         * Reads the message name from the first chunk
         *
         * @return String message name or empty string
         */
        private String readMessageName() {
            // The name can be read only after chunk 1 has arrived, so until then
            // getReceiveProgress cannot match this message and reports 0.
            if(chunks[0] == null)
                return "";

            String messageName = "";

            try {
                messageName = DataObject.readName(chunks[0]);
            } catch (IOException e) {
                Log.w(TAG, "Failed to get name from partial message : " + e.toString());
            }

            return messageName;
        }

        /**
         * Creates a progress value from the chunks received.
         *
         * @return Float progress value from 0.0 to 1.0
         */
        private float progress() {
            int received = 0;
            for(byte[] chunk : chunks)
                if(chunk != null)
                    received++;

            // Example: 3 of 4 chunks present gives 0.75.
            return (float)received / (float)chunks.length;
        }
    }

    /**
     * Holds what is needed to resend one chunk after a failed send callback: the whole framed
     * payload, the message id and chunk number for logging, and the number of resends so far.
     */
    private static class PendingMessage {
        public int messageId;
        DataObject message;
        byte[] payload;
        int chunkIndex;
        /**
         * Counts resends, not sends; it is 0 for the original send.
         */
        int attemptCount;

        PendingMessage(int messageId, DataObject message, byte[] payload, int chunkIndex) {
            this.messageId = messageId;
            this.message = message;
            this.payload = payload;
            this.chunkIndex = chunkIndex;
            attemptCount = 0;
        }
    }

    /**
     * State and message buffers for one room member; it also receives icon load results from the
     * image manager.
     */
    public class Participant implements ImageManager.OnImageLoadedListener {
        public String participantId;
        public String gamesPlayerId;
        public String playerName;
        Uri iconUri;
        Uri hiResIconUri;
        public boolean isLocal;
        public boolean exited;
        public Bitmap icon;
        public Bitmap hiResIcon;
        /**
         * The four flags combine in isActive. dropped is set only by drop and is never cleared.
         */
        private boolean connected, p2pConnected, dropped, joined;
        /**
         * Per-peer sequence counters, both starting at 1. An outgoing message's sequence number
         * also serves as the message id in its chunk headers, which is how the receiver restores
         * order.
         */
        private int nextIncomingSeq, nextOutgoingSeq;
        /**
         * Incoming chunks grouped by message id, held until every chunk of the message has
         * arrived.
         */
        private final SynchronizedHashtable<Integer, PartialMessage> partialMessages;
        /**
         * Complete messages that arrived ahead of nextIncomingSeq, keyed by sequence number until
         * the gap closes.
         */
        private final SynchronizedHashtable<Integer, DataObject> outOfOrderMessages;
        /**
         * Complete in-order messages waiting for awaitMessage or removeMessage.
         */
        private final SynchronizedLinkedList<DataObject> receivedMessages;
        /**
         * Accepted round-trip times, oldest first.
         */
        private final SynchronizedLinkedList<Integer> pingTimes;
        /**
         * True when no ping is outstanding; sendPing clears it, and either a reply or the 20000 ms
         * timeout sets it again.
         */
        private boolean pingReady;
        private long lastPingTime;

        /**
         * Reads the name, ids and icon URIs from the current room. If this member's player id
         * matches the host's, the participant is marked local and the outer selfId is set, which
         * setupParticipants relies on.
         */
        Participant(String participantId) {
            // Basic info
            this.participantId = participantId;
            gamesPlayerId = null;
            playerName = null;
            hiResIconUri = null;
            iconUri = null;
            hiResIcon = null;
            icon = null;
            connected = false;
            p2pConnected = false;
            isLocal = false;
            joined = false;
            dropped = false;
            exited = false;
            nextIncomingSeq = 1;
            nextOutgoingSeq = 1;

            // Message buffers
            partialMessages = new SynchronizedHashtable<Integer, PartialMessage>();
            outOfOrderMessages = new SynchronizedHashtable<Integer, DataObject>();
            receivedMessages = new SynchronizedLinkedList<DataObject>();

            // Ping buffers
            pingTimes = new SynchronizedLinkedList<Integer>();
            pingReady = true;
            lastPingTime = 0;

            if(room != null) {
                com.google.android.gms.games.multiplayer.Participant roomMember = room.getParticipant(participantId);

                if(roomMember != null) {
                    this.gamesPlayerId = roomMember.j().b();
                    this.playerName = roomMember.f();

                    if(gamesPlayerId.equals(host.getPlayerId())) {
                        this.isLocal = true;
                        selfId = participantId;
                    }

                    this.icon = null;
                    this.iconUri = roomMember.h();

                    // The load is asynchronous; onImageLoaded stores the bitmap later.
                    if(this.iconUri != null)
                        host.getImageManager().loadImage(Participant.this, iconUri);

                    this.hiResIcon = null;
                    this.hiResIconUri = roomMember.j().g();

                    if(this.hiResIconUri != null)
                        host.getImageManager().loadImage(Participant.this, hiResIconUri);
                }
            }
            else
                Log.e(TAG, "No room for initializing participant information");
        }

        /**
         * Remote participants also need a P2P link, while the local one needs only the room
         * connection. For example, a peer that has joined and connected but has not had
         * onP2PConnected is not active, which holds up waitForPlayersConnected.
         */
        public boolean isActive() {
            return roomActive && (!dropped) && joined && connected && (isLocal || p2pConnected);
        }

        public boolean hasDropped() {
            return dropped;
        }

        /**
         * A local join is reported as a room event and a remote join as a participant event.
         */
        public void markJoined() {
            joined = true;
            if(isLocal)
                notifyRoomEvent(RoomListener.ParticipantEvent.JOINED);
            else
                notifyParticipantEvent(this, RoomListener.ParticipantEvent.JOINED);
        }

        public void markLeft() {
            joined = false;
            if(isLocal)
                notifyRoomEvent(RoomListener.ParticipantEvent.LEFT);
            else
                notifyParticipantEvent(this, RoomListener.ParticipantEvent.LEFT);
        }

        public void markConnected() {
            connected = true;
        }

        public void markDisconnected() {
            connected = false;
        }

        public void markP2PConnected() {
            p2pConnected = true;
        }

        public void markP2PDisconnected() {
            p2pConnected = false;
        }

        /**
         * Example: stored times of 100, 200 and 300 give 200. With no times stored the result is 0
         * instead of a division by zero.
         */
        public int averagePingMs() {
            if(pingTimes.size() == 0)
                return 0;

            float total = 0.0f;
            synchronized (pingTimes) {
                for (Integer pingTime : pingTimes)
                    total += pingTime;
            }

            return (int) (total / pingTimes.size());
        }

        /**
         * The high-resolution URI is checked first; a URI that matches neither field is ignored
         * and no listener is notified.
         */
        @Override
        public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequested) {
            if(uri.equals(hiResIconUri))
                this.hiResIcon = GameManager.toBitmap(drawable);
            else if(uri.equals(iconUri))
                this.icon = GameManager.toBitmap(drawable);
            else
                return;

            notifyParticipantEvent(this, RoomListener.ParticipantEvent.UPDATED);
        }

        /**
         * Finds the first queued message with the given name under the list lock, so messages of
         * other types stay queued and can be taken in any order.
         */
        private DataObject takeMessage(String msgType, boolean remove) {
            DataObject message = null;
            synchronized(receivedMessages) {
                // Search for message
                for(DataObject msg : receivedMessages) {
                    if(msg.name.equals(msgType)) {
                        message = msg;
                        break;
                    }
                }
            }

            if((message != null) && (remove)) {
                Log.v(TAG, String.format("Removed %s message from %s", msgType, playerName));
                receivedMessages.remove(message);
            }

            return message;
        }

        public DataObject removeMessage(String msgType) {
            return takeMessage(msgType, true);
        }

        /**
         * Returns -1 for an inactive participant and 1 once a complete message of that name is
         * queued. While a message of that name is arriving it returns the fraction of its chunks
         * received, and 0 when nothing has arrived yet.
         */
        public float getReceiveProgress(String msgType) {
            if(!isActive()) {
                Log.e(TAG, String.format(
                        "Participant not active. Not waiting for message from %s : %s", playerName, msgType));
                return -1.0f;
            }

            // A complete message counts as full progress and is left in the queue.
            if(takeMessage(msgType, false) != null)
                return 1.0f;

            synchronized(partialMessages) {
                // Search for a partial message with the expected message name
                for(PartialMessage partialMsg : partialMessages.values()) {
                    // Get the message name by looking at the first chunk
                    if(partialMsg.readMessageName().equals(msgType))
                        return partialMsg.progress();
                }
            }

            return 0.0f;
        }

        /**
         * Polls the queue with Thread.yield until the message arrives, the participant stops being
         * active, or RECEIVE_TIMEOUT passes; it returns null when it stops without a message.
         */
        public DataObject awaitMessage(String msgType) {
            if (!isActive()) {
                Log.e(TAG, String.format(
                        "Multiplayer not active. Not waiting for message from %s : %s", playerName, msgType));
                return null;
            }

            Log.d(TAG, String.format("Waiting for message from %s : %s", playerName, msgType));

            DataObject message;
            long startTime = Clock.currentMillis();
            do {
                message = removeMessage(msgType);

                if (message != null)
                    break; // Found message. Return it

                Thread.yield(); // Yield to other threads

                // Timeout if waiting took too long
            } while(isActive() && (Clock.currentMillis() - startTime < RECEIVE_TIMEOUT));

            if(!isActive())
                Log.e(TAG, String.format("Became inactive before receiving message from %s : %s",
                        playerName, msgType));
            else if(message == null)
                Log.e(TAG, String.format("Timed out waiting for message from %s : %s", playerName, msgType));
            else
                Log.d(TAG, String.format("Received %s message from %s", msgType, playerName));

            return message;
        }

        /**
         * Control messages are acted on as soon as they are parsed, whatever their sequence
         * number. Every message, control ones included, then goes through sequencing, so a ping
         * still fills its sequence slot.
         */
        void handleMessage(int seq, DataObject msg) {
            Log.d(TAG, String.format("Received %s message from %s", msg.name, playerName));

            if(msg.name.equals("RTMP_PING")) {
                try {
                    // Send pong
                    DataObject pong = new DataObject("RTMP_PING_BACK");
                    // Echoing the sender's own timestamp lets the sender compute the round trip
                    // using only its own clock.
                    pong.put("time", msg.getLong("time"));
                    sendReliable(pong);
                }
                catch(DataObject.JsonParseException | DataObject.BadFormatException e) {
                    Log.e(TAG, String.format(Locale.getDefault(), "Ping message invalid : %s", e.toString()));
                }
            }
            else if(msg.name.equals("RTMP_PING_BACK")) {
                try {
                    // A reply re-enables pinging even when it is too slow to be recorded.
                    pingReady = true;
                    // Example: a ping stamped 40000 that is answered at 40120 gives 120 ms and is
                    // kept, while a 1700 ms round trip would be discarded.
                    int ping = (int) (Clock.currentMillis() - msg.getLong("time"));

                    if(ping < MAX_PING)
                        pingTimes.add(ping);
                }
                catch(DataObject.JsonParseException | DataObject.BadFormatException e) {
                    Log.e(TAG, String.format(Locale.getDefault(), "Ping back message invalid : %s", e.toString()));
                }

                // Keep only the most recent ping times
                while(pingTimes.size() > ACTIVE_PING_COUNT)
                    pingTimes.removeFirst();
            }
            else if(msg.name.equals("RTMP_EXIT")) {
                // Participant exited the room
                this.exited = true;
                // An exit marks the peer as left and fires LEFT, but the peer stays in the table.
                markLeft();
            }

            // Check sequence
            if(seq == nextIncomingSeq) {
                // Control messages advance the sequence but are not queued for the game.
                if ((!msg.name.equals("RTMP_PING")) && (!msg.name.equals("RTMP_PING_BACK")) && (!msg.name.equals("RTMP_EXIT")))
                    receivedMessages.add(msg);

                nextIncomingSeq++;

                // Add any out of order messages that are now in sequence
                while(outOfOrderMessages.containsKey(nextIncomingSeq)) {
                    Log.d(TAG, String.format(Locale.US, "Out of sequence message id %d added to list", nextIncomingSeq));
                    // Example: when 5 is expected and 6 and 7 are stored, the arrival of 5 queues
                    // 5, 6 and 7 and sets the next expected number to 8.
                    DataObject message = outOfOrderMessages.remove(nextIncomingSeq);

                    if ((!message.name.equals("RTMP_PING")) && (!message.name.equals("RTMP_PING_BACK")))
                        receivedMessages.add(message);

                    nextIncomingSeq++;
                }
            }
            else { // Out of sequence message. Save for later
                Log.d(TAG, String.format(Locale.US,
                        "Out of sequence message id %d received. Expecting %d. Saving.", seq, nextIncomingSeq));

                // Kept until every earlier sequence number has arrived.
                outOfOrderMessages.put(seq, msg);
            }
        }

        /**
         * Parses one chunk frame: three big-endian ints (message id, chunk count and 1-based chunk
         * number) followed by the payload. When the last missing chunk arrives, the message is
         * assembled, parsed as a DataObject and passed to handleMessage with the message id as its
         * sequence number.
         */
        void receiveChunk(RealTimeMessage rtm) {
            PartialMessage partialMessage;
            int messageId;

            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(rtm.getMessageData());
                DataInputStream dis = new DataInputStream(bais);
                messageId = dis.readInt(); // Get messageId
                int chunkCount = dis.readInt(); // Get chunkCount
                int chunkIndex = dis.readInt(); // Get index

                // An out-of-range count also discards any partial message already stored under
                // this id.
                if((chunkCount < 1) || (chunkCount > MAX_MESSAGE_CHUNKS)) {
                    Log.e(TAG, String.format(Locale.US, "Invalid chunk count %d. Should be from 1 to " +
                            MAX_MESSAGE_CHUNKS, chunkIndex));
                    partialMessages.remove(messageId);
                    return;
                }

                // The first chunk to arrive for an id creates its buffer, whatever that chunk's
                // number is.
                if (partialMessages.containsKey(messageId))
                    partialMessage = partialMessages.get(messageId);
                else {
                    // Create partial message
                    partialMessage = new PartialMessage(chunkCount);
                    partialMessages.put(messageId, partialMessage);
                }

                // Checked against the array created for the first chunk of this id, so a later
                // chunk cannot index outside it.
                if((chunkIndex < 1) || (chunkIndex > partialMessage.chunks.length)) {
                    Log.e(TAG, String.format(Locale.US, "Invalid chunk number %d, max should be %d",
                            chunkIndex, partialMessage.chunks.length));
                    partialMessages.remove(messageId);
                    return;
                }

                // Read chunk into partial message
                byte[] chunk = new byte[dis.available()];
                // available() on a byte-array stream gives the bytes left after the 12-byte
                // header, so the slot holds exactly this chunk's payload; a repeated chunk number
                // overwrites the earlier copy.
                partialMessage.chunks[chunkIndex - 1] = chunk;
                dis.read(partialMessage.chunks[chunkIndex - 1]);
            }
            catch(IOException e) {
                Log.e(TAG, String.format("Failed to read real-time message from %s : %s", playerName, e.toString()));
                return;
            }

            // Example: a three-chunk message is complete once slots 0, 1 and 2 are all filled, in
            // whatever order the chunks came.
            if(partialMessage.isComplete()) {
                try {
                    // Assemble chunks
                    DataInputStream dis = partialMessage.assemble();

                    // Handle message
                    handleMessage(messageId, new DataObject(dis, false));
                } catch(DataObject.BadFormatException | DataObject.InvalidValueException | IOException e) {
                    Log.e(TAG, String.format("Failed to read real-time message from %s : %s", playerName, e.toString()));
                }

                // The buffer is removed whether or not parsing succeeded, so a bad message does
                // not stay buffered.
                partialMessages.remove(messageId);
            }
        }

        /**
         * Sends to the whole room, not only to this participant.
         */
        public void sendMessageToRoom(DataObject message) {
            sendToAll(message);
        }

        /**
         * Called by the ping thread. It sends RTMP_PING with the current time only when no ping is
         * outstanding, and after 20000 ms without a reply it clears the wait so that the next
         * round can send again.
         */
        public void sendPing(long currentTime) {
            if((!isLocal) && (!dropped)) {
                if(pingReady) {
                    pingReady = false;
                    lastPingTime = currentTime;
                    DataObject ping = new DataObject("RTMP_PING");

                    // Set the current time
                    ping.put("time", currentTime);

                    // Send it
                    sendReliable(ping);
                }
                else if(currentTime - lastPingTime > MAX_PING_BACK_WAIT) {
                    // Cancel current ping and send next
                    pingReady = true;
                }
            }
        }

        /**
         * Serializes obj once, takes the next sequence number and sends the bytes as chunks of at
         * most 1388 payload bytes, each framed with the header that receiveChunk expects. The
         * local participant and inactive participants are skipped.
         */
        public void sendReliable(DataObject obj) {
            if(!isLocal) {
                if (!isActive())
                    Log.w(TAG, String.format(Locale.US,
                            "Participant %s not active. Not sending message", playerName));
                else {
                    Log.d(TAG, String.format("Sending %s message to %s", obj.name, playerName));

                    // One sequence number covers all chunks of this message and becomes its
                    // message id at the receiver.
                    int msgId;
                    synchronized(this) { // The ping thread and the game thread both send
                        msgId = nextOutgoingSeq++;
                    }

                    // Write message to buffer
                    byte[] objData;
                    try {
                        objData = obj.toBytes(false);
                    } catch (IOException e) {
                        Log.e(TAG, String.format(Locale.US,
                                "Failed to write reliable real-time message %s (id %d) : %s",
                                obj.name, msgId, e.toString()));
                        return;
                    }

                    // Calculate chunk count
                    int chunkCount = (objData.length / MAX_CHUNK_DATA_SIZE);
                    // Example: 3000 bytes gives 3000 / 1388 = 2 full chunks with a remainder of
                    // 224, so 3 chunks in all; zero bytes gives 0 chunks, and nothing is sent.
                    if (objData.length % MAX_CHUNK_DATA_SIZE != 0)
                        chunkCount++;

                    // Loop through all data breaking it into chunks
                    int offset = 0;
                    for (int chunkIndex = 0; chunkIndex < chunkCount; chunkIndex++) {
                        int length = MAX_CHUNK_DATA_SIZE;

                        // In the example, the third chunk starts at offset 2776 and gets 3000 -
                        // 2776 = 224 bytes.
                        if ((offset + MAX_CHUNK_DATA_SIZE) > objData.length)
                            length = objData.length - offset; // Last chunk is smaller

                        // Create chunk
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(bos);

                        // The header layout must match the three readInt calls in receiveChunk.
                        try {
                            // Write header
                            dos.writeInt(msgId); // Message id
                            dos.writeInt(chunkCount); // Chunk count
                            dos.writeInt(chunkIndex + 1); // Chunk number
                        } catch (IOException e) {
                            Log.e(TAG, "Failed to write to send buffer : " + e.toString());
                            return;
                        }

                        // Add data
                        bos.write(objData, offset, length);
                        // offset moves past the copied bytes so that the next chunk continues
                        // where this one ended.
                        offset += length;

                        // Create final payload
                        byte[] payload = bos.toByteArray();

                        boolean sent = false;
                        int sendCount = 1;
                        long retryStart = -1;

                        // Send chunk to participant
                        Room current;
                        // room is read again on every attempt, so leaving the room ends the
                        // retries.
                        while (!sent && (current = room) != null) { // A room left meanwhile takes no more chunks
                            int result = Games.RealTimeMultiplayer.sendReliableMessage(host.getGoogleApiClient(),
                                    RealTimeMultiplayerSession.this, payload,
                                    current.getRoomId(), participantId);

                            // A rejected send is retried with Thread.yield between tries, and the
                            // retry clock starts at the first rejection.
                            if (result == -1) {
                                Log.e(TAG,
                                        String.format(Locale.US,
                                                "Failed to send chunk %d of message %s (id %d) to %s : attempt %d",
                                                chunkIndex + 1, obj.name, msgId, playerName, sendCount));

                                if (retryStart == -1)
                                    retryStart = Clock.currentMillis();

                                sendCount++;
                                Thread.yield(); // Yield to other threads

                                if (Clock.currentMillis() - retryStart >= SEND_TRIES_PERIOD)
                                    break; // Give up on this chunk and move to the next one
                            } else {
                                // Registering the token lets onRealTimeMessageSent resend this
                                // exact framed chunk if its delivery fails.
                                pendingMessages.put(result,
                                        new PendingMessage(msgId, obj, payload, chunkIndex + 1));
                                sent = true;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Marks the participant as dropped, which makes isActive false and stops pings and sends
         * to it, and fires LEFT. It leaves the room once every remote participant is dropped.
         */
        public void drop() {
            if((dropped)) // Already dropped
                return;

            dropped = true;

            notifyParticipantEvent(this, RoomListener.ParticipantEvent.LEFT);

            // Check if everyone is dropped
            boolean everyoneDropped = true;
            // The local participant is skipped in this check, so the room is left once only the
            // local player remains undropped.
            for(Participant participant : participants.values())
                if(!((participant.dropped) || participant.isLocal))
                    everyoneDropped = false;

            if(everyoneDropped) {
                Log.i(TAG, "All participants have been dropped");
                leaveRoom(false);
            }
        }
    }
}
