/*
 * Declares one method that delivers the recording's duration as an int and its file path.
 */
package me.torrenor.mobilecg.listener;

/**
 * Receives a finished voice recording: its length in seconds and the file it was written to.
 */
public interface OnAudioRecordedListener {
    void onAudioRecorded(int duration, String audioPath);
}
