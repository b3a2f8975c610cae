/*
 * Declares system-level operations: file deletion, server URL lookup and file server
 * configuration, TCP login with a key and token, device lookup, settings by message type, config
 * update checks and locale change.
 */
package me.torrenor.mobilecg.actions.interfaces;

import java.util.Locale;

public interface ISystemActions {


	public void deleteFile(String filePath);

	void doGetServerUrl(String key, String host);

	void readFileServerConfig();

	public void loginToTcpServer(String key, String token);

	public void getDeviceTraversing(String deviceId);

	public void getSettingConfig(int messageType);

	public void checkConfigUpdate();

	void updateLocale(Locale paramsDuduMessage);
}
