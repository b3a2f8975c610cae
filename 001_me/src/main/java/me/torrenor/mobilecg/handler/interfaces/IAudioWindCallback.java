/*
 * Declares three callbacks that report a wind flag, an integer level and an integer notification
 * code.
 */
package me.torrenor.mobilecg.handler.interfaces;

public interface IAudioWindCallback {
    void audioIsWind(boolean flag);

    void audioDB(int db);

    void audioNotification(int code);
}
