/*
 * Turns touches on a GL surface into pan and pinch-zoom changes to a target frame's border
 * rectangle, and reports taps through a callback. onTouchEvent sends multi-pointer events to the
 * scale detector and single-pointer events to the gesture detector, except within 200 ms after a
 * pinch ends. On the final ACTION_UP, handleOnUpEvent pulls the rectangle back to fill the
 * container using centerRect and resetOutBorderRect. Each rectangle change runs on the GL thread
 * through surface.queueEvent, followed by requestRender, and pan, zoom and release do nothing
 * until setTargetFrame has been called.
 */
package me.torrenor.mobilecg.helper;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.support.annotation.NonNull;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import me.torrenor.mobilecg.gameengine.opengl.GLBaseFrame;
import me.torrenor.mobilecg.gameengine.opengl.GLBaseRenderer;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.PreviewHelper;
import me.torrenor.mobilecg.handler.interfaces.IPreviewHelper;
import me.torrenor.mobilecg.helper.interfaces.ILivePreviewGestureHelper;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.Utils;

public class LivePreviewGestureHelper implements ILivePreviewGestureHelper {

    private Context context;

    private GestureDetectorCompat gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;

    private IPreviewHelper previewHelper;
    CallBack callBack;
    GLBaseFrame targetFrame;
    private Rect originRect;
    GLSurfaceView surface;

    /**
     * A value of -1 means unset; handleOnUpEvent writes its adjusted rectangle only once both
     * dimensions hold other values.
     */
    private int correctWidth = -1;
    private int correctHeight = -1;

    /**
     * Bounds used for clamping and centering; setTargetFrame resets them to the surface size, and
     * setContainerRect can replace them.
     */
    Rect containerRect;

    EventSender eventSender;

    /**
     * Both listener fields are initialized before this body runs, so the detectors receive
     * non-null listeners here.
     */
    private LivePreviewGestureHelper(Context context) {
        this.context = context;
        initScaleGestureDetector();
        initGestureDetector();
        previewHelper = PreviewHelper.getInstance_(context, this);
        eventSender = EventSender.getInstance_();
    }

    /**
     * Each call builds a separate helper with its own detectors and state.
     */
    public static ILivePreviewGestureHelper getInstance(Context context) {
        return new LivePreviewGestureHelper(context);
    }

    /**
     * On each axis where the frame is larger than the container, the frame's edges are copied into
     * containerRect before the result is passed to correctRect. Example: a container 0,0,1080,1920
     * with a frame 2000 wide and 1000 tall becomes left 0, right 2000, top 0, bottom 1920. The
     * argument is modified in place, so callers pass a copy.
     */
    public Rect centerRect(int correctWidth, int correctHeight, Rect currentRect, Rect containerRect) {
        if (currentRect.height() > containerRect.height()) {
            containerRect.top = currentRect.top;
            containerRect.bottom = currentRect.bottom;
        }
        if (currentRect.width() > containerRect.width()) {
            containerRect.left = currentRect.left;
            containerRect.right = currentRect.right;
        }
        return previewHelper.correctRect(correctWidth, correctHeight, containerRect);
    }

    private void initGestureDetector() {
        gestureDetector = new GestureDetectorCompat(context, onGestureListener);
    }

    private void initScaleGestureDetector() {
        scaleGestureDetector = new ScaleGestureDetector(context, onScaleGestureListener);
    }

    /**
     * Scales the distance from the focus point. Example: focus 500, value 300, scale 1.5 gives
     * (300-500)*1.5+500 = 200, and the int cast truncates toward zero.
     */
    final int calculateScale(int focus, int value, float scale) {
        return (int) ((value - focus) * scale + focus);
    }

    final int calculateOffset(int value, int offset) {
        return value + offset;
    }

    public GLBaseFrame getTargetFrame() {
        return targetFrame;
    }

    @Override
    public void setTargetFrame(@NonNull GLBaseFrame targetFrame) {
        this.targetFrame = targetFrame;
        final GLBaseRenderer renderer = targetFrame.getBaseRenderer();
        surface = renderer.getGlSurfaceView();
        originRect = targetFrame.getBorderRect();
        // Uses the surface's size at this moment, which is zero if the view has not been laid out
        // yet, and overwrites any earlier setContainerRect value.
        containerRect = new Rect(0, 0, surface.getWidth(), surface.getHeight());
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        int downCount = MotionEventCompat.getPointerCount(event);
        Utils.debugFormat("onTouchEventActionIndex " + downCount);
        if (downCount > 1) {
            scaleGestureDetector.onTouchEvent(event);
        } else if (System.currentTimeMillis() - lastScaleTime > 200) {
            // single-pointer gestures are ignored shortly after a pinch ends
            gestureDetector.onTouchEvent(event);
        }
        // ACTION_POINTER_UP is a separate action value, so this matches only when the last pointer
        // lifts.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            handleOnUpEvent();
        }
    }

    public void handleOnUpEvent() {
        if (targetFrame != null) {
            Rect rect = targetFrame.getBorderRect();
            // A copy is passed because centerRect writes into the rectangle it receives.
            rect = centerRect(correctWidth, correctHeight, rect, new Rect(containerRect));
            final Rect finalRect = resetOutBorderRect(rect);
            surface.queueEvent(() -> {
                // correctWidth and correctHeight are read when the task runs on the GL thread, not
                // when it is queued.
                if (correctWidth != -1 && correctHeight != -1) {
                    targetFrame.setBorderRect(finalRect);
                }
            });
            surface.requestRender();
        }
    }

    long lastScaleTime;
    private ScaleGestureDetector.OnScaleGestureListener onScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        public boolean onScale(final ScaleGestureDetector detector) {
            if (targetFrame != null) {
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                final Rect rect = targetFrame.getBorderRect();
                float scale = detector.getScaleFactor();
                // Each edge is scaled about the focus point, which is truncated to int first, so
                // the point under the fingers stays roughly fixed.
                final int left = calculateScale((int) focusX, rect.left, scale);
                final int right = calculateScale((int) focusX, rect.right, scale);
                final int top = calculateScale((int) focusY, rect.top, scale);
                final int bottom = calculateScale((int) focusY, rect.bottom, scale);
                // The new rectangle is built from the captured final ints, so the GL thread never
                // reads a rectangle that is still being changed.
                surface.queueEvent(() -> targetFrame.setBorderRect(new Rect(left, top, right, bottom)));
                surface.requestRender();
                return true;
            }
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            // onTouchEvent compares against this timestamp to ignore single-pointer input for 200
            // ms after the pinch ends.
            lastScaleTime = System.currentTimeMillis();
        }
    };

    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (targetFrame != null) {
                Rect rect = targetFrame.getBorderRect();
                final Rect temp = new Rect(rect);
                // A panned axis is one where the frame is larger than the container; on other axes
                // temp keeps the old edges. distanceX is the previous position minus the current
                // one, so it is negated. Example: distanceX 10 moves left from 100 to 90.
                if (rect.width() > containerRect.width()) {
                    temp.left = calculateOffset(rect.left, (int) -distanceX);
                    temp.right = calculateOffset(rect.right, (int) -distanceX);
                }
                if (rect.height() > containerRect.height()) {
                    temp.top = calculateOffset(rect.top, (int) -distanceY);
                    temp.bottom = calculateOffset(rect.bottom, (int) -distanceY);
                }

                surface.queueEvent(() -> targetFrame.setBorderRect(temp));
                surface.requestRender();
                return true;
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Cancels the delayed single-tap task that onSingleTapUp queued under the same id.
            BackgroundExecutor.cancelAll("single_tap", false);
            if (callBack != null) {
                callBack.onDoubleTap();
            }
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The tap is delayed by the double-tap timeout under the id "single_tap" so that a
            // following double tap can cancel it. When the callback returns false, the tap is
            // forwarded as an event.
            final MotionEvent copy = MotionEvent.obtain(e);
            // The event is copied because the task runs after this dispatch returns, and the
            // finally block releases the copy even if the callback throws.
            BackgroundExecutor.execute(() -> {
                try {
                    if (!callBack.onSingleTap(copy)) {
                        eventSender.sendLivePreviewSingleTapEvent();
                    }
                } finally {
                    copy.recycle();
                }
            }, "single_tap", ViewConfiguration.getDoubleTapTimeout(), "", BackgroundExecutor.ThreadType.CALCULATION);
            return super.onSingleTapUp(e);
        }
    };

    /**
     * On each axis where the rectangle is larger than the container, a gap at one edge is closed
     * by sliding the rectangle. Example: with a container 0..1080, a rectangle 100..2100 is offset
     * by -100 to 0..2000. The same rectangle is modified and returned.
     */
    private Rect resetOutBorderRect(Rect rect) {
        if (rect.width() > containerRect.width()) {
            if (rect.left > containerRect.left) {
                rect.offset(containerRect.left - rect.left, 0);
            }
            if (rect.right < containerRect.right) {
                rect.offset(containerRect.right - rect.right, 0);
            }
        }
        if (rect.height() > containerRect.height()) {
            if (rect.top > containerRect.top) {
                rect.offset(0, containerRect.top - rect.top);
            }
            if (rect.bottom < containerRect.bottom) {
                rect.offset(0, containerRect.bottom - rect.bottom);
            }
        }
        return rect;
    }

    public int getCorrectWidth() {
        return correctWidth;
    }

    @Override
    public void setCorrectWidth(int correctWidth) {
        this.correctWidth = correctWidth;
    }

    public int getCorrectHeight() {
        return correctHeight;
    }

    @Override
    public void setCorrectHeight(int correctHeight) {
        this.correctHeight = correctHeight;
    }

    public Rect getContainerRect() {
        return containerRect;
    }

    /**
     * A later setTargetFrame replaces this value with the surface bounds.
     */
    @Override
    public void setContainerRect(Rect containerRect) {
        this.containerRect = containerRect;
    }

    public CallBack getCallBack() {
        return callBack;
    }

    @Override
    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * If onSingleTap returns true, the tap counts as handled; if it returns false, a live-preview
     * single-tap event is sent.
     */
    public interface CallBack {
        void onDoubleTap();

        boolean onSingleTap(MotionEvent e);
    }

}
