/*
 * Records and plays voice messages through one shared instance that hands the audio work to the
 * VoIP manager. Recording and playback exclude each other: starting a recording first stops any
 * playback, and play does nothing while a recording runs. doPlay sets the playback state
 * (isPlaying, the current pid and the status callback). That state is cleared either by stopPlay
 * or by the engine's finish notice, which is moved onto the UI thread before it changes state and
 * notifies listeners. afterInjection must run before use because it fills the manager, file
 * handler and event sender fields, and newInstance_ does this.
 */
package me.torrenor.mobilecg.util;

import android.content.Context;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.FileHandler;
import me.torrenor.mobilecg.handler.VoipAndroidManager;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.handler.interfaces.IVoipAndroidManager;
import me.torrenor.mobilecg.listener.PlayProgressCallback;
import me.torrenor.mobilecg.util.interfaces.IAudioUtils;
import me.torrenor.voip.VoipAndroid;

public class AudioUtils implements IAudioUtils {

    Context context;
    MainApp app;
    IVoipAndroidManager voipManager;
    IEventSender eventSender;
    IFileHandler fileHandler;
    /**
     * Id of the message now playing, set in doPlay and reset to 0 by stopPlay; isSameAudio
     * compares against it.
     */
    private int audioMsgPid;

    public interface StartRecordCallback {
        void onStartSuccess();

        void onFail();

        void onRecordEnd();

        void onRecordData(byte[] data, int len, boolean end);
    }

    public interface PlayStatusCallBack {
        void playStopped();
        void playStarted();
    }

    public interface StartPlayCallback {
        void startPlay();
    }

    public interface StopPlaySuccessCallback {
        void onSuccess();
    }

    /**
     * Becomes true in afterInjection; until then getAudioFileDuration shows the failure toast and
     * returns 0.
     */
    private boolean initSuccessFlag = false;

    private AudioUtils(Context context) {
        // Keeps the application context, so the long-lived singleton holds no reference to an
        // Activity.
        this.context = context.getApplicationContext();
    }

    public static AudioUtils getInstance_(Context context) {
        // The first check has no lock; the first caller falls into the synchronized newInstance_,
        // which checks again so only one instance is ever built.
        if (instance_ == null) {
            return newInstance_(context);
        }
        return instance_;
    }

    public static synchronized AudioUtils newInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new AudioUtils(context.getApplicationContext());
            // Dependencies are wired inside the lock, before any caller receives the instance.
            instance_.afterInjection();
        }
        return instance_;
    }

    public void afterInjection() {
        initSuccessFlag = true;
        app = MainApp.getInstance();
        voipManager = VoipAndroidManager.getInstance_(context);
        fileHandler = FileHandler.getInstance_(context);
        eventSender = EventSender.getInstance_();
    }

    void showFailedTip() {
        // The toast is posted to the UI thread, so this may be called from engine callback
        // threads.
        UiThreadExecutor.runTask(() -> showFailedTip_());
    }

    void showFailedTip_() {
        app.toast(R.string.solrofen_tips_audiorecorder_init_failed);
    }

    /**
     * Stops any audio playback before starting to record.
     *
     * @param filePath
     * @param startRecordCallback
     */

    public void startRecord(String filePath, StartRecordCallback startRecordCallback) {
        // While playback is active, recording starts from stopPlay's success callback, after
        // listeners have been told playback stopped.
        if (isPlaying) {
            stopPlay(new StopPlaySuccessCallback() {
                @Override
                public void onSuccess() {
                    startRecordP(filePath, startRecordCallback);
                }
            });
        } else {
            startRecordP(filePath, startRecordCallback);
        }
    }

    /**
     * Blocks a second start while one is running; only finishRecord clears it.
     */
    private boolean isRecording = false;

    private void startRecordP(String filePath, StartRecordCallback callback) {
        Utils.debug("Audio: StartRecord start. isRecording:" + isRecording);

        if (isRecording) {
            return;
        }

        // Set before the request, so a failure reported at once reaches finishRecord (called by
        // AudioRecorder.recordStartFail), which stops the engine and clears it.
        isRecording = true;
        voipManager.recordAudioMessage(filePath, new VoipAndroid.AudioMsgRecorderCallback() {
            @Override
            public void audioMsgRecorderNotify(int code) {
                // Code -4 is treated as the recording hitting its length limit and ends it through
                // onRecordEnd. Any other negative code reports failure, and zero or above reports
                // a successful start.
                if (code == -4) {
                    if (null != callback) {
                        callback.onRecordEnd();
                    }
                    Utils.debug("Audio: Record overlong.");
                } else if (code < 0 && code != -4) {
                    if (null != callback) {
                        callback.onFail();
                    }
                    Utils.debug("Audio: StartRecord fail.");
                } else {
                    isRecording = true;
                    if (null != callback) {
                        callback.onStartSuccess();
                    }
                    Utils.debug("Audio: StartRecord succ.");
                }
            }

            @Override
            public void audioMsgData(byte[] bytes, int size, boolean end) {
                // Recorded audio arrives here in chunks; end marks the last one.
                callback.onRecordData(bytes, size, end);
            }
        });

        // No success after a failure already reported.
        if (isRecording) {
            callback.onStartSuccess();
        }
    }

    public void finishRecord() {
        Utils.debug("Audio: FinishRecord start. isRecording:" + isRecording);

        if (isRecording) {
            // The engine is told to stop only when a recording was started here, so calling
            // finishRecord again does nothing.
            voipManager.stopRecordingAudioMessage();
            isRecording = false;
        }
    }

    public long getAudioFileDuration(String filePath) {
        if (!initSuccessFlag) {
            showFailedTip();
            return 0;
        }

        return voipManager.getAudioMessageDuration(filePath);
    }

    /**
     * Status listener of the current playback; doPlay replaces it each time and stop paths call
     * its playStopped.
     */
    private PlayStatusCallBack callback;
    private boolean isPlaying = false;
    private boolean isStopping = false;

    public void play(String filePath, int pid, PlayStatusCallBack playStatusCallBack) {
        if (isRecording) {
            return;
        }

        if (isPlaying) {
            // Switching to another message stops the current one first, and doPlay then runs from
            // the stop's success callback.
            stopPlay(() -> doPlay(filePath, pid, playStatusCallBack));
        } else {
            doPlay(filePath, pid, playStatusCallBack);
        }
    }

    /**
     * Created lazily by newInstance_ and shared by every caller of getInstance_.
     */
    private static AudioUtils instance_;

    private void doPlay(String filePath, int pid, PlayStatusCallBack playStatusCallBack) {
        callback = playStatusCallBack;
        isPlaying = true;
        audioMsgPid = pid;

        Utils.debug("AudioTest doPlay: " + filePath);

        // The engine reports the end of playback here; processAudioFinish moves the handling to
        // the UI thread.
        voipManager.startPlayingAudioMessage(filePath, code -> {
            processAudioFinish(code);
        });

        // playStarted fires as soon as the request is made, without waiting for the engine.
        playStatusCallBack.playStarted();
    }

    void processAudioFinish(int code) {
        UiThreadExecutor.runTask(() -> processAudioFinish_(code));
    }

    void processAudioFinish_(int code) {
        Utils.debug("AudioTest audioMsgPlayerNotify: " + code);
        isPlaying = false;

        // Code 0 counts as playing to the end, so progress 1.0 is reported for the current pid to
        // show the bar full.
        if (code == 0 && progressCallback != null) {
            progressCallback.onProgress(1.0, audioMsgPid);
        }

        eventSender.sendAudioPlayStop();
        callback.playStopped();

        // Detaches the engine listener once playback has ended.
        voipManager.updateAudioMessageListener(null);
    }

    public void stopPlay(StopPlaySuccessCallback stopPlaySuccessCallback) {
        Utils.debug("AudioHandler stopPlay isPlaying " + isPlaying + " isStopping: " + isStopping);

        // The engine stop is requested even when nothing is tracked as playing. The state reset
        // and callbacks below run only for tracked playback.
        voipManager.stopPlayingAudioMessage(false);

        if (!isPlaying) {
            return;
        }

        if (isStopping) {
            return;
        }

        eventSender.sendAudioPlayStop();
        if (null != callback) {
            callback.playStopped();
        }

        voipManager.updateAudioMessageListener(null);

        isPlaying = false;
        audioMsgPid = 0;

        if (stopPlaySuccessCallback != null) {
            stopPlaySuccessCallback.onSuccess();
        }
    }

    public boolean isSameAudio(int pid) {
        // Negative ids never match, whatever id is stored.
        if (pid < 0) {
            return false;
        }

        return pid == audioMsgPid;
    }

    /**
     * In this class it receives only the final 1.0 progress, when playback ends with code 0.
     */
    public PlayProgressCallback progressCallback = null;

    @Override
    public void setPlayProgressCallback(PlayProgressCallback playProgressCallback) {
        progressCallback = playProgressCallback;
    }
}
