// Stand-in for the IM client library com.solrofen.im (outside code, not available here):
// the kind of network the device is on, as the SDK reports it and as a call peer learns it.
package com.solrofen.im;

public enum NetworkType {
    NETWORK_UNKNOWN,
    NETWORK_WIFI,
    NETWORK_2G,
    NETWORK_3G,
    NETWORK_4G
}
