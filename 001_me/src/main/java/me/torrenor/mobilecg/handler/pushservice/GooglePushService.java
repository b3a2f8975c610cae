/*
 * Gets a push token from Google Cloud Messaging, saves it in the shared config and asks the push
 * handler to update. startService does nothing here, so requestToken is the only path that
 * registers. getToken and setToken read and write the same config entry, so a token saved by
 * requestToken is the one getToken returns afterwards.
 */
package me.torrenor.mobilecg.handler.pushservice;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.PushHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IPushHandler;
import me.torrenor.mobilecg.handler.interfaces.IPushService;
import me.torrenor.mobilecg.util.Utils;

public class GooglePushService implements IPushService {

    private GooglePushService(Context context) {
        context_ = context;
        init_();
    }

    public static GooglePushService getInstance_(Context context) {
        return new GooglePushService(context);
    }

    private Context context_;
    IConfig config;
    IPushHandler pushHandler;

    private void init_() {
        config = ConfigHandler.getInstance_(context_);
        pushHandler = PushHandler.getInstance_(context_);
    }


    @Override
    public void startService(Context context) {

    }

    @Override
    public void requestToken(Context context) {

        // GoogleCloudMessaging.register is a blocking network call, so requestToken has to run off
        // the main thread.
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        try {
            String regId = gcm.register(new String[]{"YOUR_GCM_SENDER_ID"});
            Utils.debug("Push Google requestToken:" + regId);
            // A null registration id leaves both the stored token and the push handler untouched.
            // Otherwise the token is saved before updateToken is called.
            if (regId != null) {
                config.setPushGoogleToken(regId);
                pushHandler.updateToken();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public String getToken() {
        return config.getPushGoogleToken();
    }

    @Override
    public void setToken(String token) {
        config.setPushGoogleToken(token);
    }

    @Override
    public String getName() {
        return "Google";
    }
}
