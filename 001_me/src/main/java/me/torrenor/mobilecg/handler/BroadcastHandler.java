/*
 * Process-wide singleton around one LocalBroadcastManager; send() passes the intent to it, and
 * only receivers registered with that manager in this process get it.
 */
package me.torrenor.mobilecg.handler;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Sends intents to the receivers registered inside this process (LocalBroadcastManager).
 */
public class BroadcastHandler implements IBroadcastHandler {

    private static BroadcastHandler instance_;

    private final LocalBroadcastManager broadcastManager;

    private BroadcastHandler(Context context) {
        // Keeping the application context means a passed Activity is not retained; only the first
        // caller's context is used.
        broadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    public static synchronized BroadcastHandler getInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new BroadcastHandler(context);
        }
        return instance_;
    }

    @Override
    public void send(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }
}
