/*
 * Short video player on top of ICostumeVideoView; the setters, both start calls and
 * stopPlayingVideoMessage return the view for chaining, and stopping a video message takes a file
 * path plus two flags.
 */
package me.torrenor.mobilecg.activity.view.interfaces;

import android.view.View;

public interface IShortVideoView extends ICostumeVideoView {
    IShortVideoView setFileName(String fileName);
    String getFileName();
    IShortVideoView setWithAudio(boolean b);
    boolean isWithAudio();
    IShortVideoView startPlayingVideoMessage(String filePath);
    IShortVideoView startPlayingAudioInVideo(String filePath);
    void stopPlayingAudioInVideo(String filePath);
    IShortVideoView setCallBack(CallBack callBack);
    void stopPlaying();
    IShortVideoView stopPlayingVideoMessage(String filePath, boolean bGood, boolean sleep);

    /**
     * CallBack reports a View together with an int state code.
     */
    interface CallBack {
        void shortVideoState(View spring, int state);
    }
}
