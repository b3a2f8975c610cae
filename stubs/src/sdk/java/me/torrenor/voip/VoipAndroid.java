// Stand-in for the media engine me.torrenor.voip (outside code, not available here): the engine the
// SDK drives through handler/VoipAndroidManager. A plain engine without codecs, network media,
// microphone, speaker or camera:
// - audio goes through 003_torrenor's VoipAudioDevice (and the backends beside this file): voice
//   messages are recorded to a WAV file (16-bit mono PCM, silent unless a local test file is fed
//   in), streamed to the caller as they are written, and played back from such a file; ring tones,
//   message sounds and music play through the media-player backend for as long as the file lasts;
// - a call loops back what is sent: recorded audio frames are played as the peer's audio, and
//   each frame from VoipVideoCapture is handed to the video callback as the preview frame and, while
//   video is sent, again as the peer's decoded frame (userId 0); getStatistics counts them;
// - video messages are recorded from the capture into a simple frame file ("VMSG" container below)
//   and played back from it frame by frame;
// - blurs are box blurs, bitmaps are converted from YUV 4:2:0; face beauty, QoS, window sizes and
//   avatar templates are accepted and have no effect.
// Compiled with the SDK (it uses VoipAudioDevice).
package me.torrenor.voip;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import me.torrenor.voip.VoipAudioIO.AUDIO_IO_TYPE;

public class VoipAndroid {

    public enum MP3_TYPE {
        MUSIC, NOTIFICATION, RINGTONE
    }

    public enum WindowSizeLevel {
        SMALL, MEDIUM, LARGE
    }

    public interface AudioCallback {
        void audioIsWind(boolean isWind);

        void audioDB(int dB);

        void remoteAudioChanged(boolean enable);

        void audioNotification(int code);
    }

    public interface VideoCallback {
        void previewImage(VoipImage image);

        void decodedImage(VoipImage image);

        void remoteVideoChanged(boolean enable);

        void localVideoChanged(boolean enable);
    }

    public interface AudioMsgRecorderCallback {
        /** Only failures are reported: -1 the recording failed, -4 it reached the maximum duration and ended. */
        void audioMsgRecorderNotify(int reason);

        /** The file's bytes as they are written; the last call (isFileHeader) carries the header that begins the file. */
        void audioMsgData(byte[] recordData, int recordLength, boolean isFileHeader);
    }

    public interface AudioMsgPlayerCallback {
        /** 0 when the message has played to its end, -1 when it cannot be read. */
        void audioMsgPlayerNotify(int reason);
    }

    public interface VideoMsgRecorderCallback {
    }

    public interface VideoMsgPlayerCallback {
        /** 0 when the sound of a message played with audio has ended, -1 when the file cannot be played. */
        void videoMsgPlayerNotify(String fileName, int code);

        void videoMsgDecodedImage(VoipImage out);
    }

    public static class AudioParameter {
        final int sampleRate;
        final boolean gameMode;
        final boolean groupSpeaker;

        public AudioParameter(int sampleRate, boolean gameMode, boolean groupSpeaker) {
            this.sampleRate = sampleRate;
            this.gameMode = gameMode;
            this.groupSpeaker = groupSpeaker;
        }
    }

    public static class VideoParameter {
        final int bitRateKb;
        final boolean videoOff;

        public VideoParameter(int bitRateKb, boolean videoOff) {
            this.bitRateKb = bitRateKb;
            this.videoOff = videoOff;
        }
    }

    /** Pace of the capture, and of video message files. */
    static final int VIDEO_FRAME_MS = 66;
    /** Video message file: this int, the frame time in ms, then per frame width, height, rotation, front, length, data. */
    private static final int VIDEO_MSG_MAGIC = 0x564d5347;
    private static final int WAV_HEADER = 44;

    private final VoipConfig config = new VoipConfig();
    private final VoipStatistics statistics = new VoipStatistics();
    private final ConcurrentLinkedQueue<byte[]> audioLoop = new ConcurrentLinkedQueue<>();
    private final Map<String, VideoMsgPlayer> videoPlayers = new HashMap<>();

    private VoipAudioDevice device;
    private VoipAudioDevice.VoipAudioDeviceCallback deviceEnd;
    private volatile AudioCallback audioCallback;
    private volatile VideoCallback videoCallback;
    private AudioMsgRecording audioRecording;
    private volatile VideoMsgRecording videoRecording;
    private InputStream audioMsgInput;
    private String effectPath;
    private int audioMsgMaxSeconds = 60;
    private int videoMsgMaxSeconds = 10;
    private volatile int blurRadius;
    private volatile boolean earpiece, bluetooth;
    private volatile boolean inCall, videoOn, videoHeld, audioRecvOnly, videoRecvOnly;
    private volatile boolean micMuted, speakerMuted, voiceMuted;

    public VoipAndroid(Handler handler, Context context, Map<String, Object> json) {
        config.update(json);
        VoipAudioDevice.config = config;
    }

    public static void setLogLevel(int level) {
        VoipLog.setLevel(level);
    }

    /** The audio and the video session descriptions this engine offers: [audio, video]. */
    public static String[] getVoipSdp() {
        return new String[]{
                "v=0\r\nm=audio 0 RTP/AVP 96\r\na=rtpmap:96 L16/48000/1\r\n",
                "v=0\r\nm=video 0 RTP/AVP 97\r\na=rtpmap:97 raw/90000\r\n"};
    }

    public VoipConfig getConfig() {
        return config;
    }

    public void updateConfig(Map<String, Object> json) {
        config.update(json);
    }

    public void init(int cpuLevel, VoipVideoCapture capture, int aspect) {
        VoipLog.d("[VoipAndroid] init cpuLevel=" + cpuLevel + " aspect=" + aspect);
    }

    public VoipStatistics getStatistics() {
        return statistics;
    }

    public void registerAudioCallback(AudioCallback callback) {
        audioCallback = callback;
        synchronized (this) {
            if (device != null) {
                device.setAudioCallback(callback);
            }
        }
    }

    public void registerVideoCallback(VideoCallback callback) {
        videoCallback = callback;
    }

    /** Takes the shared device for this use from VoipAudioDevice, with the current routing. */
    private VoipAudioDevice device(AUDIO_IO_TYPE type) {
        device = VoipAudioDevice.getInstance(type, config, earpiece, bluetooth);
        device.setAudioCallback(audioCallback);
        return device;
    }

    private synchronized void reroute() {
        if (device != null) {
            device(device.audioIoType);
        }
    }

    public void setUseEarpiece(boolean isUse) {
        earpiece = isUse;
        reroute();
    }

    public void setBluetooth(boolean isOpen) {
        bluetooth = isOpen;
        reroute();
    }

    public void resetSpecialAudioDevice(boolean useEarpiece) {
        setUseEarpiece(useEarpiece);
    }

    public synchronized void disableAudioIO() {
        if (device != null) {
            device.pause(false);
        }
    }

    public synchronized void enableAudioIO() {
        if (device != null) {
            device.resume(deviceEnd);
        }
    }

    public void muteMicrophone() {
        micMuted = true;
    }

    public void unmuteMicrophone() {
        micMuted = false;
    }

    public void muteSpeaker() {
        speakerMuted = true;
    }

    public void unmuteSpeaker() {
        speakerMuted = false;
    }

    public void muteVoice() {
        voiceMuted = true;
    }

    public void unmuteVoice() {
        voiceMuted = false;
    }

    /********************************* ring tones, sounds, music *********************************/

    public void playMp3File(Context context, Uri uri, String path, boolean cache, boolean repeat,
                            boolean crescendo, boolean flag1, boolean flag2) {
        playMp3File(context, uri, path, cache, repeat, crescendo, flag1, flag2, MP3_TYPE.MUSIC);
    }

    public void playMp3File(Context context, Uri uri, String path, boolean cache, boolean repeat,
                            boolean crescendo, boolean flag1, boolean flag2, MP3_TYPE type) {
        AUDIO_IO_TYPE io = type == MP3_TYPE.RINGTONE ? AUDIO_IO_TYPE.RINGTONE
                : type == MP3_TYPE.NOTIFICATION ? AUDIO_IO_TYPE.MESSAGERECV : AUDIO_IO_TYPE.PLAYMUSIC;
        playFile(io, path != null ? path : uri.getPath(), repeat);
    }

    public void playAudioEffect(String path, boolean cache, boolean repeat, boolean crescendo, float volume) {
        effectPath = path;
        playFile(AUDIO_IO_TYPE.PLAYMUSIC, path, repeat);
    }

    public void releaseAudioEffect() {
        if (effectPath != null) {
            stopMp3File(effectPath);
        }
        effectPath = null;
    }

    private synchronized void playFile(AUDIO_IO_TYPE io, String path, boolean repeat) {
        VoipAudioDeviceMediaPlayer player = (VoipAudioDeviceMediaPlayer) device(io);
        player.stopPlay(false);
        player.setSource(path, repeat);
        deviceEnd = null;
        if (player.startPlay(null) != VoipAudioDevice.AUDIO_DEVICE_NO_ERROR && audioCallback != null) {
            audioCallback.audioNotification(-1);
        }
    }

    private VoipAudioDeviceMediaPlayer mediaPlayer() {
        return device instanceof VoipAudioDeviceMediaPlayer ? (VoipAudioDeviceMediaPlayer) device : null;
    }

    public synchronized void stopMp3File(String path) {
        VoipAudioDeviceMediaPlayer player = mediaPlayer();
        if (player != null && path != null && path.equals(player.getSource())) {
            player.stopPlay(false);
        }
    }

    public synchronized void stopAllMp3Files() {
        VoipAudioDeviceMediaPlayer player = mediaPlayer();
        if (player != null) {
            player.stopPlay(false);
        }
    }

    public synchronized void pauseMp3() {
        VoipAudioDeviceMediaPlayer player = mediaPlayer();
        if (player != null) {
            player.pause(false);
        }
    }

    public synchronized void resumeMp3() {
        VoipAudioDeviceMediaPlayer player = mediaPlayer();
        if (player != null) {
            player.resume(null);
        }
    }

    /************************************** voice messages **************************************/

    public void setAudioMessageMaxDuration(int seconds) {
        audioMsgMaxSeconds = seconds;
    }

    /** Records 16-bit mono PCM into a WAV file at path, whatever format is asked for. */
    public void startRecordingAudioMessage(String path, int format, AudioMsgRecorderCallback callback) {
        stopRecordingAudioMessage();
        synchronized (this) {
            VoipAudioDeviceJava dev = (VoipAudioDeviceJava) device(AUDIO_IO_TYPE.AUDIO_MESSAGE);
            try {
                audioRecording = new AudioMsgRecording(dev, path, callback);
            } catch (IOException e) {
                VoipLog.w("[VoipAndroid] cannot record to " + path + ": " + e);
                callback.audioMsgRecorderNotify(-1);
                return;
            }
            dev.recordSink = audioRecording;
            dev.startRecord();
        }
    }

    public void stopRecordingAudioMessage() {
        AudioMsgRecording recording;
        synchronized (this) {
            recording = audioRecording;
            audioRecording = null;
        }
        if (recording != null) {
            recording.stop(0);
        }
    }

    public synchronized void startPlayingAudioMessage(Context context, String path, AudioMsgPlayerCallback callback,
                                                      boolean useEarpiece) {
        stopPlayingAudioMessage();
        InputStream in;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            if (in.skip(WAV_HEADER) < WAV_HEADER) {
                throw new EOFException("no WAV header");
            }
        } catch (IOException e) {
            VoipLog.w("[VoipAndroid] cannot play " + path + ": " + e);
            callback.audioMsgPlayerNotify(-1);
            return;
        }
        earpiece = useEarpiece;
        VoipAudioDeviceJava dev = (VoipAudioDeviceJava) device(AUDIO_IO_TYPE.AUDIO_MESSAGE);
        audioMsgInput = in;
        dev.playSource = pcm -> VoipAudioDeviceJava.readFully(in, pcm);
        deviceEnd = () -> {
            VoipAudioDeviceJava.close(in);
            callback.audioMsgPlayerNotify(0);
        };
        dev.startPlay(deviceEnd);
    }

    public synchronized void stopPlayingAudioMessage() {
        if (audioMsgInput != null && device != null && device.audioIoType == AUDIO_IO_TYPE.AUDIO_MESSAGE) {
            device.stopPlay(false);
        }
        VoipAudioDeviceJava.close(audioMsgInput);
        audioMsgInput = null;
    }

    /** Length of a voice message in ms, 0 when it cannot be read. */
    public int getAudioMessageDuration(String path) {
        return (int) Math.max(0, VoipAudioDeviceMediaPlayer.durationMs(path));
    }

    private static byte[] wavHeader(int sampleRate, long dataBytes) {
        ByteBuffer b = ByteBuffer.allocate(WAV_HEADER).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + dataBytes));
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
        b.putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataBytes);
        return b.array();
    }

    /** Writes the recorded frames after room for the WAV header, which is written when it ends. */
    private final class AudioMsgRecording implements VoipAudioDeviceJava.PcmSink {
        private final VoipAudioDeviceJava dev;
        private final RandomAccessFile file;
        private final AudioMsgRecorderCallback callback;
        private final int sampleRate;
        private final long maxBytes;
        private long dataBytes;
        private boolean finished;

        AudioMsgRecording(VoipAudioDeviceJava dev, String path, AudioMsgRecorderCallback callback) throws IOException {
            this.dev = dev;
            this.callback = callback;
            sampleRate = dev.recorderSampleRateInHz;
            maxBytes = (long) audioMsgMaxSeconds * sampleRate * 2;
            file = new RandomAccessFile(path, "rw");
            file.setLength(0);
            file.write(new byte[WAV_HEADER]);
        }

        @Override
        public synchronized void onFrame(byte[] pcm, int length) {
            if (finished) {
                return;
            }
            try {
                file.write(pcm, 0, length);
            } catch (IOException e) {
                VoipLog.w("[VoipAndroid] recording failed: " + e);
                stop(-1);
                return;
            }
            dataBytes += length;
            callback.audioMsgData(pcm, length, false);
            if (dataBytes >= maxBytes) {
                stop(-4);
            }
        }

        void stop(int reason) {
            dev.stopRecord();
            byte[] header = finish();
            if (header != null) {
                callback.audioMsgData(header, header.length, true);
                if (reason < 0) {
                    callback.audioMsgRecorderNotify(reason);
                }
            }
        }

        private synchronized byte[] finish() {
            if (finished) {
                return null;
            }
            finished = true;
            byte[] header = wavHeader(sampleRate, dataBytes);
            try {
                file.seek(0);
                file.write(header);
                file.close();
            } catch (IOException e) {
                VoipLog.w("[VoipAndroid] cannot finish the recording: " + e);
            }
            return header;
        }
    }

    /****************************************** calls ******************************************/

    public synchronized void startCall(String remote, String audioSdp, String videoSdp, int innerId,
                                       String serviceId, boolean pushPlayLink) {
        VoipLog.d("[VoipAndroid] startCall remote=" + remote + " innerId=" + innerId + " service=" + serviceId);
        inCall = true;
        audioLoop.clear();
        statistics.audioFramesSent = 0;
        statistics.audioFramesReceived = 0;
        statistics.videoFramesSent = 0;
        statistics.videoFramesReceived = 0;
    }

    public synchronized void startAudioPipeline(Context context, AudioParameter parameter, boolean flag) {
        VoipAudioDeviceJava dev = (VoipAudioDeviceJava) device(AUDIO_IO_TYPE.VOIP);
        dev.recordSink = (pcm, length) -> {
            if (inCall && !audioRecvOnly && !micMuted && !voiceMuted && audioLoop.size() < 50) {
                statistics.audioFramesSent++;
                audioLoop.offer(pcm);
            }
        };
        dev.playSource = pcm -> {
            byte[] frame = audioLoop.poll();
            Arrays.fill(pcm, (byte) 0);
            if (frame != null) {
                statistics.audioFramesReceived++;
                if (!speakerMuted && !voiceMuted) {
                    System.arraycopy(frame, 0, pcm, 0, Math.min(frame.length, pcm.length));
                }
            }
            return pcm.length;
        };
        deviceEnd = null;
        dev.startRecord();
        dev.startPlay(null);
        if (audioCallback != null) {
            audioCallback.remoteAudioChanged(!audioRecvOnly);
        }
    }

    public void startVideoPipeline(VideoParameter parameter) {
        videoOn = !parameter.videoOff;
        videoHeld = false;
        VideoCallback callback = videoCallback;
        if (callback != null) {
            callback.localVideoChanged(videoOn);
            callback.remoteVideoChanged(videoOn);
        }
    }

    public synchronized void stopCall() {
        inCall = false;
        videoOn = false;
        if (device != null && device.audioIoType == AUDIO_IO_TYPE.VOIP) {
            device.stopRecord();
            device.stopPlay(false);
        }
        audioLoop.clear();
    }

    public void holdVideoPipeline() {
        videoHeld = true;
    }

    public void resumeVideoPipeline() {
        videoHeld = false;
    }

    public void setAudioRecvOnly(boolean isRecvOnly) {
        audioRecvOnly = isRecvOnly;
    }

    public void setVideoRecvOnly(boolean isRecvOnly) {
        videoRecvOnly = isRecvOnly;
    }

    /** A frame from VoipVideoCapture: the preview, the video message being recorded, and the call. */
    void onCapturedFrame(VoipImage image) {
        int radius = blurRadius;
        if (radius > 0) {
            gaussBlurImage(image, radius);
        }
        VideoCallback callback = videoCallback;
        if (callback != null) {
            callback.previewImage(image);
        }
        VideoMsgRecording recording = videoRecording;
        if (recording != null) {
            recording.add(image);
        }
        if (inCall && videoOn && !videoHeld && !videoRecvOnly) {
            statistics.videoFramesSent++;
            VoipImage back = new VoipImage();
            back.data = image.data.clone();
            back.width = image.width;
            back.height = image.height;
            back.rotation = image.rotation;
            back.isFrontCamera = image.isFrontCamera;
            statistics.videoFramesReceived++;
            if (callback != null) {
                callback.decodedImage(back);
            }
        }
    }

    /************************************** video messages **************************************/

    public void setVideoMessageMaxDuration(int seconds) {
        videoMsgMaxSeconds = seconds;
    }

    /** Video messages need no preparation here; 0 is success. */
    public int prepareRecordingVideoMessage(boolean isFrontCamera, String avatarPath, String avatarSavePath) {
        return 0;
    }

    public void unprepareRecordingVideoMessage() {
        ignored("unprepareRecordingVideoMessage");
    }

    public void startRecordingVideoMessage(String path, VideoMsgRecorderCallback callback) {
        stopRecordingVideoMessage();
        try {
            videoRecording = new VideoMsgRecording(path, videoMsgMaxSeconds * 1000 / VIDEO_FRAME_MS);
        } catch (IOException e) {
            VoipLog.w("[VoipAndroid] cannot record video to " + path + ": " + e);
        }
    }

    public void stopRecordingVideoMessage() {
        VideoMsgRecording recording = videoRecording;
        videoRecording = null;
        if (recording != null) {
            recording.close();
        }
    }

    /**
     * Plays the frames of a video message to the callback. Without audio it loops; with audio the
     * sound is over at the end of the file (reported as 0) and the picture loops on silently.
     */
    public synchronized void startPlayingVideoMessage(Context context, String url, boolean enableAudio,
                                                      VideoMsgPlayerCallback callback, boolean useEarpiece) {
        VideoMsgPlayer player = videoPlayers.get(url);
        if (player != null && player.isAlive() && !enableAudio) {
            if (callback != null) {
                player.callback = callback;
            }
            return;
        }
        if (player != null) {
            player.halt();
        }
        player = new VideoMsgPlayer(url, callback, enableAudio);
        videoPlayers.put(url, player);
        player.start();
    }

    /** With restoreView the picture goes on (stopAudio ends only its sound); otherwise it stops. */
    public synchronized void stopPlayingVideoMessage(String url, boolean restoreView, boolean stopAudio,
                                                     VideoMsgPlayerCallback callback) {
        VideoMsgPlayer player = videoPlayers.get(url);
        if (player == null) {
            return;
        }
        if (restoreView) {
            if (stopAudio) {
                player.withAudio = false;
            }
        } else {
            player.halt();
            videoPlayers.remove(url);
        }
    }

    /** Stops every player; unless removeAllCallbacks, restartAllPlayingVideoMessage starts them again. */
    public synchronized void stopAllPlayingVideoMessage(boolean removeAllCallbacks) {
        for (VideoMsgPlayer player : videoPlayers.values()) {
            player.halt();
        }
        if (removeAllCallbacks) {
            videoPlayers.clear();
        }
    }

    public synchronized void restartAllPlayingVideoMessage() {
        for (VideoMsgPlayer old : new ArrayList<>(videoPlayers.values())) {
            if (!old.isAlive()) {
                VideoMsgPlayer player = new VideoMsgPlayer(old.url, old.callback, false);
                videoPlayers.put(old.url, player);
                player.start();
            }
        }
    }

    /** Length of a video message in ms, 0 when it cannot be read. */
    public int getVideoMessageDuration(String path) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            if (in.readInt() != VIDEO_MSG_MAGIC) {
                return 0;
            }
            int frameMs = in.readInt();
            int frames = 0;
            while (readFrame(in) != null) {
                frames++;
            }
            return frames * frameMs;
        } catch (IOException e) {
            return 0;
        }
    }

    private static VoipImage readFrame(DataInputStream in) throws IOException {
        VoipImage image = new VoipImage();
        try {
            image.width = in.readInt();
        } catch (EOFException e) {
            return null;
        }
        image.height = in.readInt();
        image.rotation = in.readInt();
        image.isFrontCamera = in.readBoolean();
        int length = in.readInt();
        if (length < 0 || length > (64 << 20)) {
            throw new IOException("bad frame length " + length);
        }
        image.data = new byte[length];
        in.readFully(image.data);
        return image;
    }

    private final class VideoMsgRecording {
        private final DataOutputStream out;
        private final int maxFrames;
        private int frames;
        private boolean closed;

        VideoMsgRecording(String path, int maxFrames) throws IOException {
            this.maxFrames = maxFrames;
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
            out.writeInt(VIDEO_MSG_MAGIC);
            out.writeInt(VIDEO_FRAME_MS);
        }

        synchronized void add(VoipImage image) {
            if (closed) {
                return;
            }
            try {
                out.writeInt(image.width);
                out.writeInt(image.height);
                out.writeInt(image.rotation);
                out.writeBoolean(image.isFrontCamera);
                out.writeInt(image.data.length);
                out.write(image.data);
            } catch (IOException e) {
                VoipLog.w("[VoipAndroid] video recording failed: " + e);
                frames = maxFrames;
            }
            if (++frames >= maxFrames) {
                close();
                if (videoRecording == this) {
                    videoRecording = null;
                }
            }
        }

        synchronized void close() {
            if (!closed) {
                closed = true;
                try {
                    out.close();
                } catch (IOException e) {
                    VoipLog.w("[VoipAndroid] cannot close the video recording: " + e);
                }
            }
        }
    }

    private final class VideoMsgPlayer extends Thread {
        final String url;
        volatile VideoMsgPlayerCallback callback;
        volatile boolean withAudio;
        private volatile boolean running = true;

        VideoMsgPlayer(String url, VideoMsgPlayerCallback callback, boolean withAudio) {
            super("VoipVideoMsgPlayer");
            this.url = url;
            this.callback = callback;
            this.withAudio = withAudio;
        }

        void halt() {
            running = false;
            interrupt();
        }

        @Override
        public void run() {
            while (running) {
                int frames = 0;
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(url)))) {
                    if (in.readInt() != VIDEO_MSG_MAGIC) {
                        throw new IOException("not a video message");
                    }
                    long frameNanos = in.readInt() * 1000000L;
                    long next = System.nanoTime();
                    VoipImage image;
                    while (running && (image = readFrame(in)) != null) {
                        frames++;
                        VideoMsgPlayerCallback c = callback;
                        if (c != null) {
                            c.videoMsgDecodedImage(image);
                        }
                        next += frameNanos;
                        if (!VoipAudioDeviceJava.sleepUntil(next)) {
                            return;
                        }
                    }
                } catch (IOException e) {
                    VoipLog.w("[VoipAndroid] cannot play video " + url + ": " + e);
                    frames = 0;
                }
                if (!running) {
                    return;
                }
                if (frames == 0 || withAudio) {
                    withAudio = false;
                    if (frames == 0) {
                        synchronized (VoipAndroid.this) {
                            videoPlayers.remove(url, this);
                        }
                    }
                    VideoMsgPlayerCallback c = callback;
                    if (c != null) {
                        c.videoMsgPlayerNotify(url, frames == 0 ? -1 : 0);
                    }
                    if (frames == 0) {
                        return;
                    }
                }
            }
        }
    }

    /******************************************* images *******************************************/

    public void setGaussBlur(boolean isBlur, int radius) {
        blurRadius = isBlur ? radius : 0;
    }

    public void gaussBlurImage(VoipImage image, int radius) {
        gaussBlurImagePart(image, radius, 0, 0, image.width, image.height);
    }

    /** Blurs the brightness (Y plane) of a part of the frame. */
    public void gaussBlurImagePart(VoipImage image, int radius, int x, int y, int w, int h) {
        blur(image.data, image.width, 1, image.width, image.height, x, y, w, h, radius);
    }

    /** Blurs a part of an ARGB buffer; maxSide is taken as the blur radius. */
    public void gaussBlurARGB(byte[] buffer, int maxSide, int width, int height, int x, int y, int w, int h) {
        blur(buffer, width * 4, 4, width, height, x, y, w, h, maxSide);
    }

    /** A box blur of radius r over the rectangle, each of the bpp bytes of a pixel on its own. */
    private static void blur(byte[] buf, int stride, int bpp, int width, int height, int x, int y, int w, int h, int r) {
        int x0 = Math.max(0, x), y0 = Math.max(0, y);
        int cw = Math.min(width, x + w) - x0, ch = Math.min(height, y + h) - y0;
        if (buf == null || r <= 0 || cw <= 0 || ch <= 0 || (long) stride * height > buf.length) {
            return;
        }
        int[] tmp = new int[cw * ch];
        for (int c = 0; c < bpp; c++) {
            for (int j = 0; j < ch; j++) {
                for (int i = 0; i < cw; i++) {
                    int sum = 0, n = 0;
                    for (int k = Math.max(0, i - r); k <= Math.min(cw - 1, i + r); k++, n++) {
                        sum += buf[(y0 + j) * stride + (x0 + k) * bpp + c] & 0xff;
                    }
                    tmp[j * cw + i] = sum / n;
                }
            }
            for (int i = 0; i < cw; i++) {
                for (int j = 0; j < ch; j++) {
                    int sum = 0, n = 0;
                    for (int k = Math.max(0, j - r); k <= Math.min(ch - 1, j + r); k++, n++) {
                        sum += tmp[k * cw + i];
                    }
                    buf[(y0 + j) * stride + (x0 + i) * bpp + c] = (byte) (sum / n);
                }
            }
        }
    }

    public Bitmap createBitmapWithVoipImage(VoipImage image) {
        return createBitmapWithVoipImage(image, null, null, null);
    }

    /** Converts the frame into reuse when it fits, else into a new bitmap; the byte arrays are not needed here. */
    public Bitmap createBitmapWithVoipImage(VoipImage image, byte[] yuv, byte[] rgb565, Bitmap reuse) {
        if (image == null || image.width <= 0 || image.height <= 0) {
            return null;
        }
        int w = image.width, h = image.height;
        byte[] d = image.data;
        int uBase = w * h, vBase = uBase + (w / 2) * (h / 2);
        int[] argb = new int[w * h];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int c = (j / 2) * (w / 2) + i / 2;
                int yy = (j * w + i < d.length ? d[j * w + i] & 0xff : 0) - 16;
                int u = (uBase + c < d.length ? d[uBase + c] & 0xff : 128) - 128;
                int v = (vBase + c < d.length ? d[vBase + c] & 0xff : 128) - 128;
                int r = clamp((298 * yy + 409 * v + 128) >> 8);
                int g = clamp((298 * yy - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * yy + 516 * u + 128) >> 8);
                argb[j * w + i] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        Bitmap bitmap = reuse != null && !reuse.isRecycled() && reuse.isMutable()
                && reuse.getWidth() == w && reuse.getHeight() == h
                ? reuse : Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(argb, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(255, value);
    }

    /** Without avatar templates here, the picture itself is saved as the avatar image. */
    public static boolean createAvatarImageWithPicture(String templateFamilyPath, String templateName,
                                                       String avatarPath, String avatarSavePath,
                                                       String templateNameForSave) {
        try {
            Files.copy(new File(avatarPath).toPath(), new File(avatarSavePath).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException | RuntimeException e) {
            VoipLog.w("[VoipAndroid] createAvatarImageWithPicture failed: " + e);
            return false;
        }
    }

    /*************************************** no effect here ***************************************/

    private static void ignored(String what) {
        VoipLog.d("[VoipAndroid] " + what + ": no effect in this stand-in");
    }

    public void changeAvatarTemplate(String templateFamilyPath) {
        ignored("changeAvatarTemplate " + templateFamilyPath);
    }

    public void setFaceBeautyMode(int mode) {
        ignored("setFaceBeautyMode " + mode);
    }

    public void setFaceBeautyLightAndColor(int lightLevel, int colorLevel) {
        ignored("setFaceBeautyLightAndColor " + lightLevel + "," + colorLevel);
    }

    public void setFaceBeautyTemplateStrength(int strength) {
        ignored("setFaceBeautyTemplateStrength " + strength);
    }

    public void setFaceBeautyStrength(int strength) {
        ignored("setFaceBeautyStrength " + strength);
    }

    public void setGameMode(boolean isGameMode) {
        ignored("setGameMode " + isGameMode);
    }

    public void setQosParam(String qos) {
        ignored("setQosParam " + qos);
    }

    public void setLocalWindow(WindowSizeLevel level, int aspect) {
        ignored("setLocalWindow " + level + "," + aspect);
    }

    public void setRemoteWindow(WindowSizeLevel level) {
        ignored("setRemoteWindow " + level);
    }

    public void performerJoinInGroupCall(int innerId) {
        ignored("performerJoinInGroupCall " + innerId);
    }

    public void performerQuitGroupCall(int innerId) {
        ignored("performerQuitGroupCall " + innerId);
    }
}
