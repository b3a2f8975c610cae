/*
 * A vertical letter index that splits its padded height evenly among the index strings. Each
 * string is drawn centered in its cell and colored by whether it is in the used list. Touch events
 * map the finger's y to a cell and report each newly entered cell to the flip listener. A lift or
 * cancel is reported too and resets the last index, so the next touch reports again.
 */
package me.torrenor.mobilecg.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The index bar beside a contact list: its characters stacked top to bottom. Touching or sliding
 * over it reports the character under the finger, lifting the finger reports the end. Characters
 * that have entries in the list are drawn in the normal color, the others in the disabled one.
 */
public class SlideBarBaseView extends View {

    public static final String[] SPECIAL_CHAR_INDEX = {"A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    public interface onSlideBarBaseViewFlipListener {
        void onFlip(int index, String mChar);

        void onFlipUp();
    }

    /**
     * Defaults to A to Z plus #. setIndexs stores the given array itself; a null or empty array
     * turns off drawing and touch.
     */
    private String[] indexs = SPECIAL_CHAR_INDEX;
    /**
     * Copied from the list given to setUsedIndexs; strings match by String equality.
     */
    private final List<String> usedIndexs = new ArrayList<>();
    private int normalColor = Color.DKGRAY;
    private int disableColor = Color.LTGRAY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private onSlideBarBaseViewFlipListener flipListener;
    /**
     * -1 means no cell has been reported in the current gesture.
     */
    private int lastIndex = -1;

    public SlideBarBaseView(Context context) {
        this(context, null);
    }

    public SlideBarBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        // 11 sp is converted with scaledDensity, so the letters follow the user's font size.
        paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setIndexs(String[] indexs) {
        this.indexs = indexs;
        invalidate();
    }

    public void setUsedIndexs(List<String> used) {
        usedIndexs.clear();
        if (used != null) {
            usedIndexs.addAll(used);
        }
        invalidate();
    }

    public void setTextColor(int normalColor, int disableColor) {
        this.normalColor = normalColor;
        this.disableColor = disableColor;
        invalidate();
    }

    public void setFlipListener(onSlideBarBaseViewFlipListener flipListener) {
        this.flipListener = flipListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (indexs == null || indexs.length == 0) {
            return;
        }
        float cell = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) indexs.length;
        float x = getWidth() / 2f;
        for (int i = 0; i < indexs.length; i++) {
            paint.setColor(usedIndexs.contains(indexs[i]) ? normalColor : disableColor);
            // Subtracting half of descent plus ascent centers the glyph vertically on the cell
            // midpoint; ascent is negative.
            float y = getPaddingTop() + cell * i + cell / 2 - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(indexs[i], x, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (indexs == null || indexs.length == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float cell = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) indexs.length;
                // Example: 270 px of content and 27 strings give 10 px cells, so a y of 35 below
                // the top padding maps to index 3, "D".
                int index = (int) ((event.getY() - getPaddingTop()) / cell);
                // Clamping keeps a finger above or below the bar on the first or last string.
                index = Math.max(0, Math.min(indexs.length - 1, index));
                // A slide reports a character once, when the finger reaches it.
                if (index != lastIndex) {
                    lastIndex = index;
                    if (flipListener != null) {
                        flipListener.onFlip(index, indexs[index]);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastIndex = -1;
                if (flipListener != null) {
                    flipListener.onFlipUp();
                }
                return true;
            default:
                // Other actions are consumed without effect.
                return true;
        }
    }
}
