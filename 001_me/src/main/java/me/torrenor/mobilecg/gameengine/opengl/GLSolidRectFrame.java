/*
 * Frame that holds a single GLSolidRectView covering the border rect in one fixed ARGB color. The
 * constructor stores the color, then calls create(), which builds the views through createViews().
 * update() does nothing, so the rectangle only changes when its view changes.
 */
package me.torrenor.mobilecg.gameengine.opengl;

import android.graphics.Rect;

/**
 * One filled rectangle of a single ARGB color over the border rect.
 */
public class GLSolidRectFrame extends GLBaseFrame<GLSolidRectView> {
    private int color;

    public GLSolidRectFrame(GLBaseRenderer renderer, int defaultWidth, int defaultHeight, Rect borderRect, int color) {
        super(defaultWidth, defaultHeight, borderRect, renderer);
        this.color = color;
        // color is set first, because createViews() reads it.
        create();
    }

    @Override
    public GLSolidRectView[] createViews() {
        // One view, placed at the frame's border rect and base point, carrying the stored color.
        return new GLSolidRectView[]{new GLSolidRectView(getBorderRectF(), getBasePointF(), this, color)};
    }

    /**
     * No per-frame work.
     */
    @Override
    public void update() {

    }
}
