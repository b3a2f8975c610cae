/*
 * Answers connectivity questions by reading the active network from ConnectivityManager on every
 * call, with no caching, so each answer reflects the moment it is asked. getNetworkType sorts that
 * network into wifi, 2G, 3G, 4G or unknown, and is2GNetWork builds on it. One instance is created
 * on the first getInstance call.
 */
package me.torrenor.mobilecg.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.solrofen.im.NetworkType;

import me.torrenor.mobilecg.util.interfaces.INetwork;

/**
 * Reads the active network from ConnectivityManager.
 */
public class NetworkUtils implements INetwork {

    private static NetworkUtils instance;

    private final Context context;

    private NetworkUtils(Context context) {
        // Keeping the application context means the shared instance never holds on to whatever
        // Activity first asked; contexts passed to later getInstance calls are ignored.
        this.context = context.getApplicationContext();
    }

    public static synchronized NetworkUtils getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkUtils(context);
        }
        return instance;
    }

    private NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both come out as null, which every caller treats
        // as not connected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    @Override
    public boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public boolean isNetworkDown() {
        return !isNetworkAvailable();
    }

    @Override
    public boolean isWifiAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    @Override
    public boolean is2GNetWork() {
        return getNetworkType() == NetworkType.NETWORK_2G;
    }

    @Override
    public NetworkType getNetworkType() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkType.NETWORK_UNKNOWN;
        }
        // Ethernet counts as wifi here, while isWifiAvailable checks for TYPE_WIFI alone.
        if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return NetworkType.NETWORK_WIFI;
        }
        // Any other kind, such as a VPN or Bluetooth link, is unknown.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NetworkType.NETWORK_UNKNOWN;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetworkType.NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkType.NETWORK_4G;
            // Any other mobile subtype, UMTS or HSPA for instance, or one this switch does not
            // know, counts as 3G.
            default:
                return NetworkType.NETWORK_3G;
        }
    }
}
