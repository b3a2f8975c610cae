package me.torrenor.mobilecg.util.interfaces;

import me.torrenor.mobilecg.listener.PlayProgressCallback;
import me.torrenor.mobilecg.util.AudioUtils;

/**
 * 音频相关的工具类
 */
public interface IAudioUtils {

    /**
     * 开始录音
     *
     * @param filePath
     * @param callback
     */
    void startRecord(String filePath, AudioUtils.StartRecordCallback callback);

    /**
     * 结束录音
     *
     */
    void finishRecord();

    /**
     * 获取该文件的时长：毫秒
     *
     * @param filePath
     * @return
     */
    long getAudioFileDuration(String filePath);

    /**
     * 开始播放音频
     *
     * @param filePath
     * @param filetype
     * @param callback
     */
    void play(String filePath, int filetype, AudioUtils.PlayStatusCallBack callback);

    /**
     * 停止播放音频
     * @param callback
     */
    void stopPlay(AudioUtils.StopPlaySuccessCallback callback);

    /**
     * 判断当前的音频是不是在播放
     *
     * @param id
     * @return
     */
    boolean isSameAudio(int id);

    /**
     * 设置callback值，以便监听音频的播放进度
     *
     * @param progresscallback
     */
    void setPlayProgressCallback(PlayProgressCallback progresscallback);
}
