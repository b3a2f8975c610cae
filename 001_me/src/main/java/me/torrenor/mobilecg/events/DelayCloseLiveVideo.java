package me.torrenor.mobilecg.events;

/**
 * The live video is to be closed after a delay.
 */
public class DelayCloseLiveVideo {
}
