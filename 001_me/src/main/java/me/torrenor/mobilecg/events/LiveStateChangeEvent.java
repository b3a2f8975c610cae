package me.torrenor.mobilecg.events;

/**
 * The live call state changed.
 */
public class LiveStateChangeEvent {
}
