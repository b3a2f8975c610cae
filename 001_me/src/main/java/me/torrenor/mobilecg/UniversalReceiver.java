/*
 * Starts the app's background services on any broadcast; the action is only logged. Each broadcast
 * fetches the push handler, starts the push service, then starts MessageService and CallService in
 * that order. Calling startService on a service that is already running delivers another start
 * command and does not create a second instance.
 */
package me.torrenor.mobilecg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.torrenor.mobilecg.call.CallService;
import me.torrenor.mobilecg.handler.PushHandler;
import me.torrenor.mobilecg.handler.interfaces.IPushHandler;
import me.torrenor.mobilecg.util.Utils;

/**
 * 收到广播时启动推送服务、消息服务和通话服务。
 * 
 * 
 */
@Keep
public class UniversalReceiver extends BroadcastReceiver {

	IPushHandler pushHandler;

	@Override
	public void onReceive(Context context, Intent intent) {
		init();
		doReceive(context, intent);
	}

	void init() {
		pushHandler = PushHandler.getInstance_(MainApp.getInstance());
	}

	public void doReceive(Context context, Intent intent) {

		String action = intent.getAction();

		Utils.debug("Action in UniversalReceiver : " + action);

		pushHandler.startPushService();

		Intent serviceIntent = new Intent(context, MessageService.class);
		context.startService(serviceIntent);

		serviceIntent = new Intent(context, CallService.class);
		context.startService(serviceIntent);
	}
}
