/*
 * Declares the one query for the active network's kind, given as a NetworkType.
 */
package me.torrenor.mobilecg.tug.util.interfaces;

import me.torrenor.mobilecg.tug.util.NetworkType;

public interface INetworkUtil {
    /**
     * The type of the currently active network, NETWORK_UNKNOWN when there is none.
     */
    public NetworkType getNetworkType();
}
