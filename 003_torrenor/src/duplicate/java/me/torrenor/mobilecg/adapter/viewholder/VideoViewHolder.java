/*
 * Binds one video chat message to a recycled list row and drives its playback and downloads. bind
 * parses the message JSON into video data and its extra, sets up the ShortVideoView (thumbnail,
 * camera side, burn flag), then either plays a local file or, on Wi-Fi, fetches it through Tug and
 * plays it when done. Taps go to doPlayAudio, which either plays the audio in the video through
 * the shared VideoMessagePlayUtils or starts a download that plays when it finishes. Holder fields
 * (data, videoUrl, videoFileName, the two listeners) and the static lastClickVideoUrl let late
 * callbacks check whether the row still shows their message. Database writes run on the IO
 * BackgroundExecutor and deferred view work on UiThreadExecutor.
 */
package me.torrenor.mobilecg.adapter.viewholder;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvanix.proxy.JsonProxy;

import java.io.File;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.activity.view.ShortVideoView;
import me.torrenor.mobilecg.adapter.BaseChatListAdapter;
import me.torrenor.mobilecg.adapter.OnVideoPlayCallbackAdapter;
import me.torrenor.mobilecg.call.CallService;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.handler.AudioHandler;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.FileHandler;
import me.torrenor.mobilecg.handler.SpeakerHandler;
import me.torrenor.mobilecg.handler.VoipAndroidManager;
import me.torrenor.mobilecg.handler.interfaces.IAudioHandler;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.handler.interfaces.ISpeakerHandler;
import me.torrenor.mobilecg.handler.interfaces.IVideoMessagePlayUtils;
import me.torrenor.mobilecg.handler.interfaces.IVoipAndroidManager;
import me.torrenor.mobilecg.listener.ChatListEventListener;
import me.torrenor.mobilecg.listener.VideoPlayCallback;
import me.torrenor.mobilecg.model.VideoMessageData;
import me.torrenor.mobilecg.model.VideoMessageExtra;
import me.torrenor.mobilecg.tug.DownloadListener;
import me.torrenor.mobilecg.tug.Tug;
import me.torrenor.mobilecg.tug.TugDownloadListenerAdapter;
import me.torrenor.mobilecg.tug.TugTask;
import me.torrenor.mobilecg.util.AnimUtils;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.FileUtils;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.NetworkUtils;
import me.torrenor.mobilecg.util.UiThreadExecutor;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.VideoMessagePlayUtils;
import me.torrenor.mobilecg.util.interfaces.IAnimUtils;
import me.torrenor.mobilecg.util.interfaces.IFile;
import me.torrenor.mobilecg.util.interfaces.IImageUtils;
import me.torrenor.mobilecg.util.interfaces.INetwork;
import me.torrenor.voip.VoipAndroid;

/**
 * The config, context and chatListAdapterUtils fields used here are not declared in this class, so
 * they come from AvatarViewHolder or its parents; super.bind(data) runs first in bind.
 */
public class VideoViewHolder extends AvatarViewHolder {

    RelativeLayout relativeVideoItem;
    TextView txtTime;
    ImageView viewPlay;
    RelativeLayout rlVoicePlay;
    TextView txtDuring;
    ImageView switchHeadPhone;
    ImageView imgFail;
    ProgressBar imgLoading;
    ShortVideoView glViewVideo;
    TextView txtFlagForward;
    View imgUnread;
    IFileHandler fileHandler;
    IDBHandler dbHandler;
    IImageUtils imageUtils;
    IVideoMessagePlayUtils videoMessagePlayUtils;
    ISpeakerHandler speakerHandler;
    IAnimUtils animUtils;
    IAudioHandler audioHandler;
    IFile fileUtils;
    /**
     * Local copy of config.isLoudSpeaker(). setSpeakerSwitcher re-reads it from config and
     * btnSwitchSpeaker flips it.
     */
    private boolean isLoudSpeaker = true;
    /**
     * Set on every bind from the extra. Download and play callbacks read the field when they run,
     * so they see the latest bind, not the one that created them.
     */
    protected boolean isBurned = false;
    /**
     * True selects the voice-style row: rlVoicePlay takes taps and shows the duration and the
     * animated icon. False makes glViewVideo the tap target, and setPlayVoiceAnim and
     * setVoicePlayView return early.
     */
    private boolean isFrontCamera = true;
    IVoipAndroidManager voipAndroidManager;
    INetwork networkUtils;
    protected boolean isMine = false;
    /**
     * Assigned only after the message JSON parses, so a failed parse leaves the previous message
     * here.
     */
    protected DuduMessage data;
    protected VideoMessageData videoData;
    /**
     * The path last accepted by stopOldvideoAndSetVideoFileName. autoPlay and the end callback
     * compare file names against it.
     */
    private String videoFileName = null;
    /**
     * When non-empty at the next bind, both listeners are dropped. onAttachedToWindow uses it to
     * re-add a pending download.
     */
    private String videoUrl;
    /**
     * Last drawable id set on switchHeadPhone. 0 means none yet, so the first setSpeakerSwitcher
     * call always sets an image.
     */
    private int resourceId = 0;
    /**
     * Listener for the Wi-Fi prefetch started in bind. It clears this field when it finishes, but
     * only if it is still the current listener.
     */
    DownloadListener downloadListener;
    /**
     * Listener for the download started by a tap in doPlayAudio. onAttachedToWindow prefers it
     * over downloadListener.
     */
    DownloadListener playDownloadListener;
    /**
     * Static, so shared by every holder: the URL of the most recent tap that started a download. A
     * finished tap download plays audio only if its URL still matches.
     */
    private static String lastClickVideoUrl;

    /**
     * Services are fetched before the views are looked up. The switcher click wired in init_ uses
     * them only when tapped.
     */
    public VideoViewHolder(View itemView) {
        super(itemView);
        setIsRecyclable(true);
        initialize(itemView.getContext());
        init_(itemView);
    }

    /**
     * switchHeadPhone may be missing from the inflated layout, so its click listener is set only
     * when it was found.
     */
    private void init_(View itemView) {
        switchHeadPhone = (ImageView) itemView.findViewById(R.id.iv_headphone_switcher);
        viewPlay = (ImageView) itemView.findViewById(R.id.view_play);
        txtTime = (TextView) itemView.findViewById(R.id.txt_time);
        rlVoicePlay = (RelativeLayout) itemView.findViewById(R.id.rl_voice_play);
        txtFlagForward = (TextView) itemView.findViewById(R.id.txt_flag_forward);
        imgFail = (ImageView) itemView.findViewById(R.id.img_fail);
        txtDuring = (TextView) itemView.findViewById(R.id.txt_during);
        glViewVideo = itemView.findViewById(R.id.glview_video);
        imgLoading = (ProgressBar) itemView.findViewById(R.id.img_loading);
        imgUnread = itemView.findViewById(R.id.img_unread);
        relativeVideoItem = itemView.findViewById(R.id.relative_video_item);
        if (null != switchHeadPhone) {
            switchHeadPhone.setOnClickListener(v -> btnSwitchSpeaker());
        }
    }

    /**
     * Each collaborator is a singleton looked up from the item view's context, so every holder
     * shares the same instances.
     */
    private void initialize(Context ctx) {
        voipAndroidManager = VoipAndroidManager.getInstance_(ctx);
        networkUtils = NetworkUtils.getInstance(ctx);
        fileUtils = FileUtils.getInstance_(ctx);
        fileHandler = FileHandler.getInstance_(ctx);
        imageUtils = ImageUtils.getInstance_(ctx);
        animUtils = AnimUtils.getInstance_(ctx);
        speakerHandler = SpeakerHandler.getInstance_(ctx);
        audioHandler = AudioHandler.getInstance_(ctx);
        dbHandler = DBHandler.getInstance_(ctx);
        videoMessagePlayUtils = VideoMessagePlayUtils.getInstance_(ctx);
    }

    /**
     * Does nothing when the view already holds this file for the bound message's UUID; in that
     * case videoFileName keeps its old value. Example: the view holds file A for U1 and the new
     * call is A for U2. The pair differs, so videoFileName becomes A and the view is reset. The
     * file name A is kept and the UUID is cleared. Callers then set the file name and UUID
     * themselves.
     */
    private void stopOldvideoAndSetVideoFileName(String fileName) {
        if (!(TextUtils.equals(fileName, glViewVideo.getFileName()) && TextUtils.equals(data.getMsgUUID(), glViewVideo.getMsgUUID()))) {
            videoFileName = fileName;
            // A view without audio is stopped. One playing with audio is only reset, so audio
            // already running for a message continues.
            if (!glViewVideo.isWithAudio()) {
                glViewVideo.stopPlaying();
            } else {
                glViewVideo.resetShortVideoViewWithoutStopPlaying();
            }
            // The file name is cleared only when it differs; if only the UUID changed, the name
            // stays.
            if (!TextUtils.equals(fileName, glViewVideo.getFileName())) {
                glViewVideo.setFileName(null);
            }
            glViewVideo.setMsgUUID(null);
        }
    }


    /**
     * The VoIP manager's current player callback is reused when it belongs to the same file and
     * message UUID, which happens when a recycled row shows the message that is already playing.
     * The view is then re-attached and marked playing instead of restarting. Otherwise playback
     * starts, unless the message is burned. The parameter shadows the isBurned field.
     */
    private void autoPlay(boolean isBurned, String videoFilePath) {
        boolean needStartPlay = true;
        VoipAndroid.VideoMsgPlayerCallback callback = voipAndroidManager.getVideoMsgPlayerCallback();
        if (callback != null && callback instanceof ShortVideoView.VideoMsgCallback) {
            ShortVideoView.VideoMsgCallback videoMsgCallback = (ShortVideoView.VideoMsgCallback) callback;
            if (TextUtils.equals(videoFilePath, videoMsgCallback.getVideoFilename()) && TextUtils.equals(data.getMsgUUID(), videoMsgCallback.getMsgUUID())) {
                glViewVideo.setVideoMsgPlayerCallback(videoMsgCallback);
                glViewVideo.setWithAudio(true);
                glViewVideo.setIsVideoPlaying(true);
                videoMsgCallback.setHide(false);
                needStartPlay = false;
            }
        }

        if (needStartPlay && !isBurned) {
            glViewVideo.startPlayingVideoMessage(videoFilePath);
        }
    }

    /**
     * Order matters. Indicators and old listeners are reset, then the JSON is parsed. A null video
     * data or extra returns early, after only the superclass, sender and time parts have been
     * updated. After that the view is configured, the file is found or fetched, status is shown,
     * and the tap and end callbacks are wired.
     */
    public void bind(DuduMessage data, BaseChatListAdapter chatListAdapter, ChatListEventListener chatListEventListener) {
        if (null != imgFail) {
            imgFail.setVisibility(View.GONE);
        }
        if (null != imgLoading) {
            imgLoading.setVisibility(View.GONE);
        }

        // Dropping the old listeners means onAttachedToWindow will not re-add them, and their
        // self-clearing checks no longer match this holder.
        if (!TextUtils.isEmpty(videoUrl)) {
            videoUrl = null;
            downloadListener = null;
            playDownloadListener = null;
        }

        super.bind(data);
        // getSender() must be non-null here, since equals is called on it.
        isMine = data.getSender().equals(config.getUid());
        glViewVideo.setAcceptDecodeImage(true);
        glViewVideo.setSendByMe(isMine);
        chatListAdapterUtils.setTimeText(txtTime, data);
        if (!isMine) {
            chatListAdapterUtils.showSuccessUI(imgFail, imgLoading);
        }
        videoData = JsonProxy.fromJson(data.getMsgRaw(), VideoMessageData.class);
        if (null == videoData) {
            return;
        }
        this.data = data;
        String snapImage = videoData.getSnapUrl();
        videoUrl = videoData.getVideoUrl();
        String localVideo = videoData.getLocalVideo();
        VideoMessageExtra videoExtra = videoData.getExtra();
        if (null == videoExtra) {
            return;
        }
        // Extra type 1 is passed to the view as its jump-video flag.
        boolean isJumpVideo = videoExtra.getType() == 1;
        glViewVideo.setIsJumpVideo(isJumpVideo);
        isFrontCamera = videoExtra.isFront();
        // setBack receives the inverse of the front-camera flag.
        glViewVideo.setBack(!isFrontCamera);
        isBurned = videoExtra.isBurned();
        setVoicePlayView();
        glViewVideo.setThumbImage(null);
        glViewVideo.setThumbImageUrl(snapImage);
        glViewVideo.setTexture2(isBurned);

        // The stored localVideo path wins only if that file exists. Otherwise the cache path
        // derived from videoUrl is tried at the existence check below.
        if (TextUtils.isEmpty(localVideo) || !fileUtils.isFileExists(localVideo)) {
            localVideo = fileHandler.getLocalVideoFilePath(videoUrl);
        }

        Utils.debugFormat("VideoMessageBind id:%s localVideo: %s",data.getMsgUUID(),localVideo);

        // When the file is on disk, the old video is reset, this file and UUID are attached, and
        // autoPlay runs with videoFileName. That value is the new path unless the view already
        // held this exact pair.
        if (!TextUtils.isEmpty(localVideo) && new File(localVideo).exists()) {
            stopOldvideoAndSetVideoFileName(localVideo);

            glViewVideo.setFileName(localVideo);
            glViewVideo.setMsgUUID(data.getMsgUUID());

            autoPlay(isBurned, videoFileName);

        } else {
            //如果视频文件不存在并且remoteUrl 不为空，则去下载出来。
            if (!TextUtils.isEmpty(videoUrl)) {
                // The expected path is recorded and the old video stopped even when there is no
                // Wi-Fi. Only the download itself needs Wi-Fi.
                String videoPath = fileHandler.getLocalVideoFilePath(videoUrl);
                stopOldvideoAndSetVideoFileName(videoPath);
                if (networkUtils.isWifiAvailable()) {
                    Utils.debugFormat("ShortVideo: >> download video begin %s", videoUrl);
                    // The listener captures the message bound when it was created. On success it
                    // stores the path into that message whatever the row shows later, and it
                    // touches the view only while the holder's current videoUrl still equals the
                    // task URL.
                    downloadListener = new TugDownloadListenerAdapter() {
                        //strong reference
                        DuduMessage message = VideoViewHolder.this.data;

                        @Override
                        public void onDownloadSuccess(TugTask task) {
                            setMessageVideoFile(message, task.getLocalPath());
                            if (downloadListener == this) {
                                downloadListener = null;
                            }

                            // This guards against the holder having been rebound to another
                            // message while the download ran.
                            if (TextUtils.equals(videoUrl, task.getUrl())) {
                                stopOldvideoAndSetVideoFileName(task.getLocalPath());
                                glViewVideo.setFileName(task.getLocalPath());
                                glViewVideo.setMsgUUID(VideoViewHolder.this.data.getMsgUUID());
                                autoPlay(isBurned, videoFileName);
                            }
                        }

                        @Override
                        public void onDownloadFail(TugTask task) {
                            //download video failed: remove video listener
                            if (downloadListener == this) {
                                downloadListener = null;
                            }
                            Utils.debug("##### ShortVideo: >> download video failed ");
                        }
                    };
                    // The target path is the same derived path, so a later bind finds the file at
                    // the existence check.
                    Tug.getInstance().addTask(videoUrl, 2, videoPath, downloadListener);
                }

            }
        }

        long during = videoExtra.getDuration();
        videoExtra.getCostume();
        int readStatus = videoExtra.getReadStatus();
        if (isFrontCamera) {
            // The duration is shown only on voice-style rows, with a double-quote mark appended.
            txtDuring.setText(during + "\"");
        }
        // Own messages show send status. Received ones show the unread dot while readStatus is 0.
        if (isMine) {
            changeSendStatus();
        } else {
            if (imgUnread != null) {
                imgUnread.setVisibility(readStatus == 0 ? View.VISIBLE : View.GONE);
            }
        }
        // Copies made at bind time. end() compares them against the live fields, so a rebind or a
        // finished download that changes videoFileName stops the burn handling below. Example:
        // bound to burned file A, videoFileName later becomes B, end("A") leaves image decoding
        // on.
        boolean isVideoBurned = isBurned;
        String tmpVideoFileName = videoFileName;
        glViewVideo.setCallback(new OnVideoPlayCallbackAdapter() {
            @Override
            public void end(String fileName) {
                // Runs when playback of a file ends. If audio was still playing, CallService is
                // told that voice playback is over. The shared play state is then updated for this
                // view's file and message.
                Utils.debugFormat("ShortVideo audioPlay over fileName %s, videoFileName %s", fileName, videoFileName);
                if (videoMessagePlayUtils.isAudioPlaying()) {
                    Utils.debugFormat("ShortVideo recover live speaker");
                    CallService.getInstance().voiceMessagePlayOver();
                }
                videoMessagePlayUtils.audioPlayEnd();
                videoMessagePlayUtils.changePlayingStatus(glViewVideo.getFileName(), data.getMsgUUID());
                // Image decoding is turned off for a burned message only when its status is 1, 3,
                // 2 or -2 and the finished file matches both the bind-time and the current file
                // name.
                if (isVideoBurned && (data.getMsgStatus() == 1
                        || data.getMsgStatus() == 3
                        || data.getMsgStatus() == 2
                        || data.getMsgStatus() == -2)
                        && fileName.equals(tmpVideoFileName) && TextUtils.equals(tmpVideoFileName, videoFileName)) {
                    glViewVideo.setAcceptDecodeImage(false);
                }
                // The icon is reset only for this row's current file, so a callback for a file the
                // row no longer shows leaves it alone.
                if (fileName.equals(videoFileName)) {
                    setPlayVoiceAnim(isMine, false, isBurned, false);
                } else {
                    Utils.debug("ShortVideo audioPlay over file is not match");
                }
            }
        });
        // Both tap targets use the same double-click key, so a second tap on either one inside the
        // guard window is dropped.
        if (isFrontCamera) {

            rlVoicePlay.setOnClickListener(v -> {
                if (Utils.isFastDoubleClick("video.play.click")) {
                    return;
                }
                // 当前是语音播放消息
                doPlayAudio(data, chatListAdapter, chatListEventListener, videoData, videoExtra);

            });
        } else {
            glViewVideo.setOnClickListener(v -> {
                if (Utils.isFastDoubleClick("video.play.click")) {
                    return;
                }
                // 当前是视频播放消息
                doPlayAudio(data, chatListAdapter, chatListEventListener, videoData, videoExtra);
            });
        }

        // The first icon state follows whether the shared player is playing this message's UUID,
        // with animate false so a rebind shows no transition.
        if (videoMessagePlayUtils.isAudioPlaying(data.getMsgUUID())) {
            setPlayVoiceAnim(isMine, true, isBurned, false, false);
        } else {
            setPlayVoiceAnim(isMine, false, isBurned, false, false);
        }
    }

    /**
     * Posts doPlayAudio to the UI thread, because it is called from a download callback whose
     * thread this code does not assume.
     */
    void doPlayAudioInUI(DuduMessage data, BaseChatListAdapter chatListAdapter, ChatListEventListener chatListEventListener, VideoMessageData videoData, VideoMessageExtra videoExtra) {
        UiThreadExecutor.runTask(() -> doPlayAudioInUIImpl(data, chatListAdapter, chatListEventListener, videoData, videoExtra));
    }

    void doPlayAudioInUIImpl(DuduMessage data, BaseChatListAdapter chatListAdapter, ChatListEventListener chatListEventListener, VideoMessageData videoData, VideoMessageExtra videoExtra) {
        doPlayAudio(data, chatListAdapter, chatListEventListener, videoData, videoExtra);
    }

    /**
     * Returns at once without an event listener. If the view's file exists, its audio is played
     * through the shared player. Otherwise, if a URL is known, a tap download starts and plays
     * when it finishes.
     */
    void doPlayAudio(DuduMessage data, BaseChatListAdapter chatListAdapter, ChatListEventListener chatListEventListener, VideoMessageData videoData, VideoMessageExtra videoExtra) {
        Utils.debug("videoMsgDecodedImage doPlayAudio " + data.getMsgUUID());
        if (null == chatListEventListener) return;
        if (null != glViewVideo.getFileName() && fileUtils.isFileExists(glViewVideo.getFileName())) {
            // Only one message's audio runs at a time: playback for a different UUID is stopped
            // first. The same UUID is passed on to playAudioInVideo as it is.
            if (videoMessagePlayUtils.isAudioPlaying() && !videoMessagePlayUtils.isSame(data.getMsgUUID())) {
                Utils.debug("##### ShortVideo audioPlaying stop");
                videoMessagePlayUtils.stopPlayCurrentVideoAudio();
            }
            Utils.debugFormat("##### ShortVideo startPlay %s", glViewVideo.getFileName());
            videoMessagePlayUtils.playAudioInVideo(glViewVideo, data.getMsgUUID(), new VideoPlayCallback() {
                @Override
                public void onPlayStart() {
                    // Passes this message's UUID, burn flag and status to the view's player
                    // callback, so a recycled row can match it in autoPlay.
                    ShortVideoView.VideoMsgCallback videoMsgCallback = glViewVideo.getVideoMsgPlayerCallback();
                    if (null != videoMsgCallback) {
                        videoMsgCallback.setMsgUUID(data.getMsgUUID());
                        videoMsgCallback.setIsBurned(isBurned);
                        videoMsgCallback.setMsgStatus(data.getMsgStatus());
                    }
                    // changeSpeaker takes the negated loud-speaker flag, the same convention used
                    // in setSpeakerSwitcher and btnSwitchSpeaker.
                    speakerHandler.changeSpeaker(!config.isLoudSpeaker());
                    Utils.debugFormat("##### ShortVideo start");
                    setPlayVoiceAnim(isMine, true, isBurned, true, true);
                    changeVideoMessageReadStatus(isMine, data, videoData, videoExtra);
                    // setMsgDestroy acts only for burned messages.
                    if (data.isSend()) {
                        setMsgDestroy(isBurned, data, chatListAdapter);
                    }
                }

                @Override
                public void onPlayStop() {
                    Utils.debugFormat("##### ShortVideo stop");
                    setPlayVoiceAnim(isMine, false, isBurned, false, true);
                    CallService.getInstance().voiceMessagePlayOver();
                }
            });
        } else {
            if (!TextUtils.isEmpty(videoUrl)) {
                // Records this tap as the latest one across all holders; the download result is
                // checked against it.
                lastClickVideoUrl = videoUrl;
                chatListAdapterUtils.showLoadingUI(imgFail, imgLoading);
                Utils.debugFormat("ShortVideoDownload video downloading %d", data.getMsgId());
                playDownloadListener = new TugDownloadListenerAdapter() {
                    //strong reference
                    DuduMessage message = VideoViewHolder.this.data;

                    // Captured when the listener is created, that is, at tap time.
                    boolean clickInIdle = CallState.getInstance().isIdle();

                    @Override
                    public void onDownloadSuccess(TugTask task) {
                        // The path is stored in the captured message even if the row has been
                        // rebound since.
                        setMessageVideoFile(message, task.getLocalPath());
                        Utils.debugFormat("ShortVideoDownload video success %d", message.getMsgId());
                        // The indicators change only while the holder still shows the same message
                        // id.
                        if (message.getMsgId() == VideoViewHolder.this.data.getMsgId()) {
                            chatListAdapterUtils.showSuccessUI(imgFail, imgLoading);
                        }
                        // While the app is in the background the file is saved but nothing plays.
                        if (MainApp.wasInBackground) {
                            Utils.debugFormat("ShortVideoDownload appBackground %d", message.getMsgId());
                            return;
                        }

                        //当播放在idle时启动的时候，顺序播放完成，否则接着这个文件正在播放的
                        if ((clickInIdle && CallState.getInstance().isNotIdle()) || !TextUtils.equals(task.getUrl(), lastClickVideoUrl)) {
                            Utils.debugFormat("ShortVideoDownload living %d", message.getMsgId());
                            autoPlay(isBurned, task.getLocalPath());
                        } else {
                            if (playDownloadListener == this) {
                                playDownloadListener = null;
                            }
                            // On a rebound row the file is still recorded in the message, but
                            // nothing is attached to the view.
                            if (message.getMsgId() == VideoViewHolder.this.data.getMsgId()) {
                                stopOldvideoAndSetVideoFileName(task.getLocalPath());
                                glViewVideo.setFileName(task.getLocalPath());
                                glViewVideo.setMsgUUID(data.getMsgUUID());
                                doPlayAudioInUI(data, chatListAdapter, chatListEventListener, videoData, videoExtra);
                            } else {
                                Utils.debugFormat("ShortVideoDownload rebind %d", message.getMsgId());
                            }
                        }
                    }

                    @Override
                    public void onDownloadFail(TugTask task) {
                        Utils.debugFormat("ShortVideoDownload failed %d", message.getMsgId());
                        if (message.getMsgId() == VideoViewHolder.this.data.getMsgId()) {
                            chatListAdapterUtils.showFailUI(imgFail, imgLoading);
                        } else {
                            Utils.debugFormat("ShortVideoDownload rebind %d", message.getMsgId());
                        }
                        if (playDownloadListener == this) {
                            playDownloadListener = null;
                        }
                    }
                };
                // Same derived target path as in bind, so the stored path and later lookups agree.
                Tug.getInstance().addTask(videoUrl, 2, fileHandler.getLocalVideoFilePath(videoUrl), playDownloadListener);
            }

        }


    }

    /**
     * Runs on the IO executor, so the database write stays off the calling thread.
     */
    void setMessageVideoFile(DuduMessage data, String localVideo) {
        BackgroundExecutor.execute(() -> setMessageVideoFileImpl(data, localVideo), BackgroundExecutor.ThreadType.IO);
    }

    /**
     * Re-parses the stored raw JSON so only localVideo changes, then writes the raw JSON back into
     * the passed message object and saves it. A later bind reads this path first.
     */
    void setMessageVideoFileImpl(DuduMessage data, String localVideo) {
        Utils.debugFormat("ShortVideoDownload setVideoFile %d", data.getMsgId());
        VideoMessageData msgData = JsonProxy.fromJson(data.getMsgRaw(), VideoMessageData.class);
        if (null != msgData) {
            msgData.setLocalVideo(localVideo);
        }
        data.setMsgRaw(JsonProxy.toJson(msgData));
        dbHandler.updateDuduMessage(data);

    }

    /**
     * Only statuses -1, 4 and 1 change the indicators. Status 4 also makes imgFail resend the
     * message when tapped. Other statuses leave them as they are.
     */
    private void changeSendStatus() {
        switch (data.getMsgStatus()) {
            case -1:
                chatListAdapterUtils.changeTxtMsgUI(imgFail, imgLoading, -1);
                break;
            case 4:
                chatListAdapterUtils.changeTxtMsgUI(imgFail, imgLoading, 4);
                chatListAdapterUtils.clickToReSend(imgFail, data);
                break;
            case 1:
                chatListAdapterUtils.changeTxtMsgUI(imgFail, imgLoading, 1);
                break;
        }
    }

    /**
     * Acts only on received messages whose unread dot is showing. The dot's visibility serves as
     * the still-unread flag, so replaying does not rewrite the record. Sets readStatus 1,
     * re-serializes the raw JSON, saves it in the background and hides the dot.
     */
    private void changeVideoMessageReadStatus(boolean isMine, DuduMessage data, VideoMessageData videoData, VideoMessageExtra videoExtra) {
        if (isMine) {
            return;
        }
        if (imgUnread == null || imgUnread.getVisibility() == View.GONE) {
            return;
        }
        videoExtra.setReadStatus(1);
        videoData.setExtra(videoExtra);
        data.setMsgRaw(videoData.toJsonString());
        updateDuduMessage(data);
        imgUnread.setVisibility(View.GONE);
    }

    /**
     * For burned messages this sets status -2, saves it and asks the adapter to redraw this row's
     * position.
     */
    private void setMsgDestroy(boolean isBurned, DuduMessage data, BaseChatListAdapter chatListAdapter) {
        if (isBurned) {
            data.setMsgStatus(-2);
            updateDuduMessage(data);
            chatListAdapter.notifyItemChanged(getAdapterPosition());
        }
    }


    /**
     * Runs the database update on the IO executor instead of the calling thread.
     */
    void updateDuduMessage(DuduMessage msg) {
        BackgroundExecutor.execute(() -> updateDuduMessageImpl(msg), BackgroundExecutor.ThreadType.IO);
    }

    void updateDuduMessageImpl(DuduMessage msg) {
        dbHandler.updateDuduMessage(msg);
    }

    /**
     * Posts to the UI thread and always animates; used from playback and download callbacks.
     */
    void setPlayVoiceAnim(boolean isSendedByMe, boolean play, boolean isBurn, boolean changeAudioMode) {
        UiThreadExecutor.runTask(() -> setPlayVoiceAnimImpl(isSendedByMe, play, isBurn, changeAudioMode));
    }

    void setPlayVoiceAnimImpl(boolean isSendedByMe, boolean play, boolean isBurn, boolean changeAudioMode) {
        setPlayVoiceAnim(isSendedByMe, play, isBurn, changeAudioMode, true);
    }

    /**
     * The speaker button is updated for every row, and the voice icon only on voice-style rows.
     * isRight is true for own messages in left-to-right layouts and for others' messages in
     * right-to-left ones. Example: sent by me in RTL gives the left-side drawables.
     */
    private void setPlayVoiceAnim(boolean isSendedByMe, boolean play, boolean isBurn, boolean changeAudioMode, boolean animate) {

        displaySwitchSpeakerButton(play, changeAudioMode, animate);
        if (!isFrontCamera) return;
        boolean isRTL = Utils.getLayoutDirectionisRTL(viewPlay);
        boolean isRight = (isSendedByMe && !isRTL) || (!isSendedByMe && isRTL);
        if (play) {
            int rid = isRight ? (isBurn ? R.drawable.solrofen_anim_video_burn_r : R.drawable.solrofen_anim_chat_voice_r) :
                    (isBurn ? R.drawable.solrofen_anim_video_burn : R.drawable.solrofen_anim_chat_voice);
            viewPlay.setImageResource(rid);
            // The cast holds because each of the four play drawables chosen above is loaded as an
            // AnimationDrawable.
            AnimationDrawable animation = (AnimationDrawable) viewPlay.getDrawable();
            if (!animation.isRunning()) {
                animation.start();
            }
        } else {
            // The static icon is restored only if an animation is currently shown, so a row that
            // was never playing keeps its image.
            if (viewPlay.getDrawable() instanceof AnimationDrawable) {
                AnimationDrawable aniDrawable = (AnimationDrawable) viewPlay.getDrawable();
                if (aniDrawable.isRunning()) {
                    aniDrawable.stop();
                }

                int rid = isRight ? (isBurn ? R.drawable.solrofen_ic_action_video_white_r_full : R.drawable.solrofen_ic_action_audio_r_full) :
                        (isBurn ? R.drawable.solrofen_ic_action_video_full_white : R.drawable.solrofen_ic_action_audio_full);
                viewPlay.setImageResource(rid);
            }
        }
    }

    /**
     * For the background, burn takes precedence over sender. Duration text is white on burned rows
     * and black otherwise. The icon uses the same left/right rule as setPlayVoiceAnim.
     */
    private void setVoicePlayView() {
        if (!isFrontCamera) return;
        rlVoicePlay.setBackgroundResource(isBurned ? R.drawable.solrofen_selector_bg_video_voice_burn :
                isMine ? R.drawable.solrofen_selector_bg_video_voice : R.drawable.solrofen_selector_bg_video_voice_other);
        txtDuring.setTextColor(context.getResources().getColor(isBurned ? R.color.solrofen_bg_white : R.color.solrofen_bg_black));
        boolean isRTL = Utils.getLayoutDirectionisRTL(viewPlay);
        boolean isRight = (isMine && !isRTL) || (!isMine && isRTL);
        viewPlay.setImageResource(isRight ? (isBurned ? R.drawable.solrofen_ic_action_video_white_r_full : R.drawable.solrofen_ic_action_audio_r_full) :
                (isBurned ? R.drawable.solrofen_ic_action_video_full_white : R.drawable.solrofen_ic_action_audio_full));

    }

    /**
     * Returns null, so this row supplies no popup menu title.
     */
    protected String getPopMenuTitle(DuduMessage dataObj) {
        return null;
    }

    /**
     * Detaching does nothing here, so the download listeners stay held by this holder and can be
     * re-added in onAttachedToWindow.
     */
    @Override
    public void onDetachedFromWindow() {

    }

    /**
     * Re-adds at most one pending download for the bound URL, preferring the tap listener. A
     * listener that already cleared itself after finishing is not re-added.
     */
    @Override
    public void onAttachedToWindow() {
        if (!TextUtils.isEmpty(videoUrl)) {
            String videoPath = fileHandler.getLocalVideoFilePath(videoUrl);
            if (playDownloadListener != null) {
                Tug.getInstance().addTask(videoUrl, 2, videoPath, playDownloadListener);
            } else if (downloadListener != null) {
                Tug.getInstance().addTask(videoUrl, 2, videoPath, downloadListener);
            }
        }
    }

    /**
     * Re-syncs the local flag from config. When playVoice is true, audio routing is applied as
     * well. The icon depends on loud/headphone and then on burned/mine/other, with burn taking
     * precedence. Example: loud, not burned, mine gives the blue loudspeaker. The image is set
     * only when the id differs from resourceId.
     */
    private void setSpeakerSwitcher(boolean playVoice) {
        boolean lpbackSpeakerFlag = config.isLoudSpeaker();
        if (lpbackSpeakerFlag != isLoudSpeaker) {
            isLoudSpeaker = lpbackSpeakerFlag;
        }
        if (playVoice) {
            speakerHandler.changeSpeaker(!isLoudSpeaker);
        }

        int rid = isLoudSpeaker ? (isBurned ? R.drawable.solrofen_loudspeaker_red : (isMine ? R.drawable.solrofen_loudspeaker_blue : R.drawable.solrofen_loudspeaker)) :
                (isBurned ? R.drawable.solrofen_headphone_red : (isMine ? R.drawable.solrofen_headphone_blue : R.drawable.solrofen_headphone));
        if (resourceId != rid) {
            switchHeadPhone.setImageResource(rid);
            resourceId = rid;
        }
    }

    /**
     * With an earphone on, nothing here changes. For own messages, the fail and loading indicators
     * are hidden while playing and restored from the send status otherwise. The timeout argument
     * is passed to setSpeakerSwitcher as its playVoice flag.
     */
    private void displaySwitchSpeakerButton(boolean playVoice, boolean timeout, boolean animated) {
        if (speakerHandler.isEarphoneOn()) {
            return;
        }
        if (isMine) {
            if (playVoice) {
                imgFail.setVisibility(View.GONE);
                imgLoading.setVisibility(View.GONE);
            } else {
                changeSendStatus();
            }
        }
        setSpeakerSwitcher(timeout);
        animUtils.showEarImage(switchHeadPhone, playVoice, animated);
    }

    /**
     * The new value is the inverse of the config flag, not of the local field, so it follows any
     * change made elsewhere. Example: config loud is true, so the flag becomes false and
     * changeSpeaker(true) is called.
     */
    void btnSwitchSpeaker() {
        if (Utils.isFastDoubleClick()) {
            return;
        }

        // set speaker flag.
        isLoudSpeaker = !config.isLoudSpeaker();
        config.setIsLoudSpeaker(isLoudSpeaker);

        speakerHandler.changeSpeaker(!isLoudSpeaker);

        displaySwitchSpeakerButton(true, true, true);

    }


    /**
     * May return null when the layout has no switcher view.
     */
    public View getHeadPhoneSwitch() {
        return switchHeadPhone;
    }

    /**
     * Matches by message UUID. Returns false if either message is null, including before the first
     * bind that parsed successfully.
     */
    public boolean matchData(DuduMessage data) {
        if (this.data != null && data != null) {
            return TextUtils.equals(this.data.getMsgUUID(), data.getMsgUUID());
        } else {
            return false;
        }
    }
}
