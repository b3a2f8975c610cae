package me.torrenor.mobilecg.events;

/**
 * The live view is to be closed.
 */
public class CloseLiveViewEvent {
}
