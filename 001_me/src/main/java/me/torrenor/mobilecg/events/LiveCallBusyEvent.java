package me.torrenor.mobilecg.events;

/**
 * The peer of a live call is busy.
 */
public class LiveCallBusyEvent {
}
