/*
 * getSize reserves the width and line height, and draw then fits whatever drawable getDrawable
 * returns into that square at the bottom of the line.
 */
package me.torrenor.mobilecg.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

/**
 * Image span drawn as a size by size square, whatever the drawable's own bounds, optionally with
 * a small gap on each side. getDrawable is asked again on every draw, so a subclass can return a
 * new frame each time.
 */
public class SizableImageSpan extends DynamicDrawableSpan {

    private final Drawable drawable;
    protected int size;
    private final int gap;

    public SizableImageSpan(Drawable drawable, int verticalAlignment, int size, boolean withGap) {
        super(verticalAlignment);
        this.drawable = drawable;
        this.size = size;
        // One tenth of the face size on each side, at least one pixel.
        this.gap = withGap ? Math.max(1, size / 10) : 0;
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            // The image sits on the bottom of the line and makes the line at least size high.
            fm.ascent = -size;
            fm.descent = 0;
            fm.top = fm.ascent;
            fm.bottom = 0;
        }
        // For example, size 40 gives a gap of 4 and a width of 48, and size 5 gives a gap of 1 and
        // a width of 7.
        return size + 2 * gap;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        Rect b = d.getBounds();
        // A drawable with empty bounds is given a size square, so the scale below never divides by
        // zero.
        if (b.width() <= 0 || b.height() <= 0) {
            d.setBounds(0, 0, size, size);
            b = d.getBounds();
        }
        // The square's bottom sits on the line's bottom; with ALIGN_BASELINE it is raised by the
        // font descent onto the baseline.
        int transY = bottom - size;
        if (mVerticalAlignment == ALIGN_BASELINE) {
            transY -= paint.getFontMetricsInt().descent;
        }
        canvas.save();
        // Adding gap leaves the left gap; the right gap is the rest of the width reserved by
        // getSize.
        canvas.translate(x + gap, transY);
        // Scales the bounds to the square; for example, 120 by 120 bounds at size 40 are scaled by
        // one third.
        canvas.scale(size / (float) b.width(), size / (float) b.height());
        // Moves the bounds' origin to the square's corner, for drawables whose bounds don't start
        // at 0,0.
        canvas.translate(-b.left, -b.top);
        d.draw(canvas);
        canvas.restore();
    }
}
