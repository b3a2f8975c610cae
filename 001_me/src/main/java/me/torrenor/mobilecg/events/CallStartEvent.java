package me.torrenor.mobilecg.events;

/**
 * A call started.
 */
public class CallStartEvent {
}
