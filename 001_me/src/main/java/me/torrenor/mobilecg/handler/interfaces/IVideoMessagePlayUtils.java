/*
 * Declares control of the audio of short video messages shown in ShortVideoView, tracked by
 * message UUID so that the playing item can be checked, stopped or cleared.
 */
package me.torrenor.mobilecg.handler.interfaces;

import me.torrenor.mobilecg.activity.view.ShortVideoView;
import me.torrenor.mobilecg.listener.VideoPlayCallback;

public interface IVideoMessagePlayUtils {
    void playAudioInVideo(ShortVideoView view, String p_strMsgID, VideoPlayCallback callback);

    void stopAudioInVideo(ShortVideoView view, String p_strMsgID, boolean isAnotherStart);

    void changePlayingStatus(String msgUUID, String status);

    boolean isAudioPlaying();

    boolean isSame(String msgUUID);

    // 停止当前正在播放的短视的声音
    void stopPlayCurrentVideoAudio();

    void clearAudioPlayingVideo();

    void stopPlayingDeletedVideo(String msgUUID);

    String getAudioPlayingMsgUUID();

    void audioPlayEnd();

    /**
     * Overload that narrows the playing check to one message UUID.
     */
    boolean isAudioPlaying(String msgUUID);
}
