/*
 * Listens for Bluetooth headset and media-button broadcasts on the same intent. If the intent
 * carries a Bluetooth device whose class is an audio type, a headset connection-state change sets
 * the VoIP manager's Bluetooth flag on connect and clears it on disconnect. Separately, releasing
 * the headset hook key is forwarded as a local media-button-click broadcast. The two checks are
 * independent, so one intent can trigger either, both or neither.
 */
package me.torrenor.mobilecg;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import me.torrenor.mobilecg.handler.VoipAndroidManager;
import me.torrenor.mobilecg.util.Utils;

/**
 * 远程控制, 蓝牙耳机监听类
 * 
 */
@Keep
public class RemoteControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// 取得蓝牙设备信息
		BluetoothDevice remoteDevice = (BluetoothDevice) intent
				.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		Utils.debug("RemoteControl");
		// A missing device, or one whose class is not audio, skips the connection handling; states
		// other than connected and disconnected, such as connecting, leave the flag unchanged.
		if (hasAudio(remoteDevice)) {
			Utils.debug("RemoteControl hasAudio");
			// 蓝牙耳机连接状态变化
			if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED
					.equals(intent.getAction())) {
				// A missing EXTRA_STATE reads as 0, which is the platform value of
				// STATE_DISCONNECTED, so it falls into the else-if branch and clears the flag.
				if (BluetoothHeadset.STATE_CONNECTED == intent.getIntExtra(
						BluetoothHeadset.EXTRA_STATE, 0)) {
					Utils.debug("ACTION_CONNECTION_STATE_CHANGED setbluetooth true");
					VoipAndroidManager.getInstance_(context).setBluetooth(true);
				} else if (BluetoothHeadset.STATE_DISCONNECTED == intent
						.getIntExtra(BluetoothHeadset.EXTRA_STATE, 0)) {
					Utils.debug("ACTION_CONNECTION_STATE_CHANGED setbluetooth false");
					VoipAndroidManager.getInstance_(context).setBluetooth(false);
				}
			}
		}

		// 拿到EXTRA_KEY_EVENT值
		KeyEvent keyEvent = (KeyEvent) intent
				.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		/**
		 * 耳机按键抬起时发送媒体按键点击广播
		 */
		if (keyEvent != null
				&& keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK
				&& keyEvent.getAction() == KeyEvent.ACTION_UP) {
			// Only the ACTION_UP event is forwarded, so one press and release produces one
			// broadcast rather than two.
			Utils.debug("MediaButtonClick");
			LocalBroadcastManager
					.getInstance(context)
					.sendBroadcast(
							new Intent(
									"me.torrenor.open_media_button_click"));
		}
	}

	/**
	 * Returns false for a null device or a null class. Otherwise it returns true only for the
	 * seven listed audio/video classes: a car kit (AUDIO_VIDEO_CAR_AUDIO) qualifies, while any
	 * unlisted class does not.
	 */
	private boolean hasAudio(BluetoothDevice remoteDevice) {
		if (remoteDevice == null
				|| null == remoteDevice.getBluetoothClass()) {
			return false;
		}
		int deviceClass = remoteDevice.getBluetoothClass().getDeviceClass();
		switch (deviceClass) {
		case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
		case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
		case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
		case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
		case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
		case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO:
		case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
			return true;
		default:
			return false;
		}
	}

}
