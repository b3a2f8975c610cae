/*
 * Contract for audio-message playback: start a DuduMessage with a state callback, query or stop
 * the current message, restart it, and remove messages or stop playback of deleted ones.
 */
package me.torrenor.mobilecg.util.interfaces;

import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.listener.OnAudioPlayCallback;

public interface IAudioMessagePlayUtils {
    void startPlayAudio(DuduMessage duduMessage, OnAudioPlayCallback mOnAudioPlayStateChangedListener);

    void removeAudioMessage(DuduMessage duduMessage);

    boolean isEmpty();

    boolean isSame(DuduMessage mAudioPlayingMessage);

    void stopPlayingDeletedAudio(String uuid);

    void stopPlay();

    boolean isPlaying();

    void restart();

    DuduMessage getPlayingMessage();
}
