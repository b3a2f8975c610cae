/*
 * Draws one or more BitmapData images as a single frame, where each entry becomes a GLBitmapView
 * that shares the frame's border rectangle and base point. The convenience constructors wrap a
 * single bitmap in an array, and when no base point is given they use the center of the border
 * rectangle. All of them end in the full constructor, which stores the array and then calls
 * create().
 */
package me.torrenor.mobilecg.gameengine.opengl;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import me.torrenor.mobilecg.util.FuncList;

public class GLBitmapFrame extends GLBaseFrame<GLBitmapView> {

    /**
     * Source images, paired with views by index: createViews and resetBitmaps both match entry i
     * with view i.
     */
    private BitmapData[] bitmap;

    public GLBitmapFrame(GLBaseRenderer renderer, @NonNull BitmapData bitmap, int surfaceWidth, int surfaceHeight,
                         Rect borderRect) {
        // The default base point is the border's center, so a border of (0, 0, 200, 100) gives a
        // base point of (100, 50).
        this(renderer, new BitmapData[]{bitmap}, surfaceWidth, surfaceHeight, borderRect, new Point(borderRect.centerX
                (), borderRect.centerY()));
    }

    public GLBitmapFrame(GLBaseRenderer renderer, @NonNull BitmapData[] bitmap, int surfaceWidth, int surfaceHeight,
                         Rect borderRect) {
        this(renderer, bitmap, surfaceWidth, surfaceHeight, borderRect, new Point(borderRect.centerX
                (), borderRect.centerY()));
    }

    public GLBitmapFrame(GLBaseRenderer renderer, @NonNull BitmapData bitmap, int surfaceWidth, int surfaceHeight,
                         Rect borderRect, Point basePoint) {
        this(renderer, new BitmapData[]{bitmap}, surfaceWidth, surfaceHeight, borderRect, basePoint);
    }

    public GLBitmapFrame(GLBaseRenderer renderer, @NonNull BitmapData[] bitmap, int surfaceWidth, int surfaceHeight,
                         Rect borderRect, Point basePoint) {
        super(surfaceWidth, surfaceHeight, borderRect, basePoint, renderer);
        this.bitmap = bitmap;
        create();
    }

    /**
     * Only replaces the array; existing views keep their textures until resetBitmaps reloads them.
     */
    public void setBitmap(BitmapData[] bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public GLBitmapView[] createViews() {
        RectF borderRect = getBorderRectF();
        PointF basePoint = getBasePointF();
        views = new GLBitmapView[bitmap.length];
        for (int i = 0; i < views.length; i++) {
            views[i] = new GLBitmapView(bitmap[i],borderRect, basePoint, this);
            // Once the view has been built from it, the BitmapData's bitmap reference is cleared
            // to null.
            bitmap[i].setBitmap(null);
        }
        return views;
    }

    @Override
    public void update() {

    }

    /**
     * Reloads each view's texture from the BitmapData at the same index, so the array needs at
     * least views.length entries.
     */
    public void resetBitmaps() {
        for (int i = 0; i < views.length; i++) {
            views[i].loadTexture(bitmap[i]);
        }
    }

    @Override
    public void setAlpha(float alpha) {
        // Applies the same alpha to every view of the frame.
        FuncList.from(views).iterate(baseView -> ((GLBitmapView)baseView).setAlpha(alpha));
    }
}
