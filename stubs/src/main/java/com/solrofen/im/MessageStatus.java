// Stand-in for the IM client library com.solrofen.im (outside code, not available here):
// what became of a sent message (MessageListener.messageResponse).
package com.solrofen.im;

public enum MessageStatus {
    SERVER_RECEIVED,
    PEER_RECEIVED,
    PEER_READ,
    /** Not sent: not logged in, or the connection was lost before the relay confirmed it. */
    SEND_FAILED
}
