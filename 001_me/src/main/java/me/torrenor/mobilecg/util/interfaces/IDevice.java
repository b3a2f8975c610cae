package me.torrenor.mobilecg.util.interfaces;

import android.app.Activity;

/**
 * All device values are returned as strings. Only versionCode and the two dp sizes are ints.
 */
public interface IDevice {
    /**
     * 获取手机的IMSI号
     *
     * @return
     */
    String getIMSI();

    /**
     * 获取手机的IMEI号
     *
     * @return
     */
    String getIMEI();

    /**
     * 获取手机的运营商代码
     *
     * @return
     */
    String getMNC();

    /**
     * 获取手机号码
     *
     * @return
     */
    String getPhoneNumber();

    /**
     * 获取当前手机的OS版本号 eg:"4.2.1"
     *
     * @return
     */
    String getOsVersion();

    /**
     * 获取Android设备型号   eg:"R8007"
     *
     * @return
     */
    String getDeviceModel();

    /**
     * 获取Android设备型号   eg:"Z800"
     *
     * @return
     */
    String getDeviceDevice();

    /**
     * 获取Android手机生产厂商  eg:"ZTE"
     *
     * @return
     */
    String getDeviceManufacturer();

    /**
     * 获取当前应用versionCode
     *
     * @return
     */
    int getVersionCode();

    /**
     * 获取当前应用versionName
     *
     * @return
     */
    String getVersionName();

    /**
     * 获取IP地址
     *
     * @return
     */
    String getIpAddress();

    /**
     * Both take an Activity, so each result is measured for that activity.
     */
    int getWidthMaxDp(Activity activity);
    int getHeightMaxDp(Activity activity);


}
