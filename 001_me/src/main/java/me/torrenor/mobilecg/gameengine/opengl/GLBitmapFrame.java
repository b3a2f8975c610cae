/*
 * Frame that turns an array of bitmap data into one GLBitmapView per entry, all sharing the
 * frame's border rectangle and base point. The shorter constructors wrap a single bitmap in an
 * array or default the base point to the rectangle's centre, then funnel into the last one. That
 * one stores the bitmaps and calls create(). resetBitmaps reloads each view's texture from
 * whatever setBitmap last stored.
 */
package me.torrenor.mobilecg.gameengine.opengl;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import me.torrenor.mobilecg.util.FuncList;

public class GLBitmapFrame extends GLBaseFrame<GLBitmapView>{
    private BitmapData []bitmap;

    public GLBitmapFrame(GLBaseRenderer baseRenderer, @NonNull BitmapData bitmap, int surfaceWidth, int surfaceHeight, Rect borderRect){
        // For example, a border rect (0,0,100,50) gives the base point (50,25).
        this(baseRenderer,new BitmapData[]{bitmap},surfaceWidth,surfaceHeight,borderRect,new Point(borderRect.centerX(),borderRect.centerY()));
    }

    public GLBitmapFrame(GLBaseRenderer baseRenderer, @NonNull BitmapData []bitmap, int surfaceWidth, int surfaceHeight, Rect borderRect){
        this(baseRenderer,bitmap,surfaceWidth,surfaceHeight,borderRect,new Point(borderRect.centerX(),borderRect.centerY()));
    }

    public GLBitmapFrame(GLBaseRenderer baseRenderer, @NonNull BitmapData bitmap, int surfaceWidth, int surfaceHeight, Rect borderRect,Point basePoint){
        this(baseRenderer,new BitmapData[]{bitmap},surfaceWidth,surfaceHeight,borderRect,basePoint);
    }

    public GLBitmapFrame(GLBaseRenderer baseRenderer, @NonNull BitmapData []bitmap, int surfaceWidth, int surfaceHeight, Rect borderRect,Point basePoint){
        super(surfaceWidth,surfaceHeight,borderRect,basePoint,baseRenderer);
        // Stored before create() runs, because createViews reads this array.
        this.bitmap=bitmap;
        create();
    }

    public void setBitmap(BitmapData []bitmap){
        this.bitmap=bitmap;
    }

    @Override
    public GLBitmapView[] createViews() {
        RectF rectF=getBorderRectF();
        PointF pointF=getBasePointF();
        views=new GLBitmapView[bitmap.length];
        for (int index=0;index<views.length;++index){
            views[index]=new GLBitmapView(bitmap[index],rectF,pointF,this);
            // The pixel reference is dropped once the view has loaded its texture.
            bitmap[index].setBitmap(null);
        }
        return views;
    }

    @Override
    public void update() {
        //do nothing
    }


    public void resetBitmaps(){
        // Pairs views and bitmaps by index, so the stored array needs at least as many entries as
        // there are views.
        for (int index=0;index<views.length;++index){
            views[index].loadTexture(bitmap[index]);
        }
    }

    @Override
    public void setAlpha(float alpha) {
        // Forwarded to every view, where draw multiplies each view's alpha by the frame alpha.
        FuncList.from(views).iterate(view->view.setAlpha(alpha));
    }
}
