/*
 * Plays an animated PNG inside a View by decoding one frame at a time and drawing it scaled to fit
 * and centred. play stops any current run, clears the stop flag and calls loadPng, which opens the
 * file or asset, builds a frame decoder with this view as its callback, and asks for the first
 * frame in a background task. The decoder reports each frame through onFrameDecoded, which copies
 * it, waits out the previous frame's duration and hands it to renderFrame. renderFrame posts a UI
 * task that redraws and then fetches the next frame, replays the file, or stops. The synchronized
 * stop flag, the current frame and a one-bitmap reuse pool are shared between these steps.
 */
package me.torrenor.mobilecg.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.support.v4.util.Pools;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import me.torrenor.mobilecg.constant.Scheme;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.UiThreadExecutor;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.utilscore.apng.ApngFrameCallback;
import me.torrenor.mobilecg.utilscore.apng.PngAndroid;
import me.torrenor.mobilecg.utilscore.apng.PngFrameReadHelper;

public class ApngPlayView extends View implements ApngFrameCallback {
    private String playingFilePath;
    private PngFrame currentFrame;

    /**
     * Tags used to cancel queued decode tasks and pending UI render tasks as groups.
     */
    private static final String FETCH_FRAME = "fetch_frame";
    private static final String RENDER_FRAME = "render_frame";
    /**
     * Values for playTimes: INFINITE loops without end, any other value stops after that many full
     * passes.
     */
    public static final int ONE_SHOT = 1;
    public static final int INFINITE = 0;

    private boolean stop = false;
    /**
     * Shortest frame duration in milliseconds, because it is compared with currentTimeMillis
     * intervals and passed to Thread.sleep.
     */
    private int defaultDelayTime = 75;
    private int playTimes = INFINITE;
    private int alreadyPlayTimes;
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    private PngFrameReadHelper.FrameDecoder frameDecoder;
    private Canvas copyCanvas = new Canvas();
    /**
     * Holds at most one spare bitmap: the bitmap of a replaced frame goes back here, and
     * copyBitmap reuses it for the next frame.
     */
    private Pools.Pool<Bitmap> framePool = new Pools.SimplePool(1);
    private PlayerCallback playerCallback;
    private int currentFrameDuration;
    /**
     * Set when a frame is handed to the UI thread and used to work out how long the next frame
     * still has to wait.
     */
    private long previousRenderTimeStamp;

    public ApngPlayView(Context context) {
        super(context);
        init();
    }

    public ApngPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ApngPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (currentFrame != null) {
            srcRect.set(0, 0, currentFrame.bitmap.getWidth(), currentFrame.bitmap.getHeight());
            float ratioImage = currentFrame.bitmap.getWidth() * 1f / currentFrame.bitmap.getHeight();
            float ratioView = getWidth() * 1f / getHeight();
            float dstW;
            float dstH;
            // Fit-centre scaling, e.g. a 200x100 bitmap (ratio 2) in a 300x300 view (ratio 1)
            // takes this branch and gives dstW 300 and dstH 150, so offsetY is 75 and offsetX is
            // 0.
            if (ratioImage >= ratioView) {
                dstW = getWidth();
                dstH = dstW / ratioImage;
            } else {
                dstH = getHeight();
                dstW = dstH * ratioImage;
            }
            int offsetX = (int) ((getWidth() - dstW) / 2);
            int offsetY = (int) ((getHeight() - dstH) / 2);
            dstRect.set(0, 0, (int) dstW, (int) dstH);
            canvas.save();
            canvas.translate(offsetX, offsetY);
            canvas.drawBitmap(currentFrame.bitmap, srcRect, dstRect, null);
            canvas.restore();
        }
    }

    public void setDefaultDelayTime(int defaultDelayTime) {
        this.defaultDelayTime = defaultDelayTime;
    }

    public void play(String filePath) {
        // An empty path returns before the path is stored, so current playback keeps running.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        playingFilePath = filePath;
        // stopPlay sets the stop flag, so reset must run after it, or every frame of the new file
        // would be dropped.
        stopPlay();
        reset();
        loadPng(filePath);
    }

    private void reset() {
        setStop(false);
        alreadyPlayTimes = 0;
    }

    private void loadPng(String filePath) {
        // Cancels queued decode tasks before the old decoder is closed and replaced.
        BackgroundExecutor.cancelAll(FETCH_FRAME, true);
        if (frameDecoder != null) {
            frameDecoder.close();
            frameDecoder = null;
        }
        Utils.printUtilLog("APNGPlay - loadPng file: " + filePath);
        InputStream is = null;
        // Only paths with the file or asset scheme prefix are opened. With any other prefix, or
        // when opening fails, no decoder is created and fetchFrame does nothing; onFail runs only
        // when creating the decoder throws.
        if (filePath.startsWith(Scheme.FILE.toString())) {
            String part = filePath.substring(Scheme.FILE.toString().length());
            File file = new File(part);
            try {
                is = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else if (filePath.startsWith(Scheme.ASSET.toString())) {
            String part = filePath.substring(Scheme.ASSET.toString().length());
            try {
                is = getContext().getAssets().open(part);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (is != null) {
            try {
                frameDecoder = PngAndroid.createFrameDecoder(getContext(), is, this);
            } catch (Exception e) {
                e.printStackTrace();
                onFail();
            }
        }

        fetchFrame();
    }

    private void onFail() {
        if (playerCallback != null) {
            playerCallback.loadFail();
        }
        stopPlay();
    }

    private void fetchFrame() {
        if (frameDecoder == null) {
            return;
        }
        // Exceptions during decoding are only printed, so playback then just stops advancing.
        BackgroundExecutor.execute(() -> {
            try {
                Utils.printUtilLog("APNGPlay fetch next");
                frameDecoder.fetchNextFrame();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, FETCH_FRAME, FETCH_FRAME, BackgroundExecutor.ThreadType.CALCULATION);
    }

    public void stopPlay() {
        Utils.printUtilLog("APNGPlay stop play");
        BackgroundExecutor.cancelAll(FETCH_FRAME, true);
        UiThreadExecutor.cancelAll(RENDER_FRAME);
        if (frameDecoder != null) {
            frameDecoder.close();
        }
        setStop(true);
        releaseToFramePool(currentFrame);
    }

    @Override
    public void onFrameDecoded(int frameIndex, int duration, Bitmap frameBitmap, int totalFrames) {
        Utils.printUtilLog("onFrameDecoded index: %d total: %d isstop: %s", frameIndex, totalFrames, isStop());
        if (isStop()) {
            return;
        }
        // For example, a frame that declares 20 ms is shown for 75 ms with the default setting.
        duration = duration < defaultDelayTime ? defaultDelayTime : duration;
        PngFrame frame = new PngFrame();
        // Copies the frame into a bitmap owned by this view, separate from the bitmap the decoder
        // passed in.
        frame.bitmap = copyBitmap(frameBitmap);
        frame.frameIndex = frameIndex;
        frame.duration = duration;

        long currentTime = System.currentTimeMillis();
        int interval = (int) (currentTime - previousRenderTimeStamp);

        Utils.printUtilLog("onFrameDecoded decodeInterval: %d currentFrameDuration: %d", interval, currentFrameDuration);
        // Frame 0 is drawn at once, including the first frame of every replay.
        if (frameIndex == 0) {
            renderFrame(frame, totalFrames);
        } else if (interval >= currentFrameDuration) {
            renderFrame(frame, totalFrames);
        } else {
            // wait out the rest of the current frame's duration before showing the next one
            long sleepTime = currentFrameDuration - interval;
            try {
                // Blocks whichever thread calls onFrameDecoded for the rest of the delay.
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            renderFrame(frame, totalFrames);
        }
    }

    private void renderFrame(PngFrame frame, int totalFrames) {
        // Returns the outgoing frame's bitmap to the pool so copyBitmap can reuse it for a later
        // frame.
        releaseToFramePool(currentFrame);
        currentFrame = frame;
        currentFrameDuration = frame.duration;
        UiThreadExecutor.runTask(RENDER_FRAME, () -> {
            // The flag is checked again because stopPlay may have run after this task was posted.
            if (isStop()) {
                return;
            }
            invalidate();
            // The next decode is requested only after this frame is invalidated, which paces
            // decoding to one frame at a time. A single-frame image counts as a full pass on each
            // render.
            if (totalFrames > 1 && frame.frameIndex < totalFrames - 1) {
                fetchFrame();
            } else {
                alreadyPlayTimes++;
                // For example, with ONE_SHOT, alreadyPlayTimes becomes 1 after the first pass and
                // 1 < 1 fails, so playback stops and playEnd fires. With 3, the file is replayed
                // after passes 1 and 2.
                if (playTimes == INFINITE || alreadyPlayTimes < playTimes) {
                    BackgroundExecutor.execute(() -> rePlay(), FETCH_FRAME, FETCH_FRAME, BackgroundExecutor.ThreadType.CALCULATION);
                } else {
                    stopPlay();
                    onPlayEnd();
                }
            }
        }, 0L);
        // The timestamp marks when the render is posted, not when it is drawn.
        previousRenderTimeStamp = System.currentTimeMillis();
    }

    private Bitmap copyBitmap(Bitmap srcBitmap) {
        Bitmap cacheBitmap = framePool.acquire();
        // A fresh copy is made when the pool is empty, when the sizes differ, or when the pooled
        // bitmap is still the one on screen. Otherwise the pooled bitmap is cleared and redrawn.
        if (cacheBitmap == null || cacheBitmap.getWidth() != srcBitmap.getWidth()
                || cacheBitmap.getHeight() != srcBitmap.getHeight()
                || (currentFrame != null && cacheBitmap == currentFrame.bitmap)) {
            Utils.printUtilLog("APNGPlayer cache bitmap null");
            cacheBitmap = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            copyCanvas.setBitmap(cacheBitmap);
            copyCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            copyCanvas.drawBitmap(srcBitmap, 0, 0, null);
        }
        return cacheBitmap;
    }

    /**
     * The stop flag is read and written from executor tasks as well as the caller, so access goes
     * through these synchronized accessors.
     */
    public synchronized boolean isStop() {
        return this.stop;
    }

    public synchronized void setStop(boolean stop) {
        this.stop = stop;
    }

    /**
     * Release errors are swallowed; SimplePool throws when the same bitmap is already in the pool.
     */
    private void releaseToFramePool(PngFrame frame) {
        if (frame == null) {
            return;
        }
        try {
            framePool.release(frame.bitmap);
        } catch (Exception ignore) {
        }
    }

    final void rePlay() {
        Utils.printUtilLog("APNGPlay replay");
        // Replays by reopening the stored path and decoding again from the start.
        loadPng(playingFilePath);
    }

    public void setPlayTimes(int playTimes) {
        this.playTimes = playTimes;
    }

    public void clearPool() {
        // Drains the pool so the cached bitmap is no longer held by it; the bitmap itself is not
        // recycled.
        Bitmap cache = framePool.acquire();
        while (cache != null) {
            cache = framePool.acquire();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching stops playback and drops the pooled bitmap.
        stopPlay();
        clearPool();
    }

    public void setPlayerCallback(PlayerCallback playerCallback) {
        this.playerCallback = playerCallback;
    }

    private void onPlayEnd() {
        Utils.printUtilLog("APNGPlay on play end");
        if (playerCallback != null) {
            playerCallback.playEnd();
        }
    }

    /**
     * One decoded frame: its own bitmap copy, its clamped duration in milliseconds and its index.
     */
    class PngFrame {
        Bitmap bitmap;
        int duration;
        int frameIndex;
    }

    /**
     * loadFail fires when creating the decoder throws, and playEnd fires after the last requested
     * pass.
     */
    interface PlayerCallback {
        void loadFail();

        void playEnd();
    }
}
