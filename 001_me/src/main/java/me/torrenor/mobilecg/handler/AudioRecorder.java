/*
 * Records one voice message at a time into a given file, with a single process-wide instance
 * shared by all callers. startRecord marks recording, registers for camera-handler audio
 * notifications and starts the audio utility; its asynchronous success callback stamps the start
 * time and runs a timer thread that reports elapsed milliseconds every 10 ms, while failure
 * callbacks or notification codes release everything. stopRecord finishes the recording, reads the
 * file's duration and either deletes the file and reports failure (cancel) or reports completion.
 * The isRecording and isStarted flags, shared by synchronized methods and the timer thread, decide
 * which of these paths runs.
 */
package me.torrenor.mobilecg.handler;

import android.content.Context;

import java.io.File;

import me.torrenor.mobilecg.handler.interfaces.IAudioRecorder;
import me.torrenor.mobilecg.handler.interfaces.IAudioWindCallback;
import me.torrenor.mobilecg.handler.interfaces.ICamera;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.util.FileHandler;
import me.torrenor.mobilecg.listener.AudioRecordListener;
import me.torrenor.mobilecg.util.AudioUtils;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IAudioUtils;

public class AudioRecorder implements IAudioRecorder, IAudioWindCallback {
    IFileHandler fileHandler;
    ICamera cameraHandler;
    IAudioUtils audioUtils;

    Context context;

    public final static String AUDIO_FILE_SUFFIX = ".audio";

    /**
     * Volatile so the unsynchronized null check in getInstance_ sees a fully published instance
     * created inside newInstance_.
     */
    private static volatile AudioRecorder instance;

    private boolean isRecording = false;
    private boolean isStarted = false;

    private String recordFile;
    private AudioRecordListener listener;
    private long msRecordStart = 0;
    private int audioDuration = 0;
    private int audioDurationMS = 0;

    private Thread timerThread = null;

    private AudioRecorder(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The unlocked check is a fast path; newInstance_ repeats the check under the class lock, so
     * concurrent first calls still create one instance.
     */
    public static AudioRecorder getInstance_(Context context) {
        if (instance == null) {
            return newInstance_(context);
        }
        return instance;
    }

    public synchronized static AudioRecorder newInstance_(Context context) {
        if (instance == null) {
            instance = new AudioRecorder(context.getApplicationContext());
            instance.init();
        }
        return instance;
    }

    void init() {
        fileHandler = FileHandler.getInstance_(context);
        cameraHandler = CameraHandler.getInstance_(context);
        audioUtils = AudioUtils.getInstance_(context);
    }

    @Override
    public synchronized void startRecord(final String audioFileName, final AudioRecordListener listener) {

        // A second start while recording is rejected at once through the new caller's listener,
        // leaving the current recording and its listener in place.
        if (isRecording) {
            Utils.debug("AudioRecorder: recording, exit");
            listener.onRecordFail();
            return;
        }

        this.listener = listener;

        recordFile = audioFileName;

        isRecording = true;
        // isStarted stays false until the audio utility reports success, which tells stopRecord
        // whether there is anything to finish.
        isStarted = false;

        // Registered so audioNotification can turn recorder failure codes into recordStartFail;
        // every end path removes it again.
        cameraHandler.addAudioListenser(AudioRecorder.this);

        audioUtils.startRecord(recordFile, new AudioUtils.StartRecordCallback() {
            @Override
            public void onStartSuccess() {
                recordStartSuccess();
            }

            @Override
            public void onFail() {
                recordStartFail();
            }

            @Override
            public void onRecordData(byte[] data, int len, boolean isFileHeader) {
                // This refers to the listener parameter, not the field, so recorded data keeps
                // flowing to it even after releaseAudioRecordListener.
                listener.onRecordData(data, len, isFileHeader);
            }

            @Override
            public void onRecordEnd() {
                // An end signalled by the audio utility is handled like a normal, non-cancelled
                // stop.
                stopRecord(false);
            }
        });
    }

    @Override
    public synchronized void releaseAudioRecordListener() {
        // Later start, progress, fail and over notifications go through the field and are skipped
        // while it is null.
        listener = null;
    }

    private void recordStartFail() {
        // Locks the instance because this also runs from utility callbacks and audioNotification,
        // outside the synchronized startRecord.
        synchronized (AudioRecorder.this) {
            audioUtils.finishRecord();
            if (listener != null) {
                listener.onRecordFail();
            }
            cameraHandler.removeAudioListener(AudioRecorder.this);
            isRecording = false;
            isStarted = false;
        }
    }

    private void recordStartSuccess() {
        synchronized (AudioRecorder.this) {
            // If stopRecord ran before success, the recording is finished here and onRecordStart
            // is skipped.
            if (!isRecording) {
                audioUtils.finishRecord();
                cameraHandler.removeAudioListener(AudioRecorder.this);
                return;
            }
            // Start time is stamped before the timer starts, so the first progress report is about
            // 10 ms rather than a time since the epoch.
            isStarted = true;
            msRecordStart = System.currentTimeMillis();
            startTimer();
            if (listener != null) {
                if (isRecording) {
                    listener.onRecordStart();
                }
            }
        }
    }


    private void startTimer() {

        timerThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The loop ends once isRecording turns false, up to one 10 ms sleep after a stop;
                // an interrupted sleep is logged and the loop keeps going.
                while (isRecording) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Copied to a local so a release between the null check and the call cannot
                    // cause a call on null.
                    AudioRecordListener currentListener = listener;
                    if (currentListener != null) {
                        currentListener.onRecordProgress((int) (System.currentTimeMillis() - msRecordStart));
                    }
                }
                Utils.debug("AudioRecorder: progress timer stop");
            }
        });
        timerThread.start();
    }


    @Override
    public synchronized void stopRecord(boolean isCanceled) {
        Utils.debug("AudioRecorder: stop ,cancel:" + isCanceled);
        // A stop before the start succeeded only clears isRecording, with no listener callback;
        // recordStartSuccess then sees the flag and finishes the recording itself.
        if (!isStarted) {
            isRecording = false;
            return;
        }

        isRecording = false;

        audioUtils.finishRecord();
        cameraHandler.removeAudioListener(AudioRecorder.this);

        delayOver(isCanceled);
    }

    private void delayOver(boolean isCanceled) {
        // The duration is read before a cancelled file is deleted, so the order here matters.
        onFinishRecord(recordFile);
        if (isCanceled) {
            new File(recordFile).delete();
            if (listener != null) {
                listener.onRecordFail();
            }
        } else {
            if (listener != null) {
                listener.onRecordOver();
            }
        }
    }

    @Override
    public String getRecordingFile() {
        return recordFile;
    }

    private void onFinishRecord(String path) {
        isRecording = false;
        recordFile = path;
        isStarted = false;
        // Seconds are truncated by the int cast: a 2500 ms file gives audioDuration 2 and
        // audioDurationMS 2500.
        audioDuration = (int) (audioUtils.getAudioFileDuration(path) / 1000.0f);
        audioDurationMS = (int) audioUtils.getAudioFileDuration(path);

    }

    @Override
    public int getAudioDuration() {
        return audioDuration;
    }

    @Override
    public int getAudioDurationMs() {
        return audioDurationMS;
    }

    @Override
    public int getAudioRecordedMs() {
        // Measured from the last successful start and not reset by stopRecord, so after a stop the
        // value keeps growing.
        return (int) (System.currentTimeMillis() - msRecordStart);
    }

    @Override
    public boolean isRecording() {
        return isRecording;
    }

    @Override
    public void audioIsWind(boolean isWind) {

    }

    @Override
    public void audioDB(int dB) {

    }

    @Override
    public void audioNotification(int code) {
        // recorder failure codes
        if (code == -4 || code == -2) {
            recordStartFail();
        }
    }
}
