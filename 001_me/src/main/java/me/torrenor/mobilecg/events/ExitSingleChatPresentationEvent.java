package me.torrenor.mobilecg.events;

/**
 * A one-to-one call left presentation mode.
 */
public class ExitSingleChatPresentationEvent {
}
