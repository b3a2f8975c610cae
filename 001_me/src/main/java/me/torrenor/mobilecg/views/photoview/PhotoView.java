/*
 * Adds pinch zoom and drag to CGImageView by keeping its own matrix, which onDraw concatenates
 * before the base class draws, so the base class's fitting is left as it is. Touches go to a
 * ScaleGestureDetector for pinch and, when no pinch is in progress, to a GestureDetector for drag
 * and double tap. Every change ends in checkBounds, which moves the zoomed image back over the
 * view and invalidates. getScale and getDisplayRect read the matrix back, and setting a new bitmap
 * or controller resets it to 1x.
 */
package me.torrenor.mobilecg.views.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.drawee.interfaces.DraweeController;

import me.torrenor.mobilecg.views.CGImageView;

/**
 * An image view that zooms: pinch to scale (1x to 3x), drag to move a zoomed image, double tap to
 * zoom in to 2x or back to 1x. The zoom is a matrix applied over the normally fitted image; it is
 * reset when a new image is set.
 */
public class PhotoView extends CGImageView {
    private static final float MAX_SCALE = 3.0f;
    private static final float DOUBLE_TAP_SCALE = 2.0f;

    private final Matrix zoomMatrix = new Matrix();
    /**
     * A scratch buffer for Matrix.getValues, reused so that getScale does not allocate on every
     * touch event.
     */
    private final float[] values = new float[9];
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PhotoView(Context context) {
        super(context);
        init();
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // GestureDetector reports the distance as last position minus current position, so
                // it is negated to move the image with the finger; checkBounds then takes back any
                // pan that would open a gap.
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                checkBounds();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles between zoom levels. Below 2x, with a small tolerance for float error,
                // it zooms to 2x; otherwise it returns to 1x. The factor passed is a ratio: at
                // 1.5x it is 2 / 1.5 ≈ 1.33, about the tap point.
                float target = getScale() < DOUBLE_TAP_SCALE - 0.01f ? DOUBLE_TAP_SCALE : 1.0f;
                zoomBy(target / getScale(), e.getX(), e.getY());
                return true;
            }
        });
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        // Kept within 1x..MAX_SCALE.
        float target = Math.max(1.0f, Math.min(MAX_SCALE, scale * factor));
        // Scaling by target / scale rather than by the raw factor lands exactly on the clamped
        // value. At 2.5x, a pinch factor of 1.5 would give 3.75x; this is clamped to 3x, so the
        // matrix scales by 3 / 2.5 = 1.2 about the focus point.
        zoomMatrix.postScale(target / scale, target / scale, focusX, focusY);
        checkBounds();
    }

    /**
     * Keeps the zoomed image over the view: centred on an axis where it is smaller than the view,
     * with no gap at the edges where it is larger.
     */
    private void checkBounds() {
        RectF rect = getDisplayRect();
        float viewW = getWidth(), viewH = getHeight();
        float dx = 0, dy = 0;
        // Each axis is handled on its own. An image narrower than the view is centred: a view 1000
        // wide with an image 800 wide whose left edge is at 50 gives dx = 100 - 50 = 50. An image
        // wider than the view only has a gap at one edge closed.
        if (rect.width() <= viewW) {
            dx = (viewW - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < viewW) {
            dx = viewW - rect.right;
        }
        if (rect.height() <= viewH) {
            dy = (viewH - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < viewH) {
            dy = viewH - rect.bottom;
        }
        zoomMatrix.postTranslate(dx, dy);
        invalidate();
    }

    /**
     * The zoom factor now shown, 1 when not zoomed.
     */
    public float getScale() {
        zoomMatrix.getValues(values);
        // The matrix only ever gets equal x and y scales and translations, never a rotation, so
        // MSCALE_X alone is the zoom factor.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Where the image is drawn, in the view's coordinates, zoom included.
     */
    public RectF getDisplayRect() {
        RectF rect;
        Drawable d = getDrawable();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            // The image matrix holds the base class's fit of the drawable into the view.
            // zoomMatrix is applied after it, in the same order onDraw uses, so the rectangle
            // matches what is drawn.
            getImageMatrix().mapRect(rect);
            rect.offset(getPaddingLeft(), getPaddingTop());
        } else {
            rect = new RectF(getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        }
        zoomMatrix.mapRect(rect);
        return rect;
    }

    /**
     * What the view shows now, as a bitmap of the view's size; null before layout.
     */
    public Bitmap getVisibleRectangleBitmap() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the whole view, zoom included, so the bitmap is exactly the visible frame at the
        // view's size.
        draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        // Drag and double tap are held back while a pinch runs, so the two-finger movement is not
        // also taken as a scroll.
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // While zoomed, a pager or list around the view must not take the drag.
        if (getParent() != null) {
            // Worked out again on every event, so the parent can take drags again as soon as the
            // image is back at 1x.
            getParent().requestDisallowInterceptTouchEvent(getScale() > 1.01f);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restoreToCount keep the zoom from applying to anything drawn on this canvas
        // after this view.
        int count = canvas.save();
        canvas.concat(zoomMatrix);
        super.onDraw(canvas);
        canvas.restoreToCount(count);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Null while the parent constructor runs, which may already set an image.
        if (zoomMatrix != null) {
            // A new image always starts at 1x with no pan.
            zoomMatrix.reset();
        }
        super.setImageBitmap(bm);
    }

    @Override
    public void setController(DraweeController draweeController) {
        if (zoomMatrix != null) {
            zoomMatrix.reset();
        }
        super.setController(draweeController);
    }
}
