/*
 * Declares two no-argument methods, one for each end of playback.
 */
package me.torrenor.mobilecg.listener;

/**
 * Start and stop of a short video message's playback.
 */
public interface VideoPlayCallback {
    void onPlayStart();

    void onPlayStop();
}
