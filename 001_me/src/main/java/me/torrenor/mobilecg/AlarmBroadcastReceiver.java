/*
 * Handles the app's alarm broadcast. Each time, it resolves the app singleton and the missed-call
 * handler, then sends a missed-call notification. When IMService is available and the app is
 * flagged as having been in the background, it also has IMService send a heartbeat.
 */
package me.torrenor.mobilecg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.torrenor.mobilecg.handler.MissCallNotificationHandler;
import me.torrenor.mobilecg.handler.interfaces.IMissCallNotificationHandler;
import me.torrenor.mobilecg.util.Utils;

@Keep
public class AlarmBroadcastReceiver extends BroadcastReceiver {

    IMissCallNotificationHandler missCallNotificationHandler;

    MainApp app;

    private void init_() {
        init();
    }

    void init() {
        app = MainApp.getInstance();
        missCallNotificationHandler = MissCallNotificationHandler.getInstance_(app);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The fields are filled only here, so init must run before doReceive on every broadcast.
        init_();
        doReceive(context, intent);
    }

    public void doReceive(Context context, Intent intent) {
        Utils.debug("cgalarm receiver");
        missCallNotificationHandler.sendMissCallNotification();
        IMService imService = IMService.getInstance_(context);
        if (imService != null) {

            Utils.debug("cgalarm imservice is no null");
            // The heartbeat is sent only while the app was in the background. Without an IMService
            // instance, only the missed-call notification goes out.
            if (MainApp.wasInBackground) {
                imService.backGroudSendHeartBeat();
            }
        } else {
            Utils.debug("cgalarm imservice is null");
        }
    }

}
