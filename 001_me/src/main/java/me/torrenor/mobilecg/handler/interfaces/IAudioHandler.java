/*
 * Declares chat audio playback: playing one message through a chat list adapter, stopping playback
 * by message uuid or entirely, and reporting whether audio is playing.
 */
package me.torrenor.mobilecg.handler.interfaces;

import me.torrenor.mobilecg.adapter.BaseChatListAdapter;
import me.torrenor.mobilecg.database.entity.DuduMessage;

public interface IAudioHandler {
    // play audio
    void playOneAudioMessage(BaseChatListAdapter adapter, DuduMessage message, boolean playNext);

    void stopPlayingDeletedAudio(String uuid);

    void stopPlay();

    boolean isPlaying();
}
