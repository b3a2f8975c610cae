// Stand-in for the IM client library com.solrofen.im (outside code, not available here):
// receives generic messages of one service whose body is a JSON object, as a map; asked only
// when no bytes listener of that service handled the message.
package com.solrofen.im.generic;

import java.util.Map;

public interface MapMessageListener {
    boolean onMessage(MessageHead head, Map body);
}
