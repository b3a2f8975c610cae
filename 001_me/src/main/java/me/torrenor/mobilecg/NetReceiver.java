/*
 * Turns connectivity broadcasts into app state. On each broadcast it fetches its collaborators
 * again, compares current availability and network type with the last values seen, and stops when
 * neither changed. When the network is up it passes the device IP and network type to the IM
 * service, caches host IPs and broadcasts a network change. When the network is down it sets
 * status 0, reports an unknown network, sends net-status, network-change and stop-media local
 * broadcasts, and marks TCP as disconnected in SystemStatus and the SDK client.
 */
package me.torrenor.mobilecg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrofen.im.NetworkType;

import me.torrenor.mobilecg.actions.HostAction;
import me.torrenor.mobilecg.actions.interfaces.IHost;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.SystemStatus;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.util.Device;
import me.torrenor.mobilecg.util.NetworkUtils;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IDevice;
import me.torrenor.mobilecg.util.interfaces.INetwork;

/**
 * 网络断开时改变在线状态并通知，恢复时更新网络信息。
 * 
 */
@Keep
public class NetReceiver extends BroadcastReceiver {
	IMService imService;
	INetwork network;
	IDevice device;
	IHost hostAction;
	IConfig config;

	/**
	 * Static, so every receiver instance compares against the same last state; a null
	 * lastNetworkType means nothing has been recorded yet, which makes the first broadcast always
	 * proceed.
	 */
	private static boolean lastNetConnected = false;
	private static NetworkType lastNetworkType = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Runs on every broadcast so that all five fields are set before doReceive reads them.
		init();
		doReceive(context, intent);
	}

	void init() {
		MainApp app = MainApp.getInstance();
		config = ConfigHandler.getInstance_(app);
		hostAction = HostAction.getInstance_(app);
		device = Device.getInstance(app);
		network = NetworkUtils.getInstance(app);
		imService = IMService.getInstance_(app);
	}

	public void doReceive(Context context, Intent intent) {
		Utils.debugFormat("NetReceiver in TorreNor. status:%s,type:%s",
				network.isNetworkAvailable(), network.getNetworkType());
		// Example: last seen available/WIFI and now available/WIFI returns here; available/WIFI
		// followed by available/mobile, or by unavailable, continues.
		if (lastNetworkType != null
				&& network.isNetworkAvailable() == lastNetConnected
				&& network.getNetworkType() == lastNetworkType) {
			Utils.debugFormat("NetReceiver in TorreNor nochanged");
			return;
		}

		// The new state is stored before acting on it, so a repeated broadcast carrying the same
		// state is dropped.
		lastNetConnected = network.isNetworkAvailable();
		lastNetworkType = network.getNetworkType();

		if (network.isNetworkAvailable()) {
			imService.setLocalIp(device.getIpAddress());
			imService.setNetwork(true, network.getNetworkType(),
					device.getIpAddress());
			hostAction.cacheHostIP();
			networkChange(context, true);
		} else {
			// Disconnected branch: status 0 is written before listeners receive the broadcasts
			// below.
			config.setStatus(0);
			imService.setNetwork(false, NetworkType.NETWORK_UNKNOWN,
					device.getIpAddress());
			sendNetStatusNotification(context, false);
			networkChange(context, false);
			LocalBroadcastManager
					.getInstance(context)
					.sendBroadcast(
							new Intent( "me.torrenor.open_stop_video_audio"));

			SystemStatus systemStatus = SystemStatus.getInstance_();
			systemStatus.setTcpConnected(false);
			CGSDKClientImpl.getInternalInstance().notifyTcpConnection(false);
		}
	}

	private void sendNetStatusNotification(Context context, boolean isOK) {
		Intent callIntent = new Intent(
				"me.torrenor.open_net_status");
		callIntent.putExtra("is_succ", isOK);
		LocalBroadcastManager.getInstance(context).sendBroadcast(callIntent);
	}

	private void networkChange(Context context, boolean connect) {
		Intent callIntent = new Intent(
				"me.torrenor.open_network_change");
		callIntent.putExtra("is_succ", connect);
		LocalBroadcastManager.getInstance(context).sendBroadcast(callIntent);
	}
}
