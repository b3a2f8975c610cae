// Stand-in for the media engine me.torrenor.voip (outside code, not available here): the backend
// VoipAudioDevice.getInstance picks for ring tones, message sounds and music. It plays one file
// for as long as the file lasts (WAV: from its header; other files, such as MP3, counted at
// 128 kbit/s), again and again when asked to repeat, without a speaker, and reports the end.
// It cannot record. Compiled with the SDK, since it extends 003_torrenor's VoipAudioDevice.
package me.torrenor.voip;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import me.torrenor.voip.VoipAudioIO.AUDIO_DEVICE_TYPE;

class VoipAudioDeviceMediaPlayer extends VoipAudioDevice {

    private volatile String path;
    private volatile boolean repeat;
    private volatile Thread player;

    void setSource(String path, boolean repeat) {
        this.path = path;
        this.repeat = repeat;
    }

    String getSource() {
        return path;
    }

    @Override
    public AUDIO_DEVICE_TYPE getDeviceType() {
        return AUDIO_DEVICE_TYPE.MEDIA_PLAYER;
    }

    @Override
    public int doStartPlay(VoipAudioDeviceCallback playerEndCallback) {
        long duration = durationMs(path);
        if (duration < 0) {
            VoipLog.w("[VoipAudioDeviceMediaPlayer] cannot read " + path);
            return -1;
        }
        doStopPlay(false);
        isPlayerInit = true;
        isPlaying = true;
        player = new Thread(() -> play(duration, playerEndCallback), "VoipMediaPlayer");
        player.start();
        return AUDIO_DEVICE_NO_ERROR;
    }

    private void play(long duration, VoipAudioDeviceCallback end) {
        Thread self = Thread.currentThread();
        do {
            long until = System.nanoTime() + duration * 1000000L;
            while (System.nanoTime() < until) {
                if (!isPlaying || player != self
                        || !VoipAudioDeviceJava.sleepUntil(Math.min(until, System.nanoTime() + 20000000L))) {
                    return;
                }
            }
        } while (repeat && duration > 0);
        isPlaying = false;
        if (end != null) {
            end.onPlayFinished();
        }
    }

    @Override
    public int doStopPlay(boolean byAudioFocus) {
        isPlaying = false;
        VoipAudioDeviceJava.join(player);
        player = null;
        return AUDIO_DEVICE_NO_ERROR;
    }

    @Override
    public int doStartRecord() {
        return -1;
    }

    @Override
    public int doStopRecord() {
        return AUDIO_DEVICE_NO_ERROR;
    }

    @Override
    public void setLocalTestFile(boolean isOpen, String filePath) {
        isLocalFileTest = isOpen;
    }

    /** How long a file plays in ms, or -1 when it cannot be read. */
    static long durationMs(String path) {
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            return -1;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] header = new byte[44];
            in.readFully(header);
            if (header[0] == 'R' && header[1] == 'I' && header[2] == 'F' && header[3] == 'F') {
                long byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8
                        | (header[30] & 0xff) << 16 | (long) (header[31] & 0xff) << 24;
                return byteRate <= 0 ? -1 : (file.length() - 44) * 1000 / byteRate;
            }
        } catch (IOException e) {
            // shorter than a WAV header: counted as compressed audio below
        }
        return file.length() * 8 / 128;
    }
}
