package me.torrenor.mobilecg.events;

/**
 * The line-mic time ran out.
 */
public class LineMicroOverTimeEvent {
}
