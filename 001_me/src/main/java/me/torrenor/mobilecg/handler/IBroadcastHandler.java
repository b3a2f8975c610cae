/*
 * Implemented by BroadcastHandler, which delivers through LocalBroadcastManager.
 */
package me.torrenor.mobilecg.handler;

import android.content.Intent;

public interface IBroadcastHandler {
    void send(Intent intent);
}
