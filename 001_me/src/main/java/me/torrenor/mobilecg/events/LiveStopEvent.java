package me.torrenor.mobilecg.events;

/**
 * A live show stopped.
 */
public class LiveStopEvent {
}
