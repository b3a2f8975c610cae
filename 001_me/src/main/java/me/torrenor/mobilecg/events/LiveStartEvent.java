package me.torrenor.mobilecg.events;

/**
 * A live show started.
 */
public class LiveStartEvent {
}
