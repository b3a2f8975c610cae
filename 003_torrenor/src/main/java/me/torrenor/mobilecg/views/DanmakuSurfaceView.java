/*
 * Scrolls short text items sideways across a transparent, top-most surface, with drawing done on
 * one background thread. Callers push items through addDanmaku into a concurrent buffer. The
 * render loop in run clears the canvas about every 16 ms, then draws and moves each active item by
 * the elapsed time. Whenever fewer items are active than there are text rows, it takes one item
 * from the buffer. Until setValidPlaceHeight gives room for at least one row, validLines is zero
 * and nothing buffered is ever shown. Drawing starts one second after the surface is created and
 * stops when the surface is destroyed or the host lifecycle stops.
 */
package me.torrenor.mobilecg.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.activity.view.interfaces.ILifeCycle;
import me.torrenor.mobilecg.activity.view.interfaces.ILifeCycleManager;
import me.torrenor.mobilecg.bean.Danmaku;
import me.torrenor.mobilecg.util.Utils;

/**
 * draw with SurfaceView
 * multi thread draw danmaku.
 * now base on time to calculate danmaku speed
 */

public class DanmakuSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable, ILifeCycle {
    private Paint paint;
    private Paint clearPaint;
    private SurfaceHolder holder;
    /**
     * Volatile because the render loop reads it directly, without the synchronized getter, on its
     * own thread.
     */
    private volatile boolean isDrawing = false;
    private int initSpeed;
    private int speed;
    private int screenWidth;
    /**
     * Target frame time in milliseconds, about 62 frames per second; it is also passed to each
     * item as its interval.
     */
    private static final int PERIOD = 16;
    /**
     * Height of one text row in pixels, fontSize plus textPadding.
     */
    private int lineSpace;
    private Paint.FontMetrics fontMetrics;
    /**
     * These three are set together by setValidPlaceHeight and decide which rows new items may use.
     */
    private int validPlaceHeight;
    private int validLines;
    private int maxHeight;
    private Xfermode mXfermodeClear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

    public synchronized boolean isDrawing() {
        return isDrawing;
    }

    public synchronized void setIsDrawing(boolean isDrawing) {
        this.isDrawing = isDrawing;
    }

    ExecutorService danmakuThread;

    /**
     * Items currently on screen; drawDanmaku loops over a copy, so it can remove finished items
     * from this list during the loop.
     */
    List<Danmaku> danmakus = new ArrayList<>();
    /**
     * The concurrent queue lets addDanmaku enqueue from any thread while the render thread polls.
     */
    Queue<Danmaku> danmakuBuffer = new ConcurrentLinkedQueue<>();
    /**
     * Maps a row's y to an x recorded from the last item updated in that row; addOnshowDanmaku
     * uses it to keep new items from overlapping.
     */
    SparseIntArray locationSet = new SparseIntArray();
    private ILifeCycleManager lifeCycleManager;
    private Random random = new Random();
    private boolean floatFromLeftToRight;
    private boolean surfaceViewCreated = false;


    public DanmakuSurfaceView(Context context) {
        super(context);
        init(null);
    }

    public DanmakuSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public DanmakuSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Without attributes the defaults below are used.
        TypedArray array = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.Solrofen_DanmakuSurfaceView, 0, 0);
        initSpeed = array.getInteger(R.styleable.Solrofen_DanmakuSurfaceView_hw_speed, 8);
        speed = initSpeed;
        int shadowColor = array.getColor(R.styleable.Solrofen_DanmakuSurfaceView_hw_shadowColor, 0xff000000);
        // The fallback of 16 and the 4 for padding are raw pixels, not scaled dp.
        int fontSize = (int) array.getDimension(R.styleable.Solrofen_DanmakuSurfaceView_hw_fontSize, 16);
        int textPadding = (int) array.getDimension(R.styleable.Solrofen_DanmakuSurfaceView_hw_textPadding, 4);
        array.recycle();
        if (getContext() instanceof ILifeCycleManager) lifeCycleManager = (ILifeCycleManager) getContext();

        lineSpace = fontSize + textPadding;
        paint = new Paint();
        paint.setTextSize(fontSize);
        paint.setShadowLayer(5.0f, 3.0f, 3.0f, shadowColor);
        paint.setAntiAlias(true);
        fontMetrics = paint.getFontMetrics();

        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(mXfermodeClear);

        // The visible frame's width serves as the right edge for culling, spawning and removal.
        Rect rect = new Rect();
        getWindowVisibleDisplayFrame(rect);
        screenWidth = rect.width();

        holder = getHolder();
        holder.addCallback(this);
        // Top z-order plus a transparent pixel format let the content beneath show through the
        // cleared areas.
        setZOrderOnTop(true);
        holder.setFormat(PixelFormat.TRANSPARENT);
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceViewCreated = true;
        if (lifeCycleManager != null) lifeCycleManager.registerLifeCycle(this);


        // In right-to-left layouts, items enter from the left edge and each one gets the negated
        // speed.
        boolean isRTL = ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL;
        if (isRTL) {
            floatFromLeftToRight = true;
            speed = -initSpeed;
        } else {
            floatFromLeftToRight = false;
            speed = initSpeed;
        }
        delayStartDanmaku();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Utils.debugFormat("[Danmaku] surfaceChanged width: %d height: %d", width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceViewCreated = false;
        if (lifeCycleManager != null) lifeCycleManager.unregisterLifeCycle(this);
        closeDanmaku();
    }

    /**
     * The pending start is cancelled first so a queued start cannot bring drawing back after this
     * close. Clearing the flag ends the loop after its current frame.
     */
    private void closeDanmaku() {
        Utils.debug("danmaku close");
        cancelDanmakuStartDelay();
        setIsDrawing(false);
        if (danmakuThread != null) danmakuThread.shutdown();
        danmakuThread = null;
        clearData();
    }

    private void clearData() {
        if (locationSet != null) locationSet.clear();
        if (danmakuBuffer != null) danmakuBuffer.clear();
        if (danmakus != null) danmakus.clear();
    }

    private void delayStartDanmaku() {
        postDelayed(danmakuStartRunnable, 1000);
    }

    /**
     * Kept in a field so removeCallbacks matches the same Runnable instance that was posted.
     */
    private Runnable danmakuStartRunnable = this::startDanmaku;

    private void cancelDanmakuStartDelay() {
        removeCallbacks(danmakuStartRunnable);
    }

    /**
     * Returns early while already drawing. A thread is created only when danmakuThread is null,
     * which closeDanmaku ensures after every close.
     */
    final void startDanmaku() {
        Utils.debug("danmaku start");
        setVisibility(View.VISIBLE);
        if (isDrawing()) return;
        danmakus = new ArrayList<>();

        setIsDrawing(true);
        if (danmakuThread == null) {
            // Worker thread is non-daemon and runs one step above normal priority.
            danmakuThread = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                if (t.isDaemon())
                    t.setDaemon(false);
                t.setPriority(Thread.NORM_PRIORITY + 1);
                return t;
            });
            danmakuThread.execute(this);
        }
    }

    /**
     * Items with empty text are dropped. Pixel width is measured once here with the drawing paint
     * and used later for culling, spacing and removal.
     */
    public void addDanmaku(Danmaku danmaku) {
        if (TextUtils.isEmpty(danmaku.getText())) return;
        danmaku.setLength((int) paint.measureText(danmaku.getText()));
        danmakuBuffer.add(danmaku);
    }

    private void drawDanmaku(Canvas canvas, int deltaTime) {
        // The CLEAR transfer mode wipes the last frame to full transparency.
        canvas.drawPaint(clearPaint);
        List<Danmaku> list = new ArrayList<Danmaku>(danmakus);
        for (Danmaku danmaku : list) {
            if (isDanmakuInDrawingRect(danmaku)) {
                danmaku.draw(canvas, paint);
            }

            danmaku.computeX(deltaTime);
            putDanmakuPosToLocationMap(danmaku);

            // An item is removed once it is fully past the far edge. For example, an item 200 px
            // long moving leftward goes when x < -200.
            if (floatFromLeftToRight ? (danmaku.getX() > screenWidth) : (danmaku.getX() < -danmaku.getLength())) {
                danmakus.remove(danmaku);
            }
        }
        // At most one buffered item joins per frame.
        if (danmakus.size() < validLines) {
            addOnshowDanmaku();
        }
    }

    /**
     * Stores x+length for leftward motion or x-length for rightward motion, so a later item in the
     * same row can start that far behind.
     */
    private void putDanmakuPosToLocationMap(Danmaku danmaku) {
        locationSet.put(danmaku.getY(),
                floatFromLeftToRight ? danmaku.getX() - danmaku.getLength() : danmaku.getX() + danmaku.getLength());
    }

    private boolean isDanmakuInDrawingRect(Danmaku danmaku) {
        // Drawn only if the row lies in [0, validPlaceHeight) and the span [x, x+length) overlaps
        // [0, screenWidth).
        if (danmaku.getY() < validPlaceHeight && danmaku.getY() >= 0) {
            int danmakuLeft = danmaku.getX();
            int danmakuRight = danmaku.getX() + danmaku.getLength();
            if (danmakuRight > 0 && danmakuLeft < screenWidth) {
                return true;
            }
        }
        return false;
    }

    private void addOnshowDanmaku() {
        Danmaku danmakuOnshow = danmakuBuffer.poll();
        if (danmakuOnshow == null) return;

        int danmakuWidth = danmakuOnshow.getLength();
        // A new item starts just outside the edge it enters from.
        danmakuOnshow.setX(floatFromLeftToRight ? -danmakuWidth : screenWidth);
        danmakuOnshow.setY(getRandomDanmakuY());
        danmakuOnshow.setSpeed(speed);
        danmakuOnshow.setIntervalTime(PERIOD);

        // SparseIntArray.get yields 0 for a row with no entry, and 0 never moves the start in
        // either direction. Example, leftward: screenWidth 1080, the earlier item in the row is at
        // x=1000 with length 200, so the recorded value is 1200. The new item is 150 wide and
        // starts at 1080; since 1080 < 1200, it is moved to 1350.
        Integer x = locationSet.get(danmakuOnshow.getY());
        if (x != null) {
            if (floatFromLeftToRight) {
                if (danmakuOnshow.getX() > x)
                    danmakuOnshow.setX(x - danmakuWidth);
            } else {
                if (danmakuOnshow.getX() < x)
                    danmakuOnshow.setX(x + danmakuWidth);
            }
        }
        danmakus.add(danmakuOnshow);
    }

    /**
     * Picks row 1..validLines, turns it into that row's bottom, and lifts it by the font's bottom
     * to get a baseline. With lineSpace 20, validLines 5 and bottom 4, the result is one of 16,
     * 36, ..., 96.
     */
    private int getRandomDanmakuY() {
        int randomY = (random.nextInt(validLines) + 1) * lineSpace;
        if (randomY > maxHeight) randomY = maxHeight;
        randomY -= (int) fontMetrics.bottom;
        return randomY;
    }

    /**
     * Integer division rounds down to whole rows. For example, 250 with lineSpace 20 gives 12
     * lines and a maxHeight of 240.
     */
    public synchronized void setValidPlaceHeight(int validPlaceHeight) {
        this.validPlaceHeight = validPlaceHeight;
        validLines = validPlaceHeight / lineSpace;
        maxHeight = validPlaceHeight / lineSpace * lineSpace;
        Utils.debugFormat("[Danmaku] setValidPlaceHeight: %d valid lines: %d", validPlaceHeight, validLines);
    }

    public synchronized int getValidPlaceHeight() {
        return validPlaceHeight;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the render loop after its current frame.
        setIsDrawing(false);
        super.onDetachedFromWindow();
    }

    @Override
    public void run() {
        Canvas canvas;
        int deltaTime;
        // Seeded here so the first frame's delta is near zero.
        previousTime = System.currentTimeMillis();
        while (isDrawing) {
            long currentTime = System.currentTimeMillis();
            deltaTime = (int) (currentTime - previousTime);
            previousTime = currentTime;
            canvas = null;
            try {
                // lockCanvas can return null when the surface is not ready; that frame is skipped
                // but timing still advances.
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    synchronized (holder) {
                        drawDanmaku(canvas, deltaTime);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (holder != null && canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // If posting fails after drawing has stopped, the thread leaves at once.
                    if (!isDrawing) return;
                }

            }

            long endTime = System.currentTimeMillis();
            long costTime = endTime - currentTime;
            // Sleeps off the rest of the period. A frame that took 5 ms sleeps 11 ms, and one that
            // took longer than 16 ms does not sleep.
            if (costTime < PERIOD) {
                long sleepTime = PERIOD - costTime;
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onStart() {
        // Restarts only when the surface exists; otherwise surfaceCreated will schedule the start.
        if (surfaceViewCreated) startDanmaku();
    }

    @Override
    public void onStop() {
        closeDanmaku();
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    /**
     * Time of the previous frame, used only by the render thread to compute deltaTime.
     */
    private long previousTime;
}
