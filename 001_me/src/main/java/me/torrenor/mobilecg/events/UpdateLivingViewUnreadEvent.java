/*
 * Event with no payload. The constructor is private, so newInstance() is the only factory, and it
 * returns a fresh object on each call.
 */
package me.torrenor.mobilecg.events;

/**
 * The unread count of the live view changed.
 */
public class UpdateLivingViewUnreadEvent {
    /**
     * Returns a new instance on every call.
     */
    public static UpdateLivingViewUnreadEvent newInstance() {
        return new UpdateLivingViewUnreadEvent();
    }

    private UpdateLivingViewUnreadEvent() {
    }
}
