package me.torrenor.mobilecg.events;

/**
 * The live video is to start.
 */
public class StartLiveVideoEvent {
}
