/*
 * Declares one method; msgPid tells the listener which player the progress came from.
 */
package me.torrenor.mobilecg.listener;

/**
 * Playback progress of a voice message (1.0 = finished) and the player id it belongs to.
 */
public interface PlayProgressCallback {
    void onProgress(double progress, int msgPid);
}
