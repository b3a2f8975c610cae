/*
 * Declares audio recording control: startRecord takes a file prefix and a listener, stopRecord
 * takes a cancel flag, and getters report the file, durations and recording state.
 */
package me.torrenor.mobilecg.handler.interfaces;

import me.torrenor.mobilecg.listener.AudioRecordListener;

public interface IAudioRecorder {

    void startRecord(String file_prefix, AudioRecordListener listener);

    void releaseAudioRecordListener();

    void stopRecord(boolean isCancel);

    String getRecordingFile();

    int getAudioDuration();

    int getAudioDurationMs();

    int getAudioRecordedMs();

    boolean isRecording();
}
