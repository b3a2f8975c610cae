/*
 * Event with no payload. Its private constructor leaves getInstance() as the only way in, and each
 * call builds a new object.
 */
package me.torrenor.mobilecg.events;

/**
 * The own camera of the live call opened or closed.
 */
public class LiveMyCameraChangeEvent {
    /**
     * Returns a new instance on every call.
     */
    public static LiveMyCameraChangeEvent getInstance() {
        return new LiveMyCameraChangeEvent();
    }

    private LiveMyCameraChangeEvent() {
    }
}
