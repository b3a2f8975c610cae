/*
 * Reads device, SIM, network and app package details from Android system services and Build
 * constants. getInstance builds a new object around the application context on every call. The
 * constructor fetches WifiManager and TelephonyManager, each into two fields, and the getters read
 * through tm and wifiManager. getIMSI, getMNC and getPhoneNumber return an empty string when the
 * telephony call throws. getIMEI falls back to the wlan0 MAC address, which is read through a
 * shell cat.
 */
package me.torrenor.mobilecg.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import me.torrenor.mobilecg.util.interfaces.IDevice;

/**
 * 获取设备信息的工具类
 *
 */
public class Device implements IDevice {

    Context mContext;
    TelephonyManager mTelephonyManager;
    WifiManager mWifiManager;
    TelephonyManager tm;
    WifiManager wifiManager;

    private Device(Context context) {
        mContext = context;
        init_();
    }

    public static Device getInstance(Context context) {
        return new Device(context.getApplicationContext());
    }

    private void init_() {
        mWifiManager = (WifiManager) mContext
                .getSystemService(Context.WIFI_SERVICE);

        mTelephonyManager = (TelephonyManager) mContext
                .getSystemService(mContext.TELEPHONY_SERVICE);

        wifiManager = (WifiManager) mContext
                .getSystemService(Context.WIFI_SERVICE);

        tm = (TelephonyManager) mContext
                .getSystemService(mContext.TELEPHONY_SERVICE);
    }

    @Override
    public String getIMSI() {
        try {
            // getSubscriberId can throw SecurityException when the phone-state permission is
            // missing. That case yields an empty string.
            return tm.getSubscriberId();
        } catch (Exception e) {
            Utils.debug(e.toString());
            return "";
        }
    }

    @Override
    public String getIMEI() {
        // Unlike the other telephony getters, this call has no catch, so its exceptions reach the
        // caller. A null device id falls back to the MAC address.
        String imei = tm.getDeviceId();
        if (null == imei)
            imei = getMacAddress();
        return imei;

    }

    /**
     * Returns the trimmed first line of the wlan0 address file, or null when the file yields no
     * line or reading fails.
     */
    public String getMacAddress() {
        String str = "";
        String macSerial = null;
        try {
            Process pp = Runtime.getRuntime().exec(
                    "cat /sys/class/net/wlan0/address ");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);

            // Stops after the first non-null line, or at end of stream.
            for (; null != str; ) {
                str = input.readLine();
                if (str != null) {
                    macSerial = str.trim();// 去空格
                    break;
                }
            }
        } catch (IOException e) {
            Utils.debug("getMacAddress : " + e.toString());
        }
        return macSerial;
    }

    @Override
    public String getMNC() {
        try {
            String operator = tm.getNetworkOperator();
            // The operator string is MCC followed by MNC, and the MCC has three digits, so "12345"
            // yields "45". An empty operator string throws here and yields an empty string.
            return operator.substring(3);
        } catch (Exception e) {
            Utils.debug(e.toString());
            return "";
        }
    }

    @Override
    public String getPhoneNumber() {
        try {
            return tm.getLine1Number();
        } catch (Exception e) {
            Utils.debug(e.toString());
            return "";
        }
    }

    @Override
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @Override
    public String getDeviceDevice() {
        return Build.DEVICE;
    }

    @Override
    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public int getVersionCode() {
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);

            return pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Utils.debug("getVersionCode : " + e.toString());
            // -1 signals that the package could not be found.
            return -1;
        }
    }

    @Override
    public String getVersionName() {
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);

            return pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Utils.debug("getVersionName : " + e.toString());
            return "";
        }
    }

    @Override
    public String getIpAddress() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Reads the IP address of the current Wi-Fi connection.
        int ipAddress = wifiInfo.getIpAddress();
        return intToIp(ipAddress);
    }

    private String intToIp(int ipAddress) {
        return (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "."
                + ((ipAddress >> 16) & 0xFF) + "." + (ipAddress >> 24 & 0xFF);
    }

    @Override
    public int getWidthMaxDp(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // dp = px * 160 / dpi, with the multiply done first so integer division loses only the
        // final fraction. For example, 1080 px at 480 dpi gives 360.
        int wMaxDP = 160 * dm.widthPixels / dm.densityDpi;
        return wMaxDP;
    }

    @Override
    public int getHeightMaxDp(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int hMaxDP = 160 * dm.heightPixels / dm.densityDpi;
        return hMaxDP;
    }
}
