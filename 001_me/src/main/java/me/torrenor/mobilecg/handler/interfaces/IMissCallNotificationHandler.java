/*
 * Declares three no-argument calls that send, trigger and cancel the missed-call notification.
 */
package me.torrenor.mobilecg.handler.interfaces;

public interface IMissCallNotificationHandler {
    void sendMissCallNotification();

    void triggerMissCallNotification();

    void cancelMissCallNotification();
}
