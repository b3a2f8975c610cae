/*
 * Declares the facade over the VoIP layer. It covers MP3 and effect playback, audio and video
 * message recording and playback, camera preview, and one-to-one, group and live calls. It also
 * covers face beauty, Gaussian blur on VoipImage frames and conversion to Android Bitmaps. Most
 * features come as start and stop pairs, and several playback methods take VoipAndroid callback
 * types that receive results.
 */
package me.torrenor.mobilecg.handler.interfaces;

import android.graphics.Bitmap;

import me.torrenor.voip.VoipAndroid;
import me.torrenor.voip.VoipConfig;
import me.torrenor.voip.VoipImage;
import me.torrenor.voip.VoipStatistics;

public interface IVoipAndroidManager {
    public void initVoip(String p_strAppID);

    /**
     * This overload identifies the sound by an int and adds an MP3_TYPE; stopMp3File has matching
     * int and String forms.
     */
    public void playMp3File(int p_strFilePath, boolean p_bRepeat, boolean p_bEcho, boolean p_bReverb, VoipAndroid.MP3_TYPE p_oPaySource);

    public void stopMp3File(int p_strFilePath);

    public void pauseMp3();

    public void resumeMp3();

    public void playMp3File(String p_strFilePath, boolean p_bRepeat, boolean p_bEcho, boolean p_bReverb);

    /**
     * Adds a float volume to the repeat, echo and reverb flags used by playMp3File.
     */
    public void playAudioEffect(int p_strFilePath, boolean p_bRepeat, boolean p_bEcho, boolean p_bReverb, float p_fVolume);

    public void relaseAudioEffect();

    public void stopAllMp3Files();

    public void stopMp3File(String p_strFilePath);

    /**
     * Blurs a whole VoipImage at an integer level, while gaussBlurImagePart and gaussBlurARGB take
     * cut sizes or raw ARGB bytes with bounds.
     */
    public void gaussBlurImage(VoipImage yuvimage, int p_nlevel);

    public void disableAudioIO();

    public void enableAudioIO(boolean p_bRequestWakeLock);

    public void recordAudioMessage(String p_strAudioPath, VoipAndroid.AudioMsgRecorderCallback recorder);

    public void stopRecordingAudioMessage();

    /**
     * Returns an int for starting the camera preview; stopPreview reports completion through a
     * VoipComplete callback instead.
     */
    public int startPreview(boolean isFront);

    public void stopPreview(VoipComplete complete);

    public int switchCameraFrontBack(boolean isFront);

    public void startPlayingAudioMessage(String p_strPath, VoipAndroid.AudioMsgPlayerCallback callback);

    public void stopPlayingAudioMessage(boolean p_bIsUserActive);

    /**
     * Group calls identify the group and performer by int IDs and take a live server address;
     * startLiveCall uses int live and room IDs with a string user ID and auth code.
     */
    public void startGroupVideoCall(boolean audioOnly, boolean isSender, boolean isPerformerInit, int groupId, String displayName,
                                    int performerId, String userdatafilePath, String liveServerAddress);

    public void startLiveCall(int liveId, boolean waitForPerformerCall, boolean isSender, int roomId, String userId,
                              String realName, int initialPerformerId, String authCode);

    public void changeWatcherToActorInGroupVideo();

    /**
     * Separate receive-only switches exist for the whole call and for audio alone.
     */
    public void setReceiveOnly(boolean isReceiveOnly);

    public void setAudioRecvOnly(boolean isReceiveOnly);

    public int getAudioMessageDuration(String p_strAudioPath);

    public int getVideoMessageDuration(String p_strAudioPath);

    public void startCall(boolean isReconnection, boolean needPreview, int isSenderTD, String userdatafilePath, String PowerStatusString);

    public void stopCall();

    public void setQosParamter(String p_strQosInfo);

    public void holdVideoPipeline();

    public void resumeVideoPipeline();

    public void setUseEarpiece(boolean isUseEarpiece);

    public void registerAudioCallback(VoipAndroid.AudioCallback p_oCallback);

    public void registerVideoCallback(VoipAndroid.VideoCallback p_oCallback);

    /**
     * Face beauty settings are split into mode, light and redness, template strength and overall
     * strength, each an int.
     */
    public void setFaceBeautyMode(int p_nMode);

    public void setFaceBeautyLightAndColor(int lightening, int redness);

    public void setFaceBeautyTemplateStrength(int p_nStrength);

    public void setFaceBeautyStrength(int p_nStrength);

    void setGaussBlur(boolean isGaussBlur, int radius);

    public void setBluetooth(boolean isBluetooth);

    public VoipStatistics getStatistics();

    public void gaussBlurImagePart(VoipImage p_oVoipImage, int y, int u, int v, int p_nCutWidth, int p_nCutHeight);

    /**
     * Single-argument form; the four-argument overload also takes pixel and alpha byte arrays and
     * an existing Bitmap.
     */
    public Bitmap createBitmapWithVoipImage(VoipImage yuvimage);

    public void setGameMode(boolean isGameMode);

    public void updateVoipConfig(String p_strDuduConfig);

    public VoipConfig getConfig();

    /**
     * Works on a raw ARGB byte array with width, height, left, top, bottom, skip and zoom level;
     * no right edge is passed.
     */
    public void gaussBlurARGB(byte[] p_oBitmapData, int p_nWidth, int p_nHeight,
                              int p_nLeft, int p_nTop, int p_nBottom, int p_nSkip, int p_nZoomLevel);

    public void setQosParam(String param);

    public void resume();

    public void pause();

    public void setAudioMessageMaxDuration(int maxDuration);

    public void muteMicrophone();

    public void unmuteMicrophone();

    public void unmuteSpeaker();

    public void muteSpeaker();

    public void muteVoice();

    public void unMuteVoice();

    public void startRecordingVideoMessage(String p_strVideoFilePath, VoipAndroid.VideoMsgRecorderCallback callback);

    public void stopRecordingVideoMessage();

    public void setVideoMessageMaxDuration(int maxDuration);

    /**
     * Video message playback is keyed by file path with a live flag; the stop call also takes a
     * buffer-full flag and the same callback type.
     */
    public void startPlayingVideoMessage(String p_strVideoFilePath, boolean p_bIsliveVideo,
                                         VoipAndroid.VideoMsgPlayerCallback callback);

    public void stopPlayingVideoMessage(String p_strVideoFilePath, boolean p_bIsliveVedio,
                                        boolean isBufferFullNotify, VoipAndroid.VideoMsgPlayerCallback callback);

    public void stopAllPlayingVideoMessage();

    public void stopAllPlayingVideoMessage(boolean p_bIsUserActive);

    public VoipAndroid.VideoMsgPlayerCallback getVideoMsgPlayerCallback();

    public void restartAllPlayingVideoMessage();

    public void updateAudioMessageListener(VoipAndroid.AudioMsgPlayerCallback p_oAudioMsgPlayerCallback);

    public void updateVideoMessageListener(VoipAndroid.VideoMsgPlayerCallback p_oVideoMsgPlayerCallback);

    public Bitmap createBitmapWithVoipImage(VoipImage p_oVoipImage, byte[] p_oPixels, byte[] p_pAlpha, Bitmap p_oBitmap);

    public boolean isRecordingShortVideo();

    public boolean handleGoBackToDesktop();

    public void clearAllPlayingVideo();

    public boolean createAvatarImageWithPicture(String p_strPicPath, String p_strBackgroundPicPath,
                                                String p_strOutFile, String p_strTemplatePath, String p_strExtraInfo);

    /**
     * Returns an int and takes the picture and background paths used for a dynamic avatar;
     * unprepareRecordingVideoMessage is its counterpart.
     */
    public int prepareRecordingVideoMessage(boolean needDynamicAvatar, String pictureFilePath,
                                            String backgroundPath);

    public void changeAvatarTemplate(String directoryOfTemplate);

    public void unprepareRecordingVideoMessage();

    public void resetSpecialAudioDevice();

    public void setLocalVideo(VoipAndroid.WindowSizeLevel level, int surface);

    public void setRemoteVideo(VoipAndroid.WindowSizeLevel level);

    public void stopPlayingVideoMessage();

    public void performerJoinInGroupCall(int performerId);

    public void performerQuitGroupCall(int performerId);

    /**
     * Live video start and stop both return a boolean and take a VideoMsgPlayerCallback.
     */
    public boolean startLiveVideo(String url, VoipAndroid.VideoMsgPlayerCallback callback);

    public boolean stopLiveVideo(String p_strVideoFilePath, VoipAndroid.VideoMsgPlayerCallback callback);

    public void setVideoCaptureRotationOffset(int p_nOffset);
}
