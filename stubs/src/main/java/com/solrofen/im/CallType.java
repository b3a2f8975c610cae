// Stand-in for the IM client library com.solrofen.im (outside code, not available here):
// the kind of call whose media starts (CallListener.sendMediaDataStart).
package com.solrofen.im;

public enum CallType {
    VIDEO,
    AUDIO,
    LIVE
}
