package me.torrenor.mobilecg.events;

/**
 * A one-to-one call entered presentation mode.
 */
public class EnterSingleChatPresentationEvent {
}
