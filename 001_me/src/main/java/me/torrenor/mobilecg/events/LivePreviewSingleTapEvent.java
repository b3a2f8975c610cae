package me.torrenor.mobilecg.events;

/**
 * The live preview was tapped once.
 */
public class LivePreviewSingleTapEvent {
}
