/*
 * Contract for voice recording tied to a keyboard-voice button; results go to the set listener,
 * and stopRecord chooses whether to send.
 */
package me.torrenor.mobilecg.util.interfaces;

import android.view.View;

import me.torrenor.mobilecg.listener.OnAudioRecordedListener;

public interface IAudioRecordHelper {
    void initAudioRecorderButton(View keyboardVoice);

    void setOnAudioRecordedListener(OnAudioRecordedListener mOnAudioRecordedListener);

    void stopRecord(boolean shouldSend);

    void dismissAudioRecordStateWindow();

    boolean isAudioRecording();
}
