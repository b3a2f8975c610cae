/*
 * Turns touches on a GL surface into panning and pinch-zooming of one GLBaseFrame's border rect,
 * and into single and double tap callbacks. setTargetFrame must be called first, because it
 * records the frame, its GLSurfaceView and a container rect the size of the surface, and the
 * listeners read all three. onTouchEvent sends multi-pointer events to the scale detector and
 * single-pointer events to the gesture detector. On ACTION_UP it re-centres the rect and pulls it
 * back to the container's edges, then queues the result on the GL thread.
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
    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetectorCompat gestureDetector;
    private IPreviewHelper previewHelper;
    EventSender eventSender;
    /**
     * This is when the last pinch ended. onTouchEvent ignores single-pointer events for 200 ms
     * after it, so the finger lifted last is not read as a scroll or tap.
     */
    private long lastScaleTime;
    private Rect originRect;
    /**
     * A value of -1 means unset, and handleOnUpEvent applies its corrected rect only after both
     * sizes have been set.
     */
    private int correctWidth = -1;
    private int correctHeight = -1;

    /**
     * If onSingleTap returns true, the default live preview single-tap event is not sent.
     */
    public interface CallBack {
        void onDoubleTap();
        boolean onSingleTap(MotionEvent event);
    }

    Rect containerRect;

    GLBaseFrame targetFrame;
    GLSurfaceView surface;
    CallBack callBack;


    private LivePreviewGestureHelper(Context context) {
        this.context = context;
        initScaleGestureDetector();
        initGestureDetector();
        previewHelper = PreviewHelper.getInstance_(context, this);
        eventSender=EventSender.getInstance_();
    }

    public static ILivePreviewGestureHelper getInstance(Context context) {
        return new LivePreviewGestureHelper(context);
    }

    /**
     * On each axis where the frame is larger than the container, the container box takes the
     * frame's edges. For example, with a container 0..1080 wide and a frame from -200 to 1400, the
     * box becomes -200..1400 before correctRect. This changes containerRect in place, which is why
     * handleOnUpEvent passes a copy.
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


    private ScaleGestureDetector.OnScaleGestureListener onScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (targetFrame != null) {
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                Rect rect = targetFrame.getBorderRect();
                float scale = detector.getScaleFactor();
                // Left and top are scaled around the focus point, and right and bottom are then
                // taken from the scaled width and height.
                int left = calculateScale((int) focusX, rect.left, scale);
                int right = left + (int) (rect.width() * scale);
                int top = calculateScale((int) focusY, rect.top, scale);
                int bottom = top + (int) (rect.height() * scale);
                targetFrame.setBorderRect(new Rect(left, top, right, bottom));
                surface.requestRender();
                return true;
            }
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            // The detector's event is recycled after this returns, so a copy is taken; the delayed
            // task recycles it in finally.
            lastScaleTime = System.currentTimeMillis();
        }
    };

    private void initGestureDetector() {
        gestureDetector = new GestureDetectorCompat(context, onGestureListener);
    }

    private void initScaleGestureDetector() {
        scaleGestureDetector = new ScaleGestureDetector(context, onScaleGestureListener);
    }

    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (targetFrame != null) {
                Rect rect = targetFrame.getBorderRect();
                // temp is a copy, so the rect returned by getBorderRect is not changed before the
                // GL thread applies the new one.
                Rect temp = new Rect(rect);
                if (rect.width() > containerRect.width()) {
                    temp.left = calculateOffset(rect.left, (int) -distanceX);
                    temp.right = calculateOffset(rect.right, (int) -distanceX);
                }
                if (rect.height() > containerRect.height()) {
                    temp.top = calculateOffset(rect.top, (int) -distanceY);
                    temp.bottom = calculateOffset(rect.bottom, (int) -distanceY);
                }
                surface.queueEvent(() -> targetFrame.setBorderRect(temp
                ));
                surface.requestRender();
                return true;
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // This cancels the pending delayed single-tap task, so a double tap does not also fire
            // a single tap.
            BackgroundExecutor.cancelAll("single_tap", false);
            if (callBack != null)
                callBack.onDoubleTap();
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // delayed so that a following double tap can cancel it
            MotionEvent event = MotionEvent.obtain(e);
            BackgroundExecutor.execute(() -> {
                try {
                    if (callBack == null || !callBack.onSingleTap(event))
                        eventSender.sendLivePreviewSingleTapEvent();
                } finally {
                    event.recycle();
                }
            }, "single_tap", ViewConfiguration.getDoubleTapTimeout(), "", BackgroundExecutor.ThreadType.CALCULATION);
            return super.onSingleTapUp(e);
        }
    };

    /**
     * The focus point stays fixed: new = focus + (origin - focus) * scale. For example, focus 500,
     * left 100 and scale 1.2 give (100-500)*1.2+500 = 20, and a width of 1000 then puts right at
     * 20+1200 = 1220.
     */
    private int calculateScale(int focus, int origin, float scale) {
        return (int) ((float) (origin - focus) * scale + (float) focus);
    }

    final int calculateOffset(int origin, int offset) {
        return origin + offset;
    }

    public GLBaseFrame getTargetFrame() {
        return targetFrame;
    }

    @Override
    public void setTargetFrame(@NonNull GLBaseFrame targetFrame) {
        this.targetFrame = targetFrame;
        GLBaseRenderer renderer = targetFrame.getBaseRenderer();
        // surface.getWidth() is 0 before layout, so the container rect only matches the screen if
        // the frame is set after the surface has been measured.
        surface = renderer.getGlSurfaceView();
        originRect = targetFrame.getBorderRect();
        containerRect = new Rect(0, 0, surface.getWidth(), surface.getHeight());
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        int downPointCount = MotionEventCompat.getPointerCount(event);
        Utils.debugFormat("onTouchEventActionIndex " + downPointCount);
        // Pointer count decides which detector sees the event, so a pinch never reaches the scroll
        // or tap logic.
        if (downPointCount > 1) {
            scaleGestureDetector.onTouchEvent(event);
        } else {
            if (System.currentTimeMillis() - lastScaleTime > 200) {
                gestureDetector.onTouchEvent(event);
            }
        }
        // This runs after the detectors and only when the last finger goes up, because ACTION_UP
        // is not sent for non-final pointers.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            handleOnUpEvent();
        }

    }

    public void handleOnUpEvent() {
        if (targetFrame != null) {
            Rect rect = targetFrame.getBorderRect();
            // containerRect is copied because centerRect writes into the box it receives. The
            // border rect is only replaced when both correct sizes are set, but a render is
            // requested either way.
            rect = centerRect(correctWidth, correctHeight, rect, new Rect(containerRect));
            Rect finalRect = resetOutBorderRect(rect);
            surface.queueEvent(() -> {
                if (correctWidth != -1 && correctHeight != -1) {
                    targetFrame.setBorderRect(finalRect);
                }
            });
            surface.requestRender();
        }
    }

    /**
     * On each axis where the rect is larger than the container, it is shifted so no gap shows
     * inside the container. For example, with a container 0..1080, a rect 100..1500 moves by -100
     * to 0..1400, and a rect -500..900 moves by +180 to -320..1080. The rect is changed in place.
     */
    private Rect resetOutBorderRect(Rect rect) {
        if (rect.width() > containerRect.width()) {
            if (rect.left > containerRect.left)
                rect.offset(containerRect.left - rect.left, 0);
            if (rect.right < containerRect.right)
                rect.offset(containerRect.right - rect.right, 0);
        }
        if (rect.height() > containerRect.height()) {
            if (rect.top > containerRect.top)
                rect.offset(0, containerRect.top - rect.top);
            if (rect.bottom < containerRect.bottom)
                rect.offset(0, containerRect.bottom - rect.bottom);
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
     * This replaces the container set by setTargetFrame, and the scroll and up handlers read this
     * same instance.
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

}
