/*
 * Carries one show flag, set in the constructor and read through isShow().
 */
package me.torrenor.mobilecg.events;

/**
 * The text send button is to be shown (true) or hidden.
 */
public class ShowTextSendButtonEvent {
    private boolean show;

    public ShowTextSendButtonEvent(boolean show) {
        this.show = show;
    }

    public boolean isShow() {
        return show;
    }
}
