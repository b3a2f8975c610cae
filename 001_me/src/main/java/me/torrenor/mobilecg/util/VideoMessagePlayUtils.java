/*
 * Tracks audio playback of short video messages through one process-wide instance, built lazily on
 * the application context. playAudioInVideo toggles a per-video flag in playingMap, keyed by
 * message uuid plus file path, and starts or stops audio on the view. stopAudioInVideo defers to
 * the VoIP manager's current player callback and stops a hidden one directly. Different methods
 * update the current uuid, the view and the playing flag separately, so these can disagree;
 * audioPlayEnd, for instance, clears only the flag.
 */
package me.torrenor.mobilecg.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import me.torrenor.mobilecg.activity.view.ShortVideoView;
import me.torrenor.mobilecg.util.FileHandler;
import me.torrenor.mobilecg.handler.VoipAndroidManager;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.handler.interfaces.IVideoMessagePlayUtils;
import me.torrenor.mobilecg.handler.interfaces.IVoipAndroidManager;
import me.torrenor.mobilecg.listener.VideoPlayCallback;
import me.torrenor.mobilecg.net.INetHandler;
import me.torrenor.mobilecg.net.NetHandler;
import me.torrenor.mobilecg.net.NetHandlerRetryInvocationHandler;
import me.torrenor.mobilecg.util.interfaces.IFile;
import me.torrenor.voip.VoipAndroid;

/**
 * 用于处理视频界面的音频播放状态
 * 使用map  来记录状态
 */
public class VideoMessagePlayUtils implements IVideoMessagePlayUtils{

    /**
     * Always the application context taken in newInstance_, so the singleton does not hold on to
     * an activity.
     */
    private Context context;
    /**
     * 按msgUUID + 文件路径区分不同视频的播放状态
     */
    private Map<String, Boolean> playingMap = new HashMap<>();

    /**
     * Set true when a toggle starts audio. A toggle stop or audioPlayEnd clears it, but
     * stopAudioInVideo does not.
     */
    private boolean isAudioPlaying = false;
    /**
     * Set on start and cleared only by the toggle-stop branch of playAudioInVideo, so it can
     * outlive the actual playback.
     */
    private String audioPlayingmsgUUID = null;
    /**
     * The last view that started audio. stopPlayCurrentVideoAudio and clearAudioPlayingVideo reset
     * it; a toggle stop does not.
     */
    private ShortVideoView audioPlayingVideo = null;
    IVoipAndroidManager voipAndroidManager;
    IFile fileUtils;
    IFileHandler fileHandler;
    INetHandler netHandler;


    private VideoMessagePlayUtils(Context context){
        this.context = context;
    }

    private static  VideoMessagePlayUtils instance_;

    /**
     * Synchronized so that concurrent first calls build only one instance; init_ runs before the
     * instance is returned.
     */
    public static synchronized VideoMessagePlayUtils newInstance_(Context context){
        if (instance_ == null) {
            instance_ = new VideoMessagePlayUtils(context.getApplicationContext());
            instance_.init_();
        }
        return instance_;
    }

    private void init_(){
        this.voipAndroidManager = VoipAndroidManager.getInstance_(context);
        this.fileUtils = FileUtils.getInstance_(context);
        this.fileHandler = FileHandler.getInstance_(context);
        this.netHandler = NetHandler.getInstance_(context);
        // Replaces the plain handler with a retry proxy wrapped around it, so later calls through
        // netHandler go via NetHandlerRetryInvocationHandler.
        this.netHandler = (INetHandler) NetHandlerRetryInvocationHandler.newInstance(netHandler);
    }

    /**
     * The unsynchronized check is a fast path; a racing caller falls through to newInstance_,
     * which checks again under the lock.
     */
    public static VideoMessagePlayUtils getInstance_(Context context){
        if (instance_ == null) {
            return newInstance_(context);
        }
        return instance_;
    }

    /**
     * 播放视频的音频
     * @param shortVideoView
     * @param msgUUID
     * @param callback
     */
    public void playAudioInVideo(ShortVideoView shortVideoView, String msgUUID, VideoPlayCallback callback) {

        Utils.debugFormat("##### playAudioInVideo 1 msgUUid: %s", msgUUID);
        if(null == shortVideoView) {
            return ;
        }
        String file = shortVideoView.getFileName();
        Utils.debugFormat("##### playAudioInVideo 2 file: %s", file);
        if (Utils.isNull(file)){
            return;
        }
        // Plain concatenation: uuid abc and file /v.mp4 give abc/v.mp4, and a null uuid
        // contributes the text null.
        String playKey = msgUUID + file;
        boolean isPlaying = false;
        // An unseen key counts as not playing, so the first call for a video always starts audio.
        if(playingMap.containsKey(playKey)){
            isPlaying = playingMap.get(playKey);
        }
        Utils.debugFormat("##### playAudioInVideo 3 isPlaying: %s", isPlaying);
        // The stored flag is flipped before acting, so a second call with the same uuid and file
        // stops what the first call started.
        playingMap.put(playKey, !isPlaying);

        if(isPlaying) {
            Utils.debugFormat("##### playAudioInVideo 4 ");
            this.audioPlayingmsgUUID = null;
            shortVideoView.stopPlayingAudioInVideo(file);
            isAudioPlaying = false;
            if(null != callback) {
                callback.onPlayStop();
            }

        } else {
            // Starting here does not stop audio on any previous view; audioPlayingVideo simply
            // switches to this one.
            Utils.debugFormat("##### playAudioInVideo 5 ");
            this.audioPlayingmsgUUID = msgUUID;
            shortVideoView.startPlayingAudioInVideo(file);
            isAudioPlaying = true;
            audioPlayingVideo = shortVideoView;
            if(null != callback) {
                callback.onPlayStart();
            }

        }

    }

    /**
     * 暂停视频的音频
     * @param shortVideoView
     * @param msgUUID
     * @param remainVideo
     */
    public void stopAudioInVideo(ShortVideoView shortVideoView, String msgUUID, boolean remainVideo) {

        Utils.debugFormat("##### stopAudioInVideo ShortVideoView: %s msgUUID: %s remainVideo: %s", shortVideoView, msgUUID, remainVideo);
        boolean needStopByShortVideoView = true;


        // 以voip当前的播放回调为准
        VoipAndroid.VideoMsgPlayerCallback videoMsgPlayerCallback = voipAndroidManager.getVideoMsgPlayerCallback();

        if (shortVideoView != null) {
            Utils.debugFormat("##### stopAudioInVideo 0 shortvideoview callback: %s voip callback: %s, eqaul: %s", shortVideoView.getVideoMsgPlayerCallback(), videoMsgPlayerCallback,
                    shortVideoView.getVideoMsgPlayerCallback() == videoMsgPlayerCallback);
        }

        // 如果当前播放的回调处于隐藏状态，直接通过voip停止播放，并重置对应的播放状态
        if(videoMsgPlayerCallback != null && videoMsgPlayerCallback instanceof ShortVideoView.VideoMsgCallback) {
            Utils.debug("##### stopAudioInVideo 1");
            ShortVideoView.VideoMsgCallback videoMsgCallback = (ShortVideoView.VideoMsgCallback)videoMsgPlayerCallback;
            if(videoMsgCallback.isHide()) {
                Utils.debugFormat("##### stopAudioInVideo 2 msgUUid: %s ", videoMsgCallback.getMsgUUID());
                needStopByShortVideoView = false;
                // Resets the map entry built from the callback's own uuid and file, which may
                // differ from msgUUID and the view passed in.
                playingMap.put(videoMsgCallback.getMsgUUID() + videoMsgCallback.getVideoFilename(), false);
                voipAndroidManager.stopPlayingVideoMessage(videoMsgCallback.getVideoFilename(), false, true, videoMsgCallback);
            }
        }


        if(needStopByShortVideoView) {
            Utils.debug("##### stopAudioInVideo 3");
            // A null view or an empty file path ends the call only when the hidden-callback path
            // was not taken.
            if(null == shortVideoView) {
                return ;
            }
            String file = shortVideoView.getFileName();
            Utils.debug("##### stopAudioInVideo 4 filePath: " + file);
            if (Utils.isNull(file)){
                return;
            }
            Utils.debug("##### stopAudioInVideo 5");

            playingMap.put(msgUUID + file, false);
            // Marks the entry stopped before telling the view, and passes remainVideo through
            // unchanged.
            shortVideoView.stopPlayingVideoMessage(file, remainVideo, true);
        }

    }


    /**
     * Only clears an existing entry and never adds one. The key is msgUUID followed by the path,
     * which matches playAudioInVideo despite the parameter order.
     */
    public void changePlayingStatus(String videoPath, String msgUUID) {
        String playingKey = msgUUID + videoPath;
        if(playingMap.containsKey(playingKey)) {
            playingMap.put(playingKey, false);
        }
    }

    public boolean isAudioPlaying() {
        return isAudioPlaying;
    }

    /**
     * Calls equals on uuid, so uuid must not be null. isSame, by contrast, accepts null and
     * ignores the playing flag.
     */
    public boolean isAudioPlaying(String uuid) {
        return isAudioPlaying && uuid.equals(audioPlayingmsgUUID);
    }

    public boolean isSame(String uuid){

        if(null == uuid){
            return false;
        }
        if (null == audioPlayingmsgUUID){
            return false;
        }

        return uuid.equals(audioPlayingmsgUUID);
    }

    /**
     * Stops with remainVideo true and drops the view reference; the playing flag and uuid are left
     * for other methods to reset.
     */
    public void stopPlayCurrentVideoAudio(){
        if (audioPlayingVideo != null) {
            stopAudioInVideo(audioPlayingVideo, audioPlayingmsgUUID, true);
            audioPlayingVideo = null;
        }

    }

    /**
     * 清空当前的audioPlayingVideo，用于各种异常状态
     */
    public void clearAudioPlayingVideo(){
        audioPlayingVideo = null;
    }
    /**
     * 删除视频消息时停止当前视频的语音播放
     * @param uuid
     */
    public void stopPlayingDeletedVideo(String uuid){
        // The guards run in order: null uuid, no current uuid, flag not set. Playback stops only
        // when the uuid matches the current one.
        if (uuid == null){
            return;
        }
        if (audioPlayingmsgUUID == null){
            return;
        }

        if (!isAudioPlaying()){
            return;
        }

        if(TextUtils.equals(uuid, audioPlayingmsgUUID)){

            stopPlayCurrentVideoAudio();
        }
    }

    @Override
    public void audioPlayEnd() {
        // Clears only the flag; the uuid, the view reference and the map entry keep their values
        // until another call resets them.
        isAudioPlaying = false;
    }

    public String getAudioPlayingMsgUUID() {
        return audioPlayingmsgUUID;
    }

}
