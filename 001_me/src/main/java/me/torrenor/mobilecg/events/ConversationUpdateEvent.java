/*
 * Has no fields; the private constructor makes getInstance the only way to create one, and the
 * event carries no data.
 */
package me.torrenor.mobilecg.events;

/**
 * The conversation list changed.
 */
public class ConversationUpdateEvent {
    /**
     * Returns a new instance on every call.
     */
    public static ConversationUpdateEvent getInstance() {
        return new ConversationUpdateEvent();
    }

    private ConversationUpdateEvent() {
    }
}
