/*
 * Drives a hold-to-talk voice button: a touch listener shows a full-screen overlay that lets
 * touches pass through, starts recording after a 400 ms hold, and on release sends, cancels or
 * rejects the clip. A RecorderStatus field moves from idle to starting, recording and stoping, or
 * to canceling, and back to idle; touch handlers and recorder callbacks both read and write it. A
 * release that arrives before the recorder has actually started is turned into a cancel once it
 * does. Recorded data is streamed block by block to the file send manager while recording. A long
 * enough clip is passed as a duration and a path to the registered OnAudioRecordedListener.
 * initAudioRecorderButton must run before the overlay methods, since it supplies the inflater,
 * resources and anchor button they use.
 */
package me.torrenor.mobilecg.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.actions.FileSendManager;
import me.torrenor.mobilecg.actions.interfaces.IFileSendManager;
import me.torrenor.mobilecg.adapter.AnimationListenerAdapter;
import me.torrenor.mobilecg.constant.RecorderStatus;
import me.torrenor.mobilecg.handler.AudioRecorder;
import me.torrenor.mobilecg.handler.CameraHandler;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.util.FileHandler;
import me.torrenor.mobilecg.handler.VoipAndroidManager;
import me.torrenor.mobilecg.handler.interfaces.IAudioRecorder;
import me.torrenor.mobilecg.handler.interfaces.IAudioWindCallback;
import me.torrenor.mobilecg.handler.interfaces.ICamera;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.handler.interfaces.IVoipAndroidManager;
import me.torrenor.mobilecg.listener.AudioRecordListener;
import me.torrenor.mobilecg.listener.OnAudioRecordedListener;
import me.torrenor.mobilecg.util.interfaces.IAudioRecordHelper;
import me.torrenor.mobilecg.views.AudioProgressView;
import me.torrenor.mobilecg.views.MicView;

/**
 * Also receives microphone level callbacks as an IAudioWindCallback while registered with the
 * camera handler, from onRecordStart until onRecordOver or onRecordFail; only audioDB acts on
 * them.
 */
public class AudioRecordHelper implements IAudioRecordHelper,IAudioWindCallback {

    IAudioRecorder audioRecorder;
    IVoipAndroidManager voipAndroidManager;
    ICamera cameraHandler;
    Context context;
    IFileSendManager fileSendManager;
    private MicView micView;
    private RelativeLayout relativeTrash;
    private TextView tvTrashTip;
    private AudioProgressView apvProgress;
    private RelativeLayout audioRecordWindowContainer;
    private RelativeLayout alertContainer;
    private RelativeLayout trashCotainer;
    private LayoutInflater layoutInflater;
    private Resources resources;
    private View alertView;
    IFileHandler fileHandler;
    WindowManager windowManager;
    IConfig config;
    MainApp mainApp;
    private ImageView ivCover;

    public AudioRecordHelper(Context context) {
        this.context = context;
        init_();
    }

    /**
     * Resolves each collaborator from its singleton accessor with the constructor's context; the
     * window manager is used later to make the overlay ignore touches.
     */
    private void init_() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mainApp = MainApp.getInstance();
        voipAndroidManager = VoipAndroidManager.getInstance_(context);
        fileHandler = FileHandler.getInstance_(context);
        audioRecorder = AudioRecorder.getInstance_(context);
        cameraHandler = CameraHandler.getInstance_(context);
        fileSendManager = FileSendManager.getInstance_(context);
        config = ConfigHandler.getInstance_(context);
    }

    /**
     * Anchor for the overlay and context for the lid animations; set by initAudioRecorderButton,
     * so those methods assume it is non-null.
     */
    private View audioRecordButton;
    private boolean isRecordMax = false;

    /**
     * Screen position of the button, refreshed on every ACTION_DOWN; index 1 is its top edge, and
     * a finger above it counts as the delete area.
     */
    int[] locations = new int[2];

    private OnAudioRecordedListener onAudioRecordedListener;

    @Override
    public void initAudioRecorderButton(final View button) {
        audioRecordButton = button;

        layoutInflater = LayoutInflater.from(button.getContext());
        resources = button.getResources();

        button.setOnTouchListener(new View.OnTouchListener() {

            // Per-gesture state shared by the touch handler and the delayed runnable; isClick
            // tells the runnable that the release was already treated as a click.
            float rawX, rawY;
            boolean isClick = false;
            long startTime = 0L;

            Handler mHandler = new Handler();
            private Runnable mRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!isClick) {
                        processAudioRecordStart();
                    }
                }
            };

            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                rawX = event.getRawX();
                rawY = event.getRawY();

                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // Press feedback and overlay come first, so the overlay is visible before the
                    // 400 ms hold decides whether recording starts.
                    pressButton((TextView)button);
                    showAudioRecordStateWindow();
                    isClick = false;

                    startTime = System.currentTimeMillis();

                    // Captured once per gesture, so the delete threshold stays tied to where the
                    // button was when the press began.
                    button.getLocationOnScreen(locations);

                    mHandler.postDelayed(mRunnable, 400);

                    break;
                case MotionEvent.ACTION_MOVE:
                    moveViewWithFinger(rawX, rawY);
                    break;
                case MotionEvent.ACTION_CANCEL: // 系统拦截事件
                case MotionEvent.ACTION_UP:
                    releaseButton((TextView)button);
                    resetTranshView();
                    // Example: a release 250 ms after DOWN takes the click branch, removes the
                    // pending start and shows the long-press hint; at 400 ms or later the end
                    // logic runs instead.
                    long deltaTime = System.currentTimeMillis() - startTime;
                    if (deltaTime < 400) { // 当作点击
                        isClick = true;
                        mHandler.removeCallbacks(mRunnable);
                        showAudioNeedLongPressTips();
                        break;
                    }
                    processAudioRecordEnd(rawX, rawY);
                    break;
                }
                return true;
            }
        });
    }
    public void pressButton(TextView button) {
        // mutate() gives this button its own drawable state, so recolouring does not affect other
        // views sharing the background; the cast requires a GradientDrawable background.
        GradientDrawable background = (GradientDrawable)button.getBackground().mutate();
        background.setColor(context.getResources().getColor(R.color.solrofen_bg_chat_edit));
        button.setText(context.getString(R.string.release_end));
    }
    public void releaseButton(TextView button) {
        GradientDrawable background = (GradientDrawable)button.getBackground().mutate();
        background.setColor(context.getResources().getColor(R.color.solrofen_bg_white));
        button.setText(context.getString(R.string.press_speak));
    }

    @Override
    public void setOnAudioRecordedListener(OnAudioRecordedListener onAudioRecordedListener) {
        this.onAudioRecordedListener = onAudioRecordedListener;
    }

    final void resetTranshView() {

        if (tvTrashTip == null) {
            return;
        }

        UiThreadExecutor.runTask(() -> tvTrashTip.setText(R.string.solrofen_trash_close));
    }

    void showAudioNeedLongPressTips() {
        UiThreadExecutor.runTask(() -> showAudioNeedLongPressTipsNow());
    }

    void showAudioNeedLongPressTipsNow() {
        showRecordAlertTips(R.string.solrofen_tips_video_audio_record_need_long_press);
    }

    /**
     * Blocks further tips while one is on screen; only hideRecordTipsNow clears it.
     */
    private boolean isShowingTip;

    @SuppressLint("InflateParams")
    private void showRecordAlertTips(int resId) {
        if (isShowingTip || alertContainer == null) {
            return;
        }
        Utils.debug("[AUDIOHELPER] showRecordAlertTips");
        isShowingTip = true;

        if (null == alertView) {
            alertView = layoutInflater.inflate(R.layout.solrofen_layout_toast_alert, null, false);
        }

        TextView txt = (TextView) alertView.findViewById(R.id.txt_toast);
        txt.setText(resId);
        txt.setEllipsize(TextUtils.TruncateAt.END);

        int height = resources.getDimensionPixelSize(R.dimen.solrofen_chat_voice_toast_out_h);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        int audioH = resources.getDimensionPixelSize(R.dimen.solrofen_chat_face_out_h);
        int margin = resources.getDimensionPixelSize(R.dimen.solrofen_chat_record_tip_b);
        lp.bottomMargin = audioH + margin;

        if (alertView.getParent() != null) {
            if (alertView.getParent() instanceof ViewGroup) {
                ((ViewGroup) alertView.getParent()).removeView(alertView);
            }
        }

        alertContainer.addView(alertView, lp);

        delayToHideRecordTips();
    }

    void delayToHideRecordTips() {
        // Removal runs 1000 ms later; until then isShowingTip drops any second tip requested in
        // that time.
        UiThreadExecutor.runTask(() -> hideRecordTipsNow(), 1000L);
    }

    void hideRecordTipsNow() {
        if (null == alertView || alertContainer == null) {
            return;
        }

        alertContainer.removeView(alertView);
        isShowingTip = false;
    }

    final boolean processAudioRecordStart() {
        // Acts only from idle, so a delayed start during an active recording returns false. The
        // status becomes starting before the recorder is asked to start, and onRecordStart moves
        // it to recording unless a release has meanwhile set stoping or canceling.
        if (!isStatus(RecorderStatus.idle)) {
            return false;
        }

        Utils.debug("[AUDIOHELPER] processRecordStart");

        isRecordMax = false;
        setRecorderStatus(RecorderStatus.starting);

        setTrashLayoutVisible(true);
        micView.setVisibility(View.VISIBLE);
        relativeTrash.setVisibility(View.GONE);

        // The name is the audio cache directory, then the current time in milliseconds, then
        // .audio; the same string keys the uploaded blocks and their removal.
        String audioFileName = fileHandler.getCacheDirByType(IFileHandler.CacheDir.AUDIO)
                + "" + System.currentTimeMillis() + ".audio";

        audioRecorder.startRecord(audioFileName, new AudioRecordListener() {

            // Ordinary chunks are numbered 2, 3, 4 and so on; the chunk flagged isFileEnd is sent
            // with id 1 and does not advance the counter.
            private int blockId = 2;

            @Override
            public void onVolumeChanged(int volume) {
                changeMicViewByVolume(volume);

            }

            @Override
            public void onRecordData(byte[] data, int len, boolean isFileEnd) {
                if (data != null) {
                    Utils.debugFormat("[AudioRecorderView] videoMsgData data: %d,isFileHeader:%s", len, isFileEnd?"true":"false");
                    fileSendManager.uploadFileBlock(audioFileName, data, len, isFileEnd, isFileEnd?1:blockId++);
                }
            }

            @Override
            public void onRecordProgress(int msRecord) {
                if (recorderStatus == RecorderStatus.recording) {
                    durationMs = msRecord;
                    setVoiceProgress(msRecord);
                }

                if (isStatus(RecorderStatus.canceling)) {
                    Utils.debug("Audio: stopping in recording");
                    setRecorderStatus(RecorderStatus.stoping);
                    stopRecordDelay(true);
                    durationMs = 0;
                }

            }

            @Override
            public void onRecordFail() {
                cameraHandler.removeAudioListener(AudioRecordHelper.this);
                setRecorderStatus(RecorderStatus.idle);

                Utils.debug("startRecord : onRecordFail");
            }

            @Override
            public void onRecordOver() {
                Utils.debug("[AUDIOHELPER] startRecord : onRecordOver");
                try {
                    setTrashLayoutVisible(false);
                    resetTranshView();
                    cameraHandler.removeAudioListener(AudioRecordHelper.this);
                    sendAudioMessage();

                    setRecorderStatus(RecorderStatus.idle);

                    durationMs = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRecordStart() {
                cameraHandler.addAudioListenser(AudioRecordHelper.this);
                if (isStatus(RecorderStatus.stoping) || isStatus(RecorderStatus.canceling)) {
                    Utils.debug("startRecord : onRecordStart stopRecordDelay");
                    stopRecordDelay(true);
                } else {
                    setRecorderStatus(RecorderStatus.recording);
                }
                Utils.debug("startRecord : onRecordStart");
            }
        });

        return true;
    }

    void changeMicViewByVolume(final int volume) {
        if (micView == null) {
            return;
        }
        micView.changeProgress(volume);
    }

    void setVoiceProgress(final int value) {
        if (apvProgress == null) {
            return;
        }
        // Maps elapsed milliseconds so that 60 seconds fills the bar: with a max of 100, 30000 ms
        // gives 30000*100/60/1000 = 50. Multiplying before dividing keeps the integer result from
        // dropping to zero.
        apvProgress.setProgress(value * apvProgress.getMax() / 60 / 1000);
    }

    void setTrashLayoutVisible(final boolean show) {
        UiThreadExecutor.runTask(() -> setTrashLayoutVisibleNow(show));
    }

    void setTrashLayoutVisibleNow(boolean show) {

        if (audioRecordWindowContainer == null
                || (show && trashCotainer.getVisibility() == View.VISIBLE)
                || (!show && trashCotainer.getVisibility() != View.VISIBLE)) {
            return;
        }

        Utils.debug("[AUDIOHELPER] setTrashLayoutVisible " + show);

        float aS = show ? 0.0f : 1.0f;
        float aE = show ? 1.0f : 0.0f;

        if (fadeAnim1 != null) {
            fadeAnim1.cancel();
        }

        if (fadeAnim2 != null) {
            fadeAnim2.cancel();
        }

        if (show) {
            trashCotainer.setVisibility(View.VISIBLE);
            apvProgress.setVisibility(View.VISIBLE);
        } else {
            trashCotainer.setVisibility(View.GONE);
            apvProgress.setVisibility(View.GONE);
        }

        fadeAnim1 = new AlphaAnimation(aS, aE);
        fadeAnim1.setDuration(300L);
        trashCotainer.startAnimation(fadeAnim1);

        fadeAnim2 = new AlphaAnimation(aS, aE);
        fadeAnim2.setDuration(300L);
        apvProgress.startAnimation(fadeAnim2);
    }

    private AlphaAnimation fadeAnim1, fadeAnim2;

    private void sendAudioMessage() {
        // Judges the clip by durationMs. Under 500 ms it shows the too-short tip and sends
        // nothing. Otherwise it takes whole seconds with a minimum of one: 2700 ms gives 2, and
        // 800 ms gives 0, raised to 1. The recorder's current file must exist, or a failure toast
        // is shown.
        if (durationMs < 500) {
            showAudioTooShortTips();
            return;
        }
        
        int duration = (durationMs / 1000);
        duration = duration > 1 ? duration : 1;

        String audioPath = audioRecorder.getRecordingFile();
        if (TextUtils.isEmpty(audioPath) || !new File(audioPath).exists()) {
            Utils.debug("[AUDIOHELPER] Record audio path is null");
            mainApp.toast(R.string.solrofen_tips_audio_record_failed_1);
            return;
        }
        
        sendAudioMessage(duration, audioPath);
    }

    protected void sendAudioMessage(int duration, String audioPath) {
        // With no listener registered the clip is not delivered anywhere.
        if (onAudioRecordedListener != null) {
            onAudioRecordedListener.onAudioRecorded(duration, audioPath);
        }
    }

    /**
     * Last progress time in milliseconds; zeroed after a cancel and after each onRecordOver.
     */
    private int durationMs = 0;

    void stopRecordDelay(boolean isCancelled) {
        // Stops on the calling thread, unlike stopRecord(boolean); a cancel also removes the
        // blocks already queued for the current recording file.
        audioRecorder.stopRecord(isCancelled);
        if (isCancelled) {
            fileSendManager.removeFileBlock(audioRecorder.getRecordingFile());
        }
    }

    final void moveViewWithFinger(float rawX, float rawY) {
        // Ignored when idle. Above the button's top edge the mic view is swapped for the trash
        // view, the hint switches to its open text and the lid-open animation is requested.
        if (getRecorderStatus() == RecorderStatus.idle) {
            return;
        }

        boolean isShowDeleteTip = isInDeleteTipArea(rawY);
        micView.setVisibility(isShowDeleteTip ? View.GONE : View.VISIBLE);
        relativeTrash.setVisibility(isShowDeleteTip ? View.VISIBLE : View.GONE);
        tvTrashTip.setText(isShowDeleteTip ? R.string.solrofen_trash_open_cover
                : R.string.solrofen_trash_close);

        if (!isShowDeleteTip) {
            return;
        }

        if (isShowDeleteTip) {
            openCover();
        } else {
            closeCover();
        }
    }

    /**
     * Keeps the open animation from restarting while it plays.
     */
    private boolean isAnimationingOpen;

    private void openCover() {

        if (openCount != 0) {
            return;
        }

        if (isAnimationingOpen) {
            return;
        }

        Animation cover_open = AnimationUtils.loadAnimation(audioRecordButton.getContext(), R.anim.solrofen_cover_open);
        cover_open.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                isAnimationingOpen = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                openCount = 1;
                isAnimationingOpen = false;
            }
        });
        ivCover.startAnimation(cover_open);
    }

    private boolean isAnimationingClose;

    private void closeCover() {

        if (openCount == 0) {
            return;
        }

        if (isAnimationingClose) {
            return;
        }

        Animation cover_close = AnimationUtils.loadAnimation(audioRecordButton.getContext(), R.anim.solrofen_cover_close);
        cover_close.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                isAnimationingClose = true;

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                openCount = 0;
                isAnimationingClose = false;
            }
        });
        ivCover.startAnimation(cover_close);
    }

    /**
     * Lid state: 0 closed, 1 open; reset to 0 on each release that reaches the stop logic.
     */
    private int openCount = 0;
    private boolean isCancelAudio = false;

    final void processAudioRecordEnd(float rawX, float rawY) {

        Utils.debug("[AUDIOHELPER] Audio: recorder status:" + recorderStatus);

        setTrashLayoutVisible(false);

        if (isStatus(RecorderStatus.idle) || isStatus(RecorderStatus.stoping)) {
            return;
        }

        if (isStatus(RecorderStatus.starting)) {
            setRecorderStatus(RecorderStatus.canceling);

            return;
        }

        if (openCount == 1) {
            isCancelAudio = true;
        }
        openCount = 0;

        // Setting stoping first makes a repeated end return early and stops progress ticks from
        // updating durationMs.
        stopRecord();

        if (isInDeleteTipArea((int) rawY)) {
            stopRecord(true);
            return;
        }

        boolean isRecordTooShort = isRecordingTooShort();

        if (isRecordTooShort) {
            showAudioTooShortTips();
            stopRecord(isRecordTooShort);
        } else {
            stopRecord(isRecordTooShort);
        }
    }

    void showAudioTooShortTips() {
        UiThreadExecutor.runTask(() -> showAudioTooShortTipsNow());
    }

    void showAudioTooShortTipsNow() {
        showRecordAlertTips(R.string.solrofen_tips_audio_record_failed);
    }

    private boolean isRecordingTooShort() {
        // Uses the recorder's recorded-milliseconds count with a 1000 ms threshold, stricter than
        // the 500 ms check in sendAudioMessage.
        return audioRecorder.getAudioRecordedMs() < 1000;
    }

    private boolean isRecordTooShort() {
        Utils.debug("[AUDIOHELPER] Audio: recorder durations:" + audioRecorder.getAudioDurationMs());
        return audioRecorder.getAudioDurationMs() < 500;
    }

    private boolean isInDeleteTipArea(float rawY) {
        // Screen y grows downward, so a value below the button's top edge means the finger has
        // slid above the button.
        return rawY < locations[1];

    }

    private void stopRecord() {
        // Only changes the status; the recorder itself is stopped by stopRecord(boolean).
        if(recorderStatus == RecorderStatus.recording || recorderStatus == RecorderStatus.starting) {
            setRecorderStatus(RecorderStatus.stoping);
        }

    }

    @Override
    public void stopRecord(boolean isCancelled) {
        // Runs the recorder stop on a background calculation thread, so the touch handler does not
        // wait for it.
        BackgroundExecutor.execute(() -> stopRecord_(isCancelled), BackgroundExecutor.ThreadType.CALCULATION);
    }

    public void stopRecord_(boolean isCancelled) {
        audioRecorder.stopRecord(isCancelled);
    }

    final void showAudioRecordStateWindow() {
        // Builds the overlay the first time, or again after a dismiss has cleared it, and caches
        // its child views in fields. The popup spans the configured screen size. It is shown only
        // while the button is attached to a window, and it is then made non-touchable so the
        // gesture's events keep reaching the button.
        Utils.debug("[AUDIOHELPER] showAudioRecordStateWindow");
        if (audioRecordWindow == null) {
            View view = layoutInflater.inflate(R.layout.solrofen_layout_audio_record_state_view, null);
            view.setOnClickListener(null);
            view.setClickable(false);
            audioRecordWindowContainer = (RelativeLayout) view;

            alertContainer = (RelativeLayout) view.findViewById(R.id.id_alert_container);
            trashCotainer = (RelativeLayout) view.findViewById(R.id.rl_trash_container);

            micView = (MicView) view.findViewById(R.id.micview);
            relativeTrash = (RelativeLayout) view.findViewById(R.id.relative_trash);
            tvTrashTip = (TextView) view.findViewById(R.id.tv_trash_tip);
            apvProgress = (AudioProgressView) view.findViewById(R.id.apv_progress);
            ivCover = (ImageView) view.findViewById(R.id.img_transh_cover);
            audioRecordWindow = new PopupWindow(view, config.getScreenWidth(), config.getScreenHeight());
        }

        if (audioRecordWindow.isShowing()) {
            return;
        }

        if (audioRecordButton.getWindowToken() != null) {
            audioRecordWindow.showAtLocation(audioRecordButton, Gravity.NO_GRAVITY, 0, 0);
            try {
                // The flag is first set on the container; if that throws, because its params are
                // not window params or it is not a window root, its parent is tried instead.
                setWindowNonTouchable(audioRecordWindowContainer);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    View windowDecor = (View) audioRecordWindowContainer.getParent();
                    setWindowNonTouchable(windowDecor);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    private void setWindowNonTouchable(View rootView) {
        // Adds FLAG_NOT_TOUCHABLE to the window params and reapplies them; the view must be a
        // window root known to this window manager.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) rootView.getLayoutParams();
        lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        windowManager.updateViewLayout(rootView, lp);
    }

    private PopupWindow audioRecordWindow;

    @Override
    public void dismissAudioRecordStateWindow() {
        UiThreadExecutor.runTask(() -> dismissAudioRecordStateWindow_());
    }

    public void dismissAudioRecordStateWindow_() {
        // Nulls the popup after dismissing it, so the next show inflates a fresh overlay; the
        // recorder listener is released even when nothing was showing.
        if (audioRecordWindow != null && audioRecordWindow.isShowing()) {
            audioRecordWindow.dismiss();
            audioRecordWindow = null;
        }

        audioRecorder.releaseAudioRecordListener();

    }

    @Override
    public boolean isAudioRecording() {
        return audioRecorder.isRecording();
    }

    /**
     * Starts idle, is changed only through setRecorderStatus, and returns to idle in onRecordOver
     * or onRecordFail.
     */
    private RecorderStatus recorderStatus = RecorderStatus.idle;

    public boolean isStatus(RecorderStatus status) {
        return status == recorderStatus;
    }

    /**
     * The getter and setter lock on this helper, while isStatus reads the field directly.
     */
    public synchronized RecorderStatus getRecorderStatus() {
        return recorderStatus;
    }

    public synchronized void setRecorderStatus(RecorderStatus recorderStatus) {
        Utils.debugFormat("[AUDIOHELPER] set recorder status: %s", recorderStatus);
        this.recorderStatus = recorderStatus;
    }

    @Override
    public void audioIsWind(boolean iswind) {

    }

    @Override
    public void audioDB(int db) {
        changeMicViewByVolume(db);
    }

    @Override
    public void audioNotification(int notiNo) {

    }
}
