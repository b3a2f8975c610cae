/*
 * Receives push messages from Google's GCM listener service and uses them only to start
 * MessageService. A message is dropped when the stored config has no session id. The vibrator is
 * fetched at creation and cancelled when the service is destroyed.
 */
package me.torrenor.mobilecg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;

import com.google.android.gms.gcm.GcmListenerService;

import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.util.Utils;

@Keep
public class GcmIntentService extends GcmListenerService {

    IConfig config;

    Vibrator vibrator;

    private void init_() {
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        init();
    }

    @Override
    public void onCreate() {
        // init_ runs before super.onCreate, so config and the vibrator are set before any message
        // callback reads them.
        init_();
        super.onCreate();
    }

    void init() {
        config = ConfigHandler.getInstance_(this);
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Utils.debug("Google push onMessageReceived");
        String sessionId = config.getSessionId();
        // The push payload itself is never read; a present session id is the only condition for
        // starting MessageService.
        if (Utils.isNull(sessionId)) {
            return;
        }
        Intent i = new Intent(this, MessageService.class);
        startService(i);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        vibrator.cancel();
    }
}
