/*
 * Carries one open flag, set in the constructor and read through isOpen().
 */
package me.torrenor.mobilecg.events;

/**
 * Screen sharing opened (true) or closed.
 */
public class ScreenShareEvent {
    private boolean open;

    public ScreenShareEvent(boolean open) {
        this.open = open;
    }

    public boolean isOpen() {
        return open;
    }
}
