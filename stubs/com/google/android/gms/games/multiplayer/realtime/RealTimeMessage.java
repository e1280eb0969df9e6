// Stand-in for com.google.android.gms.games.multiplayer.realtime.RealTimeMessage of Google Play Games, which
// can't be had here: a message received in a real-time room, with the sender's participant id.
package com.google.android.gms.games.multiplayer.realtime;

public class RealTimeMessage
{
  private final String senderParticipantId;
  private final byte[] messageData;

  RealTimeMessage(String senderParticipantId, byte[] messageData)
  {
    this.senderParticipantId = senderParticipantId;
    this.messageData = messageData;
  }

  public String getSenderParticipantId()
  {
    return senderParticipantId;
  }

  public byte[] getMessageData()
  {
    return messageData;
  }
}
