package me.torrenor.mobilecg.events;

/**
 * The line-mic guest left.
 */
public class ExitLineEvent {
}
