/*
 * Chooses and configures one shared audio device for VoIP calls, voice or video message recording,
 * ringtones and other playback. getInstance maps the I/O type to a device type and keeps the
 * current instance only when both types match. Otherwise it stops that instance and builds a new
 * Java, OpenSL or media-player subclass. On every call it rewrites the instance's routing values,
 * sample rates, frame sizes and output flags. The public start, stop, pause and resume methods
 * wrap the subclasses' do* hooks and keep the pause and resume flags consistent, so resume
 * restarts exactly what pause found running.
 */
package me.torrenor.voip;

import me.torrenor.voip.VoipAudioIO.AUDIO_DEVICE_TYPE;
import me.torrenor.voip.VoipAudioIO.AUDIO_IO_TYPE;

public abstract class VoipAudioDevice {

    /**
     * Both rate and frame pairs keep the same ratio: 960 / 48000 and 320 / 16000 are each 1/50.
     */
    private final static int SAMPLE_RATE = 48000;
    private final static int FRAME_SIZE = 960;
    private final static int HD_SAMPLE_RATE = 16000;
    private final static int HD_FRAME_SIZE = 320;
    public static final int AUDIO_DEVICE_NO_ERROR = 0;
    /**
     * Set by getInstance, and NONE until then.
     */
    protected AUDIO_IO_TYPE audioIoType = AUDIO_IO_TYPE.NONE;
    protected boolean isEarpiece = false; //是否耳机听筒播放
    protected boolean isBluetooth = false; //是否蓝牙耳机

    /**
     * These volatile flags are only read in this class, in pause and toString, and never written
     * here.
     */
    protected volatile boolean isPlayerInit = false;
    protected volatile boolean isRecorderInit = false;

    protected volatile boolean isPlaying = false;
    protected volatile boolean isRecording = false;
    /**
     * isPause is true from pause until the next resume, stopPlay or stopRecord. The two resume
     * flags hold what pause found running.
     */
    protected volatile boolean isPause = false;
    protected volatile boolean isResumePlaying = false;
    protected volatile boolean isResumeRecording = false;

    /**
     * Routing and format values for the recorder and player. They are recomputed by every
     * getInstance call, even for a reused instance.
     */
    protected int recorderAudioSource;
    protected int recorderSampleRateInHz;
    protected int recorderFrameSize;

    protected int playerStreamType;
    protected int playerSampleRateInHz;
    protected int playerFrameSize;

    protected VoipAndroid.AudioCallback audioCallback = null;

    protected boolean isLocalFileTest = false;
    /**
     * The shared device. It is replaced when a call asks for a different I/O or device type, so
     * only one is held here at a time.
     */
    private static VoipAudioDevice instance = null;

    public interface VoipAudioDeviceCallback {
        void onPlayFinished();
    }

    /**
     * Set to true only for OpenSL devices. A reused instance keeps its device type, so the flag
     * stays in step with it.
     */
    protected boolean ifNeedDetectZero = false;

    /**
     * Static field read by getStreamType. getInstance's config parameter shadows it and does not
     * assign it.
     */
    protected static VoipConfig config;

    /**
     * Synchronized, so concurrent callers cannot swap the shared device halfway. Example: VOIP
     * with config.audioDevice 0, the earpiece on and no Bluetooth selects OPENSL. That gives
     * recorder preset 4 (3 on one product string), stream type 0, 48000 Hz with 960 frames, and
     * zero detection turned on.
     */
    public static synchronized VoipAudioDevice getInstance(AUDIO_IO_TYPE audioIoType, VoipConfig config, boolean isEarpiece, boolean isBluetooth) {
        AUDIO_DEVICE_TYPE deviceType = AUDIO_DEVICE_TYPE.NONE;
        if (audioIoType == AUDIO_IO_TYPE.VOIP) {
            // For VOIP, an audioDevice of 0 selects OpenSL and any other value selects the Java
            // device. I/O types not listed here leave the type NONE.
            deviceType = config.audioDevice == 0 ? AUDIO_DEVICE_TYPE.OPENSL : AUDIO_DEVICE_TYPE.JAVA;
        } else if (audioIoType == AUDIO_IO_TYPE.AUDIO_MESSAGE || audioIoType == AUDIO_IO_TYPE.VIDEO_MESSAGE) {
            deviceType = AUDIO_DEVICE_TYPE.JAVA;
        } else if(audioIoType == AUDIO_IO_TYPE.RINGTONE ||
                audioIoType == AUDIO_IO_TYPE.MESSAGERECV || audioIoType == AUDIO_IO_TYPE.PLAYMUSIC){
            deviceType = AUDIO_DEVICE_TYPE.MEDIA_PLAYER;
        }

        if (instance != null) {
            // An existing device is kept only if both its I/O type and device type match.
            // Otherwise recording and playback are stopped through the wrappers, which also clear
            // the pause state, before it is dropped.
            if (!(instance.audioIoType == audioIoType && instance.getDeviceType() == deviceType)) {
                instance.stopRecord();
                instance.stopPlay(false);
                instance = null;
                VoipLog.d("[VoipAudioDevice][getInstance] release instance");
            }
        }

        if (instance == null) {
            if (deviceType == AUDIO_DEVICE_TYPE.JAVA) {
                instance = new VoipAudioDeviceJava();
            } else if (deviceType == AUDIO_DEVICE_TYPE.OPENSL) {
                instance = new VoipAudioDeviceOpenSL();
            }else if (deviceType == AUDIO_DEVICE_TYPE.MEDIA_PLAYER){
                instance = new VoipAudioDeviceMediaPlayer();
            }
        }

        // These run for reused instances too, so switching between earpiece, speaker and Bluetooth
        // on the same device updates the stored routing values.
        instance.recorderAudioSource = getRecorderAudioSource(deviceType, audioIoType, config, isEarpiece, isBluetooth);
        instance.playerStreamType = getPlayerStreamType(deviceType, audioIoType, config, isEarpiece, isBluetooth);

        // Message recording and playback use the 16000 Hz, 320-frame pair. Every other I/O type
        // uses 48000 Hz with 960.
        if (audioIoType == AUDIO_IO_TYPE.AUDIO_MESSAGE || audioIoType == AUDIO_IO_TYPE.VIDEO_MESSAGE) {
            instance.recorderSampleRateInHz = HD_SAMPLE_RATE;
            instance.recorderFrameSize = HD_FRAME_SIZE;
            instance.playerSampleRateInHz = HD_SAMPLE_RATE;
            instance.playerFrameSize = HD_FRAME_SIZE;
        } else {
            instance.recorderSampleRateInHz = SAMPLE_RATE;
            instance.recorderFrameSize = FRAME_SIZE;
            instance.playerSampleRateInHz = SAMPLE_RATE;
            instance.playerFrameSize = FRAME_SIZE;
        }

        instance.audioIoType = audioIoType;
        instance.isEarpiece = isEarpiece;
        instance.isBluetooth = isBluetooth;

        if(deviceType == AUDIO_DEVICE_TYPE.OPENSL)
            instance.ifNeedDetectZero = true;

        VoipLog.d("[VoipAudioDevice] [getInstance] " + instance.toString());

        return instance;
    }

    public void setAudioCallback(VoipAndroid.AudioCallback audioCallback) {
        this.audioCallback = audioCallback;
    }

    public AUDIO_IO_TYPE getAudioIoType(){
        // Reads the type from the shared instance rather than from the receiver. The two differ
        // only for a device that getInstance has since replaced.
        return instance.audioIoType;
    }

    public abstract AUDIO_DEVICE_TYPE getDeviceType();

    public abstract int doStartPlay(VoipAudioDeviceCallback playerEndCallback);

    public abstract int doStopPlay(boolean byAudioFocus);

    public abstract int doStartRecord();

    public abstract int doStopRecord();

    public int startPlay(VoipAudioDeviceCallback playerEndCallback) {
        VoipLog.d("[VoipAudioDevice][startPlay] start");
        int ret = doStartPlay(playerEndCallback);
        VoipLog.d("[VoipAudioDevice][startPlay] finished");
        return ret;
    }

    public int stopPlay(boolean byAudioFocus) {
        VoipLog.d("[VoipAudioDevice][stopPlay] start");
        int ret = doStopPlay(byAudioFocus);
        // Clearing the resume flags and isPause after the stop means a later resume only logs a
        // warning.
        isResumePlaying = false;
        isPause = false;
        VoipLog.d("[VoipAudioDevice][stopPlay] finished");
        return ret;
    }

    public int startRecord() {
        VoipLog.d("[VoipAudioDevice][startRecord] start");
        int ret = doStartRecord();
        VoipLog.d("[VoipAudioDevice][startRecord] finished");
        return ret;
    }

    public int stopRecord() {
        VoipLog.d("[VoipAudioDevice][stopRecord] start");
        int ret = doStopRecord();
        // Like stopPlay, this clears isPause, so after the recorder is stopped a pending resume of
        // playback is dropped as well.
        isResumeRecording = false;
        isPause = false;
        VoipLog.d("[VoipAudioDevice][stopRecord] finished");
        return ret;
    }

    /**
     * Calls the do* hooks directly rather than stopPlay and stopRecord, because those wrappers
     * would clear the resume flags and isPause just recorded. A second pause before resume is
     * ignored, so the first saved state is kept.
     */
    public void pause(boolean byAudioFocus) {
        if (!isPause) {
            VoipLog.d("[VoipAudioDevice][pause] start");
            this.isResumePlaying = isPlaying;
            this.isResumeRecording = isRecording;
            doStopRecord();
            doStopPlay(byAudioFocus);
            isPause = true;
            VoipLog.d("[VoipAudioDevice][pause] finished");
        } else {
            VoipLog.w("[VoipAudioDevice][pause] is paused");
        }
    }

    /**
     * Restarts playback before recording, each only if it was running at pause time, then clears
     * all pause state.
     */
    public void resume(VoipAudioDeviceCallback playerEndCallback) {
        if (isPause) {
            VoipLog.d("[VoipAudioDevice][resume] start");
            if (isResumePlaying) {
                doStartPlay(playerEndCallback);
            }
            if (isResumeRecording) {
                doStartRecord();
            }
            isResumePlaying = false;
            isResumeRecording = false;
            isPause = false;
            VoipLog.d("[VoipAudioDevice][resume] finished");
        } else {
            VoipLog.w("[VoipAudioDevice][resume] is resumed");
        }
    }

    public abstract void setLocalTestFile(boolean isOpen, String filePath);

    /**
     * Bluetooth gives preset 1 whatever the I/O type. The earpiece gives 4, or 3 on one product
     * string. Otherwise the configured preset is used. Only reached for VOIP with an OpenSL
     * device.
     */
    private static int getOpenSLRecordingPreset(AUDIO_IO_TYPE audioIoType, VoipConfig config, boolean isEarpiece, boolean isBluetooth) {
        int recordingPreset;
        if (isBluetooth) { //蓝牙耳机
            if (audioIoType == AUDIO_IO_TYPE.VOIP) {
                recordingPreset = 1;
            } else {
                recordingPreset = 1;
            }
        } else if (isEarpiece) { //耳机听筒播放
            if (config.product.equals("MI 2S")) {
                recordingPreset = 3;
            } else {
                recordingPreset = 4;
            }
        } else {
            recordingPreset = config.audioRecordingPreset;
        }
        return recordingPreset;
    }

    /**
     * Bluetooth always gives 3 and the earpiece 0. Otherwise the configured stream type passes
     * through unchanged.
     */
    private static int getOpenSLPlayingStreamType(AUDIO_IO_TYPE audioIoType, int streamType, boolean isEarpiece, boolean isBluetooth) {
        int playerStreamType;
        if (isBluetooth) { //蓝牙耳机
            if (audioIoType == AUDIO_IO_TYPE.VOIP) {
                playerStreamType = 3;
            } else {
                playerStreamType = 3;
            }
        } else if (isEarpiece) { //耳机听筒播放
            playerStreamType = 0;
        } else {
            playerStreamType = streamType;
        }
        return playerStreamType;
    }

    /**
     * Only reached for VOIP with a Java device, where Bluetooth and the earpiece both give 7.
     * Otherwise the configured recording preset passes through as the source.
     */
    private static int getAudioSource(AUDIO_IO_TYPE audioIoType, int recordingPreset, boolean isEarpiece, boolean isBluetooth) {
        int audioSource;
        if (isBluetooth) {
            if (audioIoType == AUDIO_IO_TYPE.VOIP) {
                audioSource = 7;
            } else {
                audioSource = 0;
            }
        } else if (isEarpiece) {
            audioSource = 7;
        } else {
            audioSource = recordingPreset;
        }
        return audioSource;
    }

    /**
     * Ringtones are checked first, so their type (2 on one product string, else 3) wins over
     * Bluetooth and the earpiece. Example: MESSAGERECV on the speaker gives 3, while VOIP through
     * the Java device on the speaker keeps config.audioStreamType.
     */
    private static int getStreamType(AUDIO_IO_TYPE audioIoType, int streamType, boolean isEarpiece, boolean isBluetooth) {
        int playerStreamType;
        //播放铃声时
        if(audioIoType == AUDIO_IO_TYPE.RINGTONE){
            if(config.product.equals("MI 5")){
                playerStreamType = 2;
            }else{
                playerStreamType = 3;
            }
        }else if (isBluetooth) { //蓝牙耳机
            if (audioIoType == AUDIO_IO_TYPE.VOIP) {
                playerStreamType = 0;
            } else {
                playerStreamType = 3;
            }
        } else if (isEarpiece) { //耳机听筒播放
            playerStreamType = 0;
        } else {
            if (audioIoType == AUDIO_IO_TYPE.AUDIO_MESSAGE || audioIoType == AUDIO_IO_TYPE.VIDEO_MESSAGE
                    || audioIoType == AUDIO_IO_TYPE.MESSAGERECV || audioIoType == AUDIO_IO_TYPE.PLAYMUSIC) {
                playerStreamType = 3;
            } else {
                playerStreamType = streamType;
            }
        }
        return playerStreamType;
    }

    private static int getRecorderAudioSource(AUDIO_DEVICE_TYPE deviceType, AUDIO_IO_TYPE audioIoType, VoipConfig config, boolean isEarpiece, boolean
            isBluetooth) {
        int recorderAudioSource;
        // Only VOIP gets a computed source. Every other I/O type, and a VOIP device that is
        // neither Java nor OpenSL, gets 0.
        if (audioIoType == AUDIO_IO_TYPE.VOIP) {
            if (deviceType == AUDIO_DEVICE_TYPE.JAVA) {
                recorderAudioSource = getAudioSource(audioIoType, config.audioRecordingPreset, isEarpiece, isBluetooth);
            } else if (deviceType == AUDIO_DEVICE_TYPE.OPENSL) {
                recorderAudioSource = getOpenSLRecordingPreset(audioIoType, config, isEarpiece, isBluetooth);
            } else {
                recorderAudioSource = 0;
            }
        } else {
            recorderAudioSource = 0;
        }
        return recorderAudioSource;
    }

    private static int getPlayerStreamType(AUDIO_DEVICE_TYPE deviceType, AUDIO_IO_TYPE audioIoType, VoipConfig config, boolean isEarpiece, boolean
            isBluetooth) {
        int playerStreamType;
        // OpenSL devices use the OpenSL table. Java and media-player devices use getStreamType,
        // which also covers ringtones and message playback.
        if (deviceType == AUDIO_DEVICE_TYPE.OPENSL) {
            playerStreamType = getOpenSLPlayingStreamType(audioIoType, config.audioStreamType, isEarpiece, isBluetooth);
        } else {
            playerStreamType = getStreamType(audioIoType, config.audioStreamType, isEarpiece, isBluetooth);
        }

        return playerStreamType;
    }

    public int getPlayerStreamType() {
        return playerStreamType;
    }

    @Override
    public String toString() {
        // Logged by getInstance after each configuration, showing both the routing values and the
        // live flags.
        return "VoipAudioDevice{" +
                "audioDeviceType=" + getDeviceType() +
                ", audioIoType=" + audioIoType +
                ", isEarpiece=" + isEarpiece +
                ", isBluetooth=" + isBluetooth +
                ", isPlayerInit=" + isPlayerInit +
                ", isRecorderInit=" + isRecorderInit +
                ", isPlaying=" + isPlaying +
                ", isRecording=" + isRecording +
                ", recorderAudioSource=" + recorderAudioSource +
                ", recorderSampleRateInHz=" + recorderSampleRateInHz +
                ", recorderFrameSize=" + recorderFrameSize +
                ", playerStreamType=" + playerStreamType +
                ", playerSampleRateInHz=" + playerSampleRateInHz +
                ", playerFrameSize=" + playerFrameSize +
                '}';
    }
}
