/*
 * Classifies the device's active connection as Wi-Fi, 2G, 3G, 4G or unknown, using the
 * ConnectivityManager obtained once at construction. getNetworkType reads the active network on
 * every call, so its result follows connection changes.
 */
package me.torrenor.mobilecg.tug.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import me.torrenor.mobilecg.tug.util.interfaces.INetworkUtil;

public class NetworkUtil implements INetworkUtil{
    ConnectivityManager manager;

    public NetworkUtil(Context context) {
        manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public NetworkType getNetworkType() {
        NetworkInfo net = manager.getActiveNetworkInfo();
        // Both values stay 0 unless the network is connected. Since 0 equals TYPE_MOBILE, a
        // disconnected network enters the mobile branch, where subtype 0 (NETWORK_TYPE_UNKNOWN)
        // reaches the default and yields NETWORK_UNKNOWN.
        int type = 0;
        int subType = 0;
        // Having no active network at all also yields NETWORK_UNKNOWN.
        if (null == net) {
            return NetworkType.NETWORK_UNKNOWN;
        } else {
            if (net.getState() == NetworkInfo.State.CONNECTED) {
                type = net.getType();
                subType = net.getSubtype();
            }
            if (type == ConnectivityManager.TYPE_WIFI) {
                return NetworkType.NETWORK_WIFI;
            } else if(type == ConnectivityManager.TYPE_MOBILE){
                // Maps the radio subtype to a generation: EDGE, CDMA, 1xRTT and GPRS are 2G; EVDO,
                // HSDPA, HSUPA, HSPA, HSPAP, UMTS and eHRPD are 3G; only LTE is 4G; any unlisted
                // subtype is unknown.
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return NetworkType.NETWORK_2G;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        return NetworkType.NETWORK_2G;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return NetworkType.NETWORK_2G;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        return NetworkType.NETWORK_3G;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        return NetworkType.NETWORK_3G;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        return NetworkType.NETWORK_2G;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        return NetworkType.NETWORK_3G;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        return NetworkType.NETWORK_3G;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        return NetworkType.NETWORK_3G;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        return NetworkType.NETWORK_3G;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return NetworkType.NETWORK_3G;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return NetworkType.NETWORK_4G;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return NetworkType.NETWORK_3G;
                    default:
                        return  NetworkType.NETWORK_UNKNOWN;
                }
            } else {
                return NetworkType.NETWORK_UNKNOWN;
            }
        }
    }
}
