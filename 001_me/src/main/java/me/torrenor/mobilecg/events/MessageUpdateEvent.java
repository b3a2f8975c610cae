/*
 * Event with no payload. It is built only through newInstance(), which returns a new object on
 * every call.
 */
package me.torrenor.mobilecg.events;

/**
 * The message list changed.
 */
public class MessageUpdateEvent {
    /**
     * Returns a new instance on every call.
     */
    public static MessageUpdateEvent newInstance() {
        return new MessageUpdateEvent();
    }

    private MessageUpdateEvent() {
    }
}
