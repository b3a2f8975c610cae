/*
 * Binds one voice-message row in a chat list. It sizes the bubble by playback length, picks bubble
 * and icon drawables from sender and layout direction, shows unread and send-status markers, and
 * drives a speaker/earpiece switcher. bind drops any Tug listener left from the row's previous
 * message and starts a background download when the audio file is not on disk. A tap either plays
 * through ChatListEventListener or downloads with play-on-finish, and download callbacks write the
 * local path and status into the message and persist it through dbHandler. audioUrl and
 * downloadListener are shared by bind, the download callbacks and the attach/detach hooks, which
 * unsubscribe and resubscribe the same listener as the row scrolls.
 */
package me.torrenor.mobilecg.adapter.viewholder;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.handler.AudioHandler;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.util.FileHandler;
import me.torrenor.mobilecg.handler.SpeakerHandler;
import me.torrenor.mobilecg.handler.interfaces.IAudioHandler;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.handler.interfaces.ISpeakerHandler;
import me.torrenor.mobilecg.listener.ChatListEventListener;
import me.torrenor.mobilecg.model.DuduMessageExtra;
import me.torrenor.mobilecg.tug.DownloadListener;
import me.torrenor.mobilecg.tug.Tug;
import me.torrenor.mobilecg.tug.TugDownloadListenerAdapter;
import me.torrenor.mobilecg.tug.TugTask;
import me.torrenor.mobilecg.util.AnimUtils;
import me.torrenor.mobilecg.util.FileUtils;
import me.torrenor.mobilecg.util.UiThreadExecutor;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IAnimUtils;
import me.torrenor.mobilecg.util.interfaces.IFile;

public class AudioViewHolder extends AvatarViewHolder {
    TextView txtTime;

    ImageView imgAudio;
    TextView tvTimeInterval;
    RelativeLayout rlAudio;
    ImageView imgFail;
    ProgressBar imgLoading;
    ImageView ivAudioUnread;

    ImageView switchHeadPhone;
    /**
     * Mirrors config.isLoudSpeaker(); it is refreshed from config before each use rather than
     * trusted across calls.
     */
    private boolean isLoudSpeaker;
    /**
     * Drawable last put on switchHeadPhone, 0 before the first one; changeSwitchHeadPhoneImg
     * compares against it so an unchanged icon is not reloaded.
     */
    private int resourceId = 0;
    private boolean isMine = false;
    private DuduMessage data;
    /**
     * Last isStart value passed to setAudioView; changeSendStatus does nothing while it is true,
     * so status icons stay hidden during playback.
     */
    private boolean isPlaying = false;

    IAudioHandler audioHandler;
    IDBHandler dbHandler;
    /**
     * File URL with its query removed; used as the Tug task and listener key and matched against
     * each callback's task URL.
     */
    private String audioUrl;
    /**
     * Listener registered with Tug for audioUrl; set to null once it reports success or failure,
     * which stops onAttachedToWindow from re-adding a finished download.
     */
    private DownloadListener downloadListener;
    private ChatListEventListener chatListEventListener;

    IFile fileUtils;
    /**
     * Fraction of screen width used by the longest voice bar (a 60-second message).
     */
    private static final double MAX_AUDIO_TIMELINE_RATE = 0.65;
    /**
     * Durations above this many seconds are clamped before computing the bar width.
     */
    private static final int MAX_AUDIO_TIME = 60;
    ISpeakerHandler speakerHandler;
    IFileHandler fileHandler;
    IAnimUtils animUtils;

    public AudioViewHolder(View itemView) {
        super(itemView);
        imgFail = (ImageView) itemView.findViewById(R.id.img_fail);
        tvTimeInterval = (TextView) itemView.findViewById(R.id.tv_time_interval);
        txtTime = (TextView) itemView.findViewById(R.id.txt_time);
        ivAudioUnread = (ImageView) itemView.findViewById(R.id.iv_audio_unread);
        imgLoading = (ProgressBar) itemView.findViewById(R.id.img_loading);
        switchHeadPhone = (ImageView) itemView.findViewById(R.id.iv_headphone_switcher);
        rlAudio = (RelativeLayout) itemView.findViewById(R.id.rl_audio);
        imgAudio = (ImageView) itemView.findViewById(R.id.img_audio);

        // The switcher view may be missing from the row layout, so the click handler is attached
        // only when it was found.
        if (switchHeadPhone != null) {
            switchHeadPhone.setOnClickListener(
                    v -> btnSwitchSpeaker()
            );
        }

        fileUtils = FileUtils.getInstance_(context);
        fileHandler = FileHandler.getInstance_(context);
        animUtils = AnimUtils.getInstance_(context);
        speakerHandler = SpeakerHandler.getInstance_(context);
        audioHandler = AudioHandler.getInstance_(context);
        dbHandler = DBHandler.getInstance_(context);
    }

    @SuppressLint("RtlHardcoded")
    public void bind(final DuduMessage data, ChatListEventListener chatListEventListener) {
        if (imgFail != null) {
            imgFail.setVisibility(View.GONE);
        }
        if (imgLoading != null) {
            imgLoading.setVisibility(View.GONE);
        }

        Utils.debugFormat("CGTEST: AudioViewHolder - bind: data raw: %s viewholder: %s", data.getMsgRaw(), this);

        // A recycled holder may still hold a listener for the previous message's URL; removing it
        // here stops that download from reporting into this row.
        if (!TextUtils.isEmpty(audioUrl)) {
            Utils.debugFormat("CGTEST: AudioViewHolder - bind audiourl: %s remove listener: %s", audioUrl,
                    downloadListener);
            Tug.getInstance().removeListener(audioUrl, downloadListener);
            audioUrl = null;
            downloadListener = null;
        }

        super.bind(data);
        this.chatListEventListener = chatListEventListener;
        this.data = data;
        audioUrl = data.getFileUrl();

        // 去除url后面的参数
        if (audioUrl.indexOf('?') > 0) {
            audioUrl = audioUrl.substring(0, audioUrl.indexOf('?'));
        }

        chatListAdapterUtils.setTimeText(txtTime, data);

        // Own messages are those whose sender equals the configured uid; this choice drives the
        // bubble, the icon orientation, the duration source and the long-click menu.
        isMine = data.getSender().equals(config.getUid());

        // 设置气泡背景
        rlAudio.setBackgroundResource(getLayoutbackground(isMine));

        setImgAudioResource(isMine);

        rlAudio.setOnClickListener(
                v -> {
                    if (null == chatListEventListener) {
                        return;
                    }
                    // A ready file plays at once and starts the animation with the speaker
                    // switcher; otherwise the download is started with needPlay true, so playback
                    // begins from onDownloadSuccess.
                    if (isAudioFileReady()) {
                        Utils.debug("AudioViewHolder audio file is ready and will play");
                        chatListEventListener.onVoiceClick(data, isMine);
                        setAudioView(imgAudio, isMine, true, true, true);
                    } else {
                        Utils.debug("AudioViewHolder audio file is not ready and will download");
                        downloadAudioFile(data, true);
                    }
                }
        );

        DuduMessageExtra extra = data.getExtra();

        // 如果本地没有语音文件，马上开始后台下载
        if (extra.getSrcFile() == null || !fileUtils.isFileExists(extra.getSrcFile())) {
            downloadAudioFile(data, false);
        }

        // 语音播放长度(秒)
        int time_interval = 0;

        // 自己发送的消息
        if (isMine) {
            // Own messages read the duration from the extra, and 0 is shown as 1 second.
            if (extra != null) {
                time_interval = extra.getTimeInternal();
            }
            if (time_interval == 0) {
                time_interval = 1;
            }
        } else {
            // Received messages carry the duration after "={" in the URL, e.g. "…?t={12}" splits
            // into ["…?t", "12}"] and gives 12; a missing part, "0" or an unparsable value all
            // show 1 second.
            String[] splits = data.getFileUrl().split("=\\{");
            String times = null;
            if (splits.length > 1) {
                times = splits[1].replace("}", "");
            }
            if (TextUtils.equals(times, "0") || Utils.isNull(times)) {
                time_interval = 1;
            } else {
                try {
                    time_interval = Integer.parseInt(times);
                } catch (Exception e) {
                    time_interval = 1;
                }
            }
            // 设置未播放标记
            if (!Utils.isNull(extra) &&
                    !Utils.isNull(extra.getUnreadStaus()) &&
                    extra.getUnreadStaus().equals("read")) {
                ivAudioUnread.setVisibility(View.INVISIBLE);
            } else {
                ivAudioUnread.setVisibility(View.VISIBLE);
            }
        }

        // 设置语音时间(秒)
        tvTimeInterval.setText(time_interval + "\"");

        // 显示动画
        if (extra != null) {
            // Bit 1 of the animation flags means playing and bit 2 means animate the switcher;
            // e.g. 3 restores a playing row with animation, and 0 shows the static icon.
            boolean isStart = ((extra.getAnimation() & 1) > 0);
            boolean isAnim = ((extra.getAnimation() & 2) > 0);
            setAudioView(imgAudio, isMine, isStart, false, isAnim);
        }

        // 语音时间和播放条长度比例
        int audioWidth = getAudioLineLengthByDuration(time_interval);

        // 设置Relative布局基本参数
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)rlAudio.getLayoutParams();
        // Only the width is changed, in pixels, from getAudioLineLengthByDuration; the layout
        // params object is the view's own, so no setLayoutParams call follows.
        params.width = audioWidth;

        // Send-status icons (failed, loading, resend) apply only to messages this user sent.
        if (isMine) {
            changeSendStatus();
        }

        if(isMine) {
            // Own and received bubbles get different long-press handlers, both given the menu
            // title from getPopMenuTitle.
            chatListAdapterUtils.mediaLongClick(rlAudio, data, getPopMenuTitle(data));
        } else {
            chatListAdapterUtils.viewLongClick(rlAudio, data, getPopMenuTitle(data));
        }
    }

    private int getLayoutbackground (boolean isMine) {
        try {
            // Picks one of four bubble selectors from sender and layout direction; if the
            // direction check throws, the left-to-right pair is used.
            if (Utils.getLayoutDirectionisRTL(avatarView)) {
                if (isMine) {
                    return R.drawable.solrofen_selector_bg_chat_rtl_my;
                } else {
                    return R.drawable.solrofen_selector_bg_chat_rtl_other;
                }
            } else {
                if(isMine) {
                    return R.drawable.solrofen_selector_bg_chat_my;
                } else {
                    return R.drawable.solrofen_selector_bg_chat_other;
                }
            }
        } catch (Exception e) {
            if(isMine) {
                return R.drawable.solrofen_selector_bg_chat_my;
            } else {
                return R.drawable.solrofen_selector_bg_chat_other;
            }
        }
    }


    private void setImgAudioResource(boolean isMine) {
        boolean isRTL = Utils.getLayoutDirectionisRTL(imgAudio);
        // The icon points right when exactly one of "mine" and "RTL" holds: own in LTR or received
        // in RTL.
        boolean isRight = ((isMine && !isRTL) || (!isMine && isRTL));
        imgAudio.setImageResource(isRight?R.drawable.solrofen_ic_action_audio_r_full:R.drawable.solrofen_ic_action_audio_full);
    }

    /**
     * 判断语音文件是否加载
     * @return true：加载完成，使用方可以播放语音了。false：文件未下载完成
     */
    private boolean isAudioFileReady() {
        // A received message with status 4, which onDownloadFail sets, counts as not ready even if
        // a file exists, so a tap downloads it again.
        if (!isMine && data.getMsgStatus() == 4) {
            return false;
        }

        DuduMessageExtra extra = data.getExtra();

        // downloadAudioFile fills srcFile before the download finishes, so the path alone does not
        // mean ready; the file must also exist.
        if (extra.getSrcFile() != null && fileUtils.isFileExists(extra.getSrcFile())) {
            return true;
        }

        return false;
    }

    protected String getPopMenuTitle(DuduMessage message) {
        // Returns null here, so both long-press handlers in bind get a null title unless a
        // subclass overrides this.
        return null;
    }

    /**
     * 根据语音时间设置语音条长度
     * @param duration 语音播放时间（秒）
     * @return 语音条长度（px）
     */
    private int getAudioLineLengthByDuration (int duration) {
        // Worked example with minWidth 100 px and screen width 1000: maxWidth 650, rate1
        // (520-100)/29 ≈ 14.48, rate2 130/30 ≈ 4.33. Then 1 s gives 100, 10 s gives 230, 30 s
        // gives 520 (80% of max), 45 s gives 585, and 60 s or more gives 650, exactly maxWidth.
        if (duration > MAX_AUDIO_TIME) {
            duration = MAX_AUDIO_TIME;
        }
        Resources res = context.getApplicationContext().getResources();
        // 最小滑动块的长度（px）
        int minWidth = res.getDimensionPixelSize(R.dimen.solrofen_chat_audio_w);
        // 最大滑动块的长度（px）
        int maxWidth = (int) (config.getScreenWidth() * MAX_AUDIO_TIMELINE_RATE);
        // PART 1 语音时长 1 - 30 秒时候，滑动块占总长度的80%
        double rate1 = (maxWidth * 0.80 - minWidth) / 29;
        // PART 2 语音时长 大于30 秒，滑动块占总长度的20%
        double rate2 = (maxWidth * 0.20) / 30;
        // 时间 0 - 1 秒，按照最小滑动块来显示
        if (duration <= 1) {
            return minWidth;
        } else if (duration > 1 && duration <= 30) {
            return (int) (rate1 * (duration - 1) + minWidth);
        } else {
            return (int) (rate1 * (29) + rate2 * (duration - 30) + minWidth);
        }
    }

    /**
     * @param imgAudio         语音条资源
     * @param isMine           是否为我发出的语音
     * @param isStart          是否开启动画
     * @param doChangeSpeaker  是否改变扬声器设置
     * @param needAnim         是否需要动画
     */
    private void setAudioView(ImageView imgAudio, boolean isMine, boolean isStart,
                              boolean doChangeSpeaker, boolean needAnim) {
        // Updates switcher visibility and status icons first, so displaySwitchSpeakerButton and
        // changeSendStatus still see the previous isPlaying value.
        displaySwitchSpeakerButton(isStart, doChangeSpeaker, needAnim);

        boolean isRTL = Utils.getLayoutDirectionisRTL(imgAudio);

        this.isPlaying = isStart;

        if (isStart) {
            // Stops any running animation and clears the image, so the new animation resource
            // gives a fresh drawable that starts from its first frame.
            Drawable drawable = imgAudio.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).stop();
            }
            // 清空图片，刷新动画
            imgAudio.setImageDrawable(null);
            int resId = ((isMine && !isRTL) || (!isMine && isRTL)) ?
                    R.drawable.solrofen_anim_chat_voice_r : R.drawable.solrofen_anim_chat_voice;
            imgAudio.setImageResource(resId);
            AnimationDrawable animationDrawable = (AnimationDrawable) imgAudio.getDrawable();
            if (!animationDrawable.isRunning()) {
                animationDrawable.start();
            }
        } else {
            // On stop, the static icon is restored only if an animation is showing; a row already
            // showing the static icon is left alone.
            if (imgAudio.getDrawable() instanceof AnimationDrawable) {
                AnimationDrawable animationDrawable = (AnimationDrawable) imgAudio.getDrawable();
                animationDrawable.stop();
                imgAudio.setImageDrawable(null);
                int resId = ((isMine && !isRTL) || (!isMine && isRTL)) ?
                        R.drawable.solrofen_ic_action_audio_r_full : R.drawable.solrofen_ic_action_audio_full;
                imgAudio.setImageResource(resId);
            }
        }
    }

    /**
     * 改变扬声器切换按钮状态
     */
    private void changeSwitchHeadPhoneImg(boolean doChangeSpeaker) {
        isLoudSpeaker = config.isLoudSpeaker();

        // Blue variants mark own messages; the loudspeaker or headphone icon follows the stored
        // preference.
        int targetResource =
                isLoudSpeaker ?
                        (isMine ? R.drawable.solrofen_loudspeaker_blue : R.drawable.solrofen_loudspeaker) :
                        (isMine ? R.drawable.solrofen_headphone_blue : R.drawable.solrofen_headphone);

        if(resourceId != targetResource) {
            Utils.debug("AudioViewHolder changeSwitchHeadPhoneImg resourceId " + resourceId + " targetResource " + targetResource);
            switchHeadPhone.setImageResource(targetResource);
            resourceId = targetResource;
        }
    }

    /**
     * 改变音频消息状态
     */
    private void changeSendStatus() {
        // While playing, the failed and loading icons stay hidden; displaySwitchSpeakerButton
        // hides them when playback starts.
        if(isPlaying) {
            return;
        }

        // Status -1 and 1 only update the icons; 4 also makes the fail icon resend the message.
        // Other values, such as the 5 set when a download begins, leave the icons unchanged.
        switch (data.getMsgStatus()) {
            case -1:
                chatListAdapterUtils.changeTxtMsgUI(imgFail, imgLoading, -1);
                break;
            case 1:
                chatListAdapterUtils.changeTxtMsgUI(imgFail, imgLoading, 1);
                break;
            case 4:
                chatListAdapterUtils.changeTxtMsgUI(imgFail, imgLoading, 4);
                chatListAdapterUtils.clickToReSend(imgFail, data);
                break;
        }
    }

    /**
     * 显示切换扬声器和听筒的按钮
     * @param show  是否显示
     * @param doChangeSpeaker  是否改变扬声器设置
     * @param needAnim  是否需要动画
     */
    private void displaySwitchSpeakerButton(boolean show, boolean doChangeSpeaker, boolean needAnim) {
        // With an earphone reported on, the switcher is always hidden and only the own-message
        // icons are cleared for playback; no speaker image or animation is applied.
        if (speakerHandler.isEarphoneOn()) {
            if (show && isMine) {
                imgFail.setVisibility(View.GONE);
                imgLoading.setVisibility(View.GONE);
            }
            switchHeadPhone.setVisibility(View.GONE);
            return;
        }

        // For own messages, playback hides the status icons; otherwise changeSendStatus restores
        // them.
        if (isMine) {
            if (show) {
                imgFail.setVisibility(View.GONE);
                imgLoading.setVisibility(View.GONE);
            } else {
                changeSendStatus();
            }
        }

        isLoudSpeaker = config.isLoudSpeaker();

        changeSwitchHeadPhoneImg(doChangeSpeaker);
        animUtils.showEarImage(switchHeadPhone, show, needAnim);
    }

    /**
     * 点击切换扬声器和听筒
     */
    void btnSwitchSpeaker() {
        // Ignores rapid repeat taps so the preference is not flipped twice.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        // Flips the stored preference first; changeSpeaker is then called with the inverse of the
        // new loudspeaker flag, and the icon is refreshed with animation.
        isLoudSpeaker = !config.isLoudSpeaker();
        config.setIsLoudSpeaker(isLoudSpeaker);

        speakerHandler.changeSpeaker(!isLoudSpeaker);

        changeSwitchHeadPhoneImg(true);
        animUtils.showEarImage(switchHeadPhone, true, true);
    }

    /**
     * Exposes the switcher view to callers outside this holder.
     */
    public View getHeadPhoneSwitch() {
        return switchHeadPhone;
    }

    /**
     * 下载音频文件
     * @param message  语音消息
     * @param needPlay 下载完成后是否播放
     */
    private void downloadAudioFile(final DuduMessage message, final boolean needPlay) {
        DuduMessageExtra extra = message.getExtra();
        // With no usable path on the message, the expected local path for the URL is stored in the
        // extra before the download, so later checks look at that location.
        if (extra.getSrcFile() == null || !fileUtils.isFileExists(extra.getSrcFile())) {
            // 消息对象没有可用的文件路径时，使用本地音频文件路径
            String filePath = fileHandler.getLocalAudioFilePath(message.getFileUrl());
            Utils.debugFormat("CGTEST: [before download] msgUUID: %s ,filePath: %s", message.getMsgUUID(), filePath);

            extra.setSrcFile(filePath);
            message.setExtra(extra);
        }

        // 标记消息:"下载本地音频文件"
        message.setMsgStatus(5);

        final String filePath = fileHandler.getLocalAudioFilePath(message.getFileUrl());
        audioUrl = message.getFileUrl();
        // 去除url后面的参数
        if (audioUrl.indexOf('?') > 0) {
            audioUrl = audioUrl.substring(0, audioUrl.indexOf('?'));
        }

        // Drops this holder's earlier listener for the same URL before a new one is created.
        Tug.getInstance().removeListener(audioUrl, downloadListener);

        downloadListener =
                new TugDownloadListenerAdapter() {
                    @Override
                    public void onDownloadSuccess(TugTask downloadTask) {
                        // Clears the field only if it still holds this listener, because a later
                        // call may already have replaced it.
                        if (AudioViewHolder.this.downloadListener == this) {
                            AudioViewHolder.this.downloadListener = null;
                        }
                        // The holder may have been rebound to another message; a callback for a
                        // URL it no longer shows is ignored, leaving the captured message
                        // unchanged.
                        if (!TextUtils.equals(audioUrl, downloadTask.getUrl())) {
                            return;
                        }

                        DuduMessageExtra extra = message.getExtra();
                        if(null == extra) {
                            extra = new DuduMessageExtra();
                        }
                        // Stores the path Tug reports, sets status 1 and persists it, so
                        // isAudioFileReady passes on the next tap or rebind.
                        extra.setSrcFile(downloadTask.getLocalPath());
                        message.setExtra(extra);
                        message.setMsgStatus(1);
                        dbHandler.updateDuduMessage(message);
                        if (needPlay) {
                            // playAudio posts to the UI thread executor before touching views.
                            playAudio();
                        }
                    }

                    @Override
                    public void onDownloadFail(TugTask downloadTask) {
                        if (AudioViewHolder.this.downloadListener == this) {
                            AudioViewHolder.this.downloadListener = null;
                        }
                        if (!TextUtils.equals(audioUrl, downloadTask.getUrl())) {
                            return;
                        }

                        // Status 4 is persisted; isAudioFileReady then reports received messages
                        // as not ready, and changeSendStatus shows the resend control on own ones.
                        message.setMsgStatus(4);
                        dbHandler.updateDuduMessage(message);
                    }

                    @Override
                    public void onDownloadProgress(TugTask downloadTask) {
                        if (!TextUtils.equals(audioUrl, downloadTask.getUrl())) {
                            return;
                        }

                        // Progress only sets status -1 in memory; it is not written to the
                        // database.
                        message.setMsgStatus(-1);
                    }
                };
        // Queues the download for the stripped URL into the local audio path, with this holder's
        // listener attached.
        Tug.getInstance().addTask(audioUrl, 3, filePath, downloadListener);
    }

    /**
     * 播放录音
     */
    void playAudio() {
        // Runs playAudio_ through UiThreadExecutor, so download callbacks can trigger playback.
        UiThreadExecutor.runTask(
            () -> playAudio_()
        );
    }

    void playAudio_() {
        // Same effect as tapping a ready file: notify the listener, then start the animation and
        // speaker switcher.
        if (chatListEventListener != null) {
            chatListEventListener.onVoiceClick(data, isMine);
            setAudioView(imgAudio, isMine, true, true, true);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // 取消网络任务的监听
        if (!TextUtils.isEmpty(audioUrl)) {
            Utils.debugFormat("CGTEST: onDetachedFromWindow - audioUrl: %s downloadListener: %s viewholder: %s", audioUrl, downloadListener, this);
            Tug.getInstance().removeListener(audioUrl, downloadListener);
        }
    }

    @Override
    public void onAttachedToWindow() {
        // 重新显示出来的item，重新监听网络任务的返回
        if (!TextUtils.isEmpty(audioUrl) && data != null && downloadListener != null) {
            String filePath = fileHandler.getLocalAudioFilePath(data.getFileUrl());
            Utils.debugFormat("CGTEST: onAttachedToWindow audioUrl: %s filePath: %s data raw: %s downloadListener: %s viewholder: %s", audioUrl, filePath, data.getMsgRaw(), downloadListener, this);
            Tug.getInstance().addTask(audioUrl, 3, filePath, downloadListener);
        }
    }
}
