/*
 * Records and plays audio messages through the VoIP manager, and uses the isRecording and
 * isPlaying flags to keep the two apart. The first call to newInstance_ creates the one instance
 * and runs afterInjection, which fetches the VoIP manager, file handler and event sender. Both
 * startRecord and play end any current playback through stopPlay first, and stopPlay's success
 * callback then starts the new action. The end of playback arrives from the engine and is moved to
 * the UI thread by processAudioFinish. Its handler then clears the playing state, reports full
 * progress on reason 0 and notifies the stored PlayStatusCallBack.
 */
package me.torrenor.mobilecg.util;

import android.content.Context;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.util.FileHandler;
import me.torrenor.mobilecg.handler.VoipAndroidManager;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.handler.interfaces.IVoipAndroidManager;
import me.torrenor.mobilecg.listener.PlayProgressCallback;
import me.torrenor.mobilecg.util.interfaces.IAudioUtils;
import me.torrenor.voip.VoipAndroid;

public class AudioUtils implements IAudioUtils {
    MainApp app;

    IVoipAndroidManager voipManager;
    Context context;

    IFileHandler fileHandler;
    IEventSender eventSender;

    public static interface StartPlayCallback {
        void startPlay();
    }

    public static interface StopPlaySuccessCallback {
        void onSuccess();
    }

    public static interface StartRecordCallback {
        void onStartSuccess();

        void onFail();

        void onRecordEnd();

        /**
         * Receives each chunk exactly as the engine's audioMsgData delivers it.
         */
        void onRecordData(byte[] recordData, int recordLength, boolean isFileHeader);
    }

    public static interface PlayStatusCallBack {
        void playStopped();

        void playStarted();
    }

    /**
     * Pid of the message now playing. doPlay sets it, stopPlay resets it to 0 and isSameAudio
     * compares against it.
     */
    private int audioMsgPid;

    private boolean initSuccessFlag = false;
    private boolean isRecording = false;
    private boolean isPlaying = false;
    private boolean isStopping = false;

    /**
     * Status callback of the current playback. doPlay replaces it, and stopPlay and
     * processAudioFinish_ notify it.
     */
    private PlayStatusCallBack callback;

    private static AudioUtils instance_;

    private AudioUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public static AudioUtils getInstance_(Context context) {
        // Unsynchronized fast path. When no instance exists yet, creation goes through the
        // synchronized newInstance_, which checks again.
        if (instance_ == null) {
            return newInstance_(context);
        }
        return instance_;
    }

    public static synchronized AudioUtils newInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new AudioUtils(context.getApplicationContext());
            instance_.afterInjection();
        }
        return instance_;
    }

    public void afterInjection() {
        // getAudioFileDuration checks this flag, so it only works after this method has run.
        initSuccessFlag = true;
        app = MainApp.getInstance();
        voipManager = VoipAndroidManager.getInstance_(context);
        fileHandler = FileHandler.getInstance_(context);
        eventSender = EventSender.getInstance_();
    }

    /**
     * 录音/播放失败
     */
    void showFailedTip() {
        UiThreadExecutor.runTask(() -> showFailedTip_());
    }

    void showFailedTip_() {
        app.toast(R.string.solrofen_tips_audiorecorder_init_failed);
    }

    @Override
    public void startRecord(String path, final StartRecordCallback callback) {
        // Recording waits for playback to stop. stopPlay calls onSuccess directly, so startRecordP
        // runs on this same thread.
        if (isPlaying) {
            stopPlay(new StopPlaySuccessCallback() {
                @Override
                public void onSuccess() {
                    startRecordP(path, callback);
                }
            });
        } else {
            startRecordP(path, callback);
        }
    }

    private void startRecordP(String path, final StartRecordCallback callback) {
        Utils.debug("Audio: StartRecord start. isRecording:" + isRecording);

        if (isRecording) {
            return;
        }

        // Set before the request, so a failure reported at once reaches finishRecord (called by
        // AudioRecorder.recordStartFail), which stops the engine and clears it.
        isRecording = true;
        voipManager.recordAudioMessage(path, new VoipAndroid.AudioMsgRecorderCallback() {
            @Override
            public void audioMsgRecorderNotify(int reason) {
                // Reason -4 ends the recording through onRecordEnd, any other negative reason
                // reports onFail, and zero or positive reports onStartSuccess.
                if (reason == -4) {
                    if (null != callback) {
                        callback.onRecordEnd();
                    }
                    Utils.debug("Audio: Record overlong.");
                } else if (reason < 0 && reason != -4) {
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
            public void audioMsgData(byte[] recordData, int recordLength, boolean isFileHeader) {
                // callback is dereferenced here and at the start report below, so it must be
                // non-null whenever data arrives.
                callback.onRecordData(recordData, recordLength, isFileHeader);
            }
        });

        // The start is reported as soon as the request is made, unless a failure came first.
        if (isRecording) {
            callback.onStartSuccess();
        }
    }

    @Override
    public void finishRecord() {
        Utils.debug("Audio: FinishRecord start. isRecording:" + isRecording);

        if (isRecording) {
            // The engine stop happens only while a recording is active. The flag is cleared
            // afterwards, so repeated calls do nothing.
            voipManager.stopRecordingAudioMessage();
            isRecording = false;
        }
    }

    @Override
    public long getAudioFileDuration(String relativePath) {
        // Returns 0 and shows a failure toast on the UI thread when afterInjection has not run.
        if (!initSuccessFlag) {
            showFailedTip();
            return 0;
        }

        long duration = voipManager.getAudioMessageDuration(relativePath);
        return duration;
    }

    @Override
    public void play(final String relativePath, final int pid, final PlayStatusCallBack playStatusCallBack) {
        // Play requests made while recording are dropped without notifying playStatusCallBack.
        if (isRecording) {
            return;
        }

        if (isPlaying) {
            stopPlay(new StopPlaySuccessCallback() {
                @Override
                public void onSuccess() {
                    doPlay(relativePath, pid, playStatusCallBack);
                }
            });

            return;
        }

        doPlay(relativePath, pid, playStatusCallBack);
    }

    private void doPlay(final String relativePath, final int pid, final PlayStatusCallBack playStatusCallBack) {
        // Stored before playback starts, so a later finish or stopPlay notifies this playback's
        // callback.
        callback = playStatusCallBack;

        isPlaying = true;
        audioMsgPid = pid;

        Utils.debug("AudioTest doPlay: " + relativePath);
        voipManager.startPlayingAudioMessage(relativePath, new VoipAndroid.AudioMsgPlayerCallback() {
            @Override
            public void audioMsgPlayerNotify(int reason) {
                processAudioFinish(reason);
            }
        });

        // playStarted is reported right after the request, before any engine notification.
        playStatusCallBack.playStarted();
    }

    void processAudioFinish(int reason) {
        // Engine notifications are handed to UiThreadExecutor, so state changes and callbacks
        // happen on the UI thread.
        UiThreadExecutor.runTask(() -> processAudioFinish_(reason));
    }

    void processAudioFinish_(int reason) {
        Utils.debug("AudioTest audioMsgPlayerNotify: " + reason);
        isPlaying = false;

        // Only reason 0 pushes progress to 1.0 for audioMsgPid. Other reasons skip the progress
        // report.
        if (reason == 0 && null != progressCallback) {
            progressCallback.onProgress(1.0, audioMsgPid);
        }

        eventSender.sendAudioPlayStop();

        callback.playStopped();

        voipManager.updateAudioMessageListener(null);
    }

    @Override
    public void stopPlay(final StopPlaySuccessCallback stopPlaySuccessCallback) {
        Utils.debug("AudioHandler stopPlay isPlaying " + isPlaying + " isStopping: " + isStopping);
        // The engine stop is issued before the state checks, so it also runs when isPlaying is
        // false.
        voipManager.stopPlayingAudioMessage(false);

        // If nothing is playing, or a stop is under way, this returns without calling
        // stopPlaySuccessCallback.
        if (!isPlaying) {
            return;
        }

        if (isStopping) {
            return;
        }

        eventSender.sendAudioPlayStop();

        if (callback != null) {
            callback.playStopped();
        }
        voipManager.updateAudioMessageListener(null);

        // stop之后，设置是否正在播放为false
        // Cleared before onSuccess, which may start the next playback.
        isPlaying = false;
        audioMsgPid = 0;

        if (stopPlaySuccessCallback != null) {
            stopPlaySuccessCallback.onSuccess();
        }
    }

    @Override
    public boolean isSameAudio(int pid) {
        // Negative pids never match. After stopPlay audioMsgPid is 0, so isSameAudio(0) returns
        // true until the next doPlay.
        if (pid < 0) {
            return false;
        }

        return pid == audioMsgPid;
    }

    /**
     * processAudioFinish_ reads this on finish. While it is null, no progress is reported.
     */
    public PlayProgressCallback progressCallback = null;

    @Override
    public void setPlayProgressCallback(PlayProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }
}
