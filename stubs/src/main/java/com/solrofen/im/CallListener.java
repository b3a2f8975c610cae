// Stand-in for the IM client library com.solrofen.im (outside code, not available here):
// call signalling as it arrives from the peer through the relay: incoming calls, answers,
// hang-ups, and the start of the media once a call is accepted.
package com.solrofen.im;

public interface CallListener {
    void audioAccept(int status, String peerName, byte[] extra);

    void audioIncoming(int status, String peerName, byte[] extra);

    void busy(int status, String peerName);

    void callAcceptTogether(int status, String peerName, byte[] extra);

    void gameAccept(int status, String peerName, int gameId, int mediaType, byte[] extra);

    void gameAcceptTogether(int status, String peerName, int gameId, int mediaType, byte[] extra);

    void gameHangup(int status, String peerName, int gameId, int mediaType);

    void gameIncoming(int status, String peerName, int gameId, int mediaType, byte[] extra);

    void gameStart(int status, String peerName, int gameId, int mediaType, String extra);

    void waitingData(int status, String peerName, int timeout);

    void recoverData(int status, String peerName);

    void hangup(int status, String peerName);

    void missAudioCall(int status, String peerName, byte[] extra, String roomId);

    void missGameCall(int status, String peerName, int gameId, int mediaType, byte[] extra, String roomId);

    void missVideoCall(int status, String peerName, byte[] extra, String roomId);

    void peerAckCall(int status, String peerName);

    void peerOffline(int status, String peerName);

    void reject(int status, String peerName);

    /**
     * The media may start. The peer's side of it: its network, cpu level, screen aspect, audio
     * sdp, os, voip sdp; bitRate is the video rate to start with (kbit/s).
     */
    void sendMediaDataStart(int status, String peerName, CallType callType, NetworkType netType, int cpuLevel,
                            int aspect, String peerSdp, String peerOS, String voipSdp, int bitRate);

    void setQosParameter(String qos);

    void serverAckCall(int status, String roomId);

    void videoAccept(int status, String peerName, byte[] extra);

    void videoIncoming(int status, String peerName, byte[] extra);

    void groupAccept(int status, String groupId, byte[] extra);

    void groupReject(int status, String groupId, byte[] extra);

    void groupHangup(int status, String groupId, byte[] extra);

    void gotRelayServer(int status, String roomId, String relayServer);

    void liveAccept(int status, String roomId, byte[] extra);

    void liveHangup(int status, String roomId, byte[] extra);
}
