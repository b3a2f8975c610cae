/*
 * Event with no payload. It is created only through getInstance(), which returns a new object per
 * call.
 */
package me.torrenor.mobilecg.events;

/**
 * The user hung up.
 */
public class UserHangupEvent {
    /**
     * Returns a new instance on every call.
     */
    public static UserHangupEvent getInstance() {
        return new UserHangupEvent();
    }

    private UserHangupEvent() {
    }
}
