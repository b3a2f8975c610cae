// Stand-in for the media engine me.torrenor.voip (outside code, not available here): the Java audio
// backend that VoipAudioDevice.getInstance picks for voice and video messages (and for calls when
// config.audioDevice is not 0). There is no microphone or speaker here: the recorder hands 20 ms
// frames of 16-bit mono PCM to its sink at the real-time pace, read from the local test file while
// one is set and silent otherwise; the player takes frames from its source at the same pace and
// reports the end when the source has no more. Compiled with the SDK, since it extends
// 003_torrenor's VoipAudioDevice.
package me.torrenor.voip;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import me.torrenor.voip.VoipAudioIO.AUDIO_DEVICE_TYPE;

class VoipAudioDeviceJava extends VoipAudioDevice {

    /** Receives each recorded frame. */
    interface PcmSink {
        void onFrame(byte[] pcm, int length);
    }

    /** Fills the next frame to play; returns the bytes given, or -1 when there are no more. */
    interface PcmSource {
        int read(byte[] pcm);
    }

    volatile PcmSink recordSink;
    volatile PcmSource playSource;
    private volatile String localTestFile;
    private volatile Thread recorder;
    private volatile Thread player;

    @Override
    public AUDIO_DEVICE_TYPE getDeviceType() {
        return AUDIO_DEVICE_TYPE.JAVA;
    }

    @Override
    public int doStartRecord() {
        if (!isRecording) {
            isRecorderInit = true;
            isRecording = true;
            recorder = new Thread(this::record, "VoipAudioRecorder");
            recorder.start();
        }
        return AUDIO_DEVICE_NO_ERROR;
    }

    @Override
    public int doStopRecord() {
        isRecording = false;
        join(recorder);
        recorder = null;
        return AUDIO_DEVICE_NO_ERROR;
    }

    @Override
    public int doStartPlay(VoipAudioDeviceCallback playerEndCallback) {
        if (!isPlaying) {
            isPlayerInit = true;
            isPlaying = true;
            player = new Thread(() -> play(playerEndCallback), "VoipAudioPlayer");
            player.start();
        }
        return AUDIO_DEVICE_NO_ERROR;
    }

    @Override
    public int doStopPlay(boolean byAudioFocus) {
        isPlaying = false;
        join(player);
        player = null;
        return AUDIO_DEVICE_NO_ERROR;
    }

    @Override
    public void setLocalTestFile(boolean isOpen, String filePath) {
        isLocalFileTest = isOpen;
        localTestFile = isOpen ? filePath : null;
    }

    private void record() {
        Thread self = Thread.currentThread();
        long frameNanos = 1000000000L * recorderFrameSize / recorderSampleRateInHz;
        InputStream in = null;
        try {
            in = localTestFile == null ? null : new FileInputStream(localTestFile);
        } catch (IOException e) {
            VoipLog.w("[VoipAudioDeviceJava] no local test file " + localTestFile);
        }
        long next = System.nanoTime();
        while (isRecording && recorder == self) {
            byte[] pcm = new byte[recorderFrameSize * 2];
            if (in != null && readFully(in, pcm) < 0) {
                close(in);
                in = null;
            }
            PcmSink sink = recordSink;
            if (sink != null) {
                sink.onFrame(pcm, pcm.length);
            }
            if (audioCallback != null) {
                audioCallback.audioDB(level(pcm));
            }
            next += frameNanos;
            if (!sleepUntil(next)) {
                break;
            }
        }
        close(in);
    }

    private void play(VoipAudioDeviceCallback end) {
        Thread self = Thread.currentThread();
        long frameNanos = 1000000000L * playerFrameSize / playerSampleRateInHz;
        byte[] pcm = new byte[playerFrameSize * 2];
        long next = System.nanoTime();
        while (isPlaying && player == self) {
            PcmSource source = playSource;
            if (source != null && source.read(pcm) < 0) {
                isPlaying = false;
                if (end != null) {
                    end.onPlayFinished();
                }
                return;
            }
            next += frameNanos;
            if (!sleepUntil(next)) {
                return;
            }
        }
    }

    /** Level of a frame in dB above one step of 16-bit PCM: 0 for silence, about 90 at full scale. */
    private static int level(byte[] pcm) {
        double sum = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += (double) sample * sample;
        }
        double rms = Math.sqrt(sum / Math.max(1, pcm.length / 2));
        return rms < 1 ? 0 : (int) (20 * Math.log10(rms));
    }

    /** Reads a whole frame, padding a short end with silence; -1 once the stream is used up. */
    static int readFully(InputStream in, byte[] buf) {
        int total = 0;
        try {
            while (total < buf.length) {
                int n = in.read(buf, total, buf.length - total);
                if (n < 0) {
                    break;
                }
                total += n;
            }
        } catch (IOException e) {
            VoipLog.w("[VoipAudioDeviceJava] read failed: " + e);
        }
        java.util.Arrays.fill(buf, total, buf.length, (byte) 0);
        return total == 0 ? -1 : total;
    }

    static void close(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** Sleeps until the System.nanoTime() value given; false when interrupted. */
    static boolean sleepUntil(long nanoTime) {
        long ms = (nanoTime - System.nanoTime()) / 1000000L;
        try {
            if (ms > 0) {
                Thread.sleep(ms);
            }
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /** Waits for a worker to end, unless the worker itself is asking. */
    static void join(Thread t) {
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
