/*
 * Declares connectivity queries for availability, down state, Wi-Fi, 2G and the current
 * NetworkType.
 */
package me.torrenor.mobilecg.util.interfaces;

import com.solrofen.im.NetworkType;

public interface INetwork {

    public boolean isNetworkAvailable();

    public boolean isNetworkDown();

    public boolean isWifiAvailable();

    public boolean is2GNetWork();

    public NetworkType getNetworkType();

}
