/*
 * Five constants, with NETWORK_UNKNOWN covering a network that cannot be classified.
 */
package me.torrenor.mobilecg.tug.util;

/**
 * The kind of network the device is on, as NetworkUtil classifies it.
 */
public enum NetworkType {
    NETWORK_UNKNOWN,
    NETWORK_WIFI,
    NETWORK_2G,
    NETWORK_3G,
    NETWORK_4G
}
