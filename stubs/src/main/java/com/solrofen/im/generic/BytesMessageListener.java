// Stand-in for the IM client library com.solrofen.im (outside code, not available here):
// receives generic messages of one service with their raw body; true when handled.
package com.solrofen.im.generic;

public interface BytesMessageListener {
    boolean onMessage(MessageHead head, byte[] body);
}
