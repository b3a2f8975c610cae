/*
 * Wraps the GenericMessage reference passed to the constructor. getMessage() returns that same
 * object, so later changes to it are visible to readers.
 */
package me.torrenor.mobilecg.events;

import me.torrenor.mobilecg.database.entity.GenericMessage;

/**
 * A message arrived in a live show.
 */
public class LivingMessageEvent {
    private GenericMessage message;

    public LivingMessageEvent(GenericMessage message) {
        this.message = message;
    }

    public GenericMessage getMessage() {
        return message;
    }
}
