package me.torrenor.mobilecg.events;

/**
 * The line-mic video started.
 */
public class LineVideoStartEvent {
}
