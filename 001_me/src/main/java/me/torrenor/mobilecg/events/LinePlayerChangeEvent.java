package me.torrenor.mobilecg.events;

/**
 * The line-mic player changed.
 */
public class LinePlayerChangeEvent {
}
