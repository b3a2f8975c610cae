// Stand-in for the media engine me.torrenor.voip (outside code, not available here): the camera.
// There is no camera here: while started and not paused it makes one YUV 4:2:0 frame of the asked
// size every VoipAndroid.VIDEO_FRAME_MS (a moving grey pattern) and hands it to the engine, which
// passes it on as the preview frame. Compiled with the SDK beside VoipAndroid.
package me.torrenor.voip;

import android.view.ViewGroup;

public class VoipVideoCapture {

    public static class CaptureParam {
        final int width;
        final int height;

        public CaptureParam(int width, int height) {
            this.width = Math.max(1, width);
            this.height = Math.max(1, height);
        }
    }

    private final VoipAndroid voip;
    private volatile CaptureParam param;
    private volatile Thread thread;
    private volatile boolean paused;
    private volatile boolean front;
    private volatile int rotationOffset;
    private volatile VoipConfig config;

    public VoipVideoCapture(VoipAndroid voip, CaptureParam param) {
        this.voip = voip;
        this.param = param;
    }

    /** Starts making frames; the view would hold a camera's own preview surface. 0 is success. */
    public synchronized int start(boolean front, VoipConfig config, ViewGroup view) {
        this.front = front;
        this.config = config;
        if (thread == null) {
            thread = new Thread(this::run, "VoipVideoCapture");
            thread.start();
        }
        return 0;
    }

    public void stop() {
        Thread t;
        synchronized (this) {
            t = thread;
            thread = null;
        }
        VoipAudioDeviceJava.join(t);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void updateParams(CaptureParam param) {
        this.param = param;
    }

    public void setRotationOffset(int offset) {
        rotationOffset = offset;
    }

    private void run() {
        Thread self = Thread.currentThread();
        long next = System.nanoTime();
        for (int n = 0; thread == self; n++) {
            if (!paused) {
                voip.onCapturedFrame(frame(n));
            }
            next += VoipAndroid.VIDEO_FRAME_MS * 1000000L;
            if (!VoipAudioDeviceJava.sleepUntil(next)) {
                return;
            }
        }
    }

    private VoipImage frame(int n) {
        CaptureParam p = param;
        VoipImage image = new VoipImage();
        image.width = p.width;
        image.height = p.height;
        image.isFrontCamera = front;
        VoipConfig c = config;
        int angle = c == null ? 0 : (front ? c.videoAngle : c.videoAngleBack);
        image.rotation = (angle + rotationOffset) & 3;
        int lumaSize = p.width * p.height;
        image.data = new byte[lumaSize * 3 / 2];
        for (int y = 0; y < p.height; y++) {
            for (int x = 0; x < p.width; x++) {
                image.data[y * p.width + x] = (byte) (64 + ((x + y + 4 * n) & 0x7f));
            }
        }
        java.util.Arrays.fill(image.data, lumaSize, image.data.length, (byte) 128);
        return image;
    }
}
