package me.torrenor.mobilecg.model;

/**
 * A video frame held by CallService (its lastFrame, never filled yet); nothing reads it.
 */
public class VideoFrame {
}
