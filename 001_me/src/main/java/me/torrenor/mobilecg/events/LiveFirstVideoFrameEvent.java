/*
 * Event with no payload. Its private constructor forces creation through getInstance(), which
 * allocates a fresh object on every call.
 */
package me.torrenor.mobilecg.events;

/**
 * The first video frame of the live call arrived.
 */
public class LiveFirstVideoFrameEvent {
    /**
     * Returns a new instance on every call.
     */
    public static LiveFirstVideoFrameEvent getInstance() {
        return new LiveFirstVideoFrameEvent();
    }

    private LiveFirstVideoFrameEvent() {
    }
}
