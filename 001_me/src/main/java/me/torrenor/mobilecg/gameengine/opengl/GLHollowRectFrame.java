/*
 * Frame that builds one GLHollowRectView: a rectangle outline whose outer edge is the border rect
 * and whose inner edge is inset by borderWidth on every side. The constructor rejects a border
 * wider than the rect's width or height. createViews derives the inner rect from that check's
 * inputs. update does nothing, so the outline stays static between frames.
 */
package me.torrenor.mobilecg.gameengine.opengl;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class GLHollowRectFrame extends GLBaseFrame<GLHollowRectView> {

    //边框宽度
    private int borderWidth;
    private int color;

    public GLHollowRectFrame(GLBaseRenderer renderer, int defaultWidth, int defaultHeight, Rect borderRect, int borderWidth, int color) {
        // The base point defaults to the centre of the border rect.
        this(renderer, defaultWidth, defaultHeight, borderRect, new Point(borderRect.centerX(), borderRect.centerY()), borderWidth, color);
    }

    public GLHollowRectFrame(GLBaseRenderer renderer,int defaultWidth,int defaultHeight, Rect borderRect, Point basePoint, int borderWidth, int color) {
        super(defaultWidth, defaultHeight, borderRect, basePoint, renderer);
        this.borderWidth=borderWidth;
        this.color=color;
        // A width equal to the rect's width or height passes; only a strictly larger value throws.
        if(borderWidth > borderRect.width() || borderWidth > borderRect.height()){
            throw new IllegalArgumentException("borderWidth cannot bigger than borderRect width or height");
        }
        create();
    }
    @Override
    public GLHollowRectView[] createViews() {
        RectF borderRectF = getBorderRectF();

        // Example: border rect (0,0,100,40) with borderWidth 10 gives the inner rect
        // (10,10,90,30), an 80x20 hole.
        Rect innerRect = new Rect(borderRect.left + borderWidth, borderRect.top + borderWidth, borderRect.right - borderWidth, borderRect.bottom - borderWidth);
        RectF innerRectF = getBorderRectF(innerRect);
        PointF pointF = getBasePointF();
        return new GLHollowRectView[]{new GLHollowRectView(borderRectF, innerRectF, pointF, this, color)};
    }

    @Override
    public void update() {

    }
}
