/*
 * Declares methods that deliver a device-traversing result, permission-setting data with a string
 * map, and a locale-update boolean.
 */
package me.torrenor.mobilecg.viewinterfaces;

import java.util.Map;

import me.torrenor.mobilecg.net.protocol.DeviceTraversingResult;

public interface ISystemView {
    void getDeviceTraversingResp(DeviceTraversingResult result);
    void showPermissionSetting(int autoStart, String packageName, Map<String, String> model);
    void updateLocaleResp(boolean result);
}
