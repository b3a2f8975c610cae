/*
 * Carries one running flag. Instances come only from getInstance(running), because the constructor
 * is private; each call creates a new object and stores the flag as given.
 */
package me.torrenor.mobilecg.events;

/**
 * The video loading indicator runs (true) or stops.
 */
public class LoadingStatusEvent {
    private boolean running;

    /**
     * Returns a new instance on every call.
     */
    public static LoadingStatusEvent getInstance(boolean running) {
        return new LoadingStatusEvent(running);
    }

    private LoadingStatusEvent(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }
}
