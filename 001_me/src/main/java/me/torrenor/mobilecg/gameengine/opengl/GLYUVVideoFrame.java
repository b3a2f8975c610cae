/*
 * Frame that owns a single GLYUVVideoView sized to the border rect. It passes that view the
 * yuvType chosen at construction. Rendering, blur, scale, alpha, mask and has-video calls are
 * forwarded to views[0]. The byte-array render overloads pass height before width to the view.
 * update runs once per frame and invokes the optional GLBaseFrameUpdateListener. setYuvType
 * updates every view and tolerates views not yet existing. The other forwarding methods index
 * views[0] directly and so need create() to have built the views.
 */
package me.torrenor.mobilecg.gameengine.opengl;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import me.torrenor.voip.VoipImage;

public class GLYUVVideoFrame extends GLBaseFrame<GLYUVVideoView> implements MaskInterface {

    private int yuvType;

    public GLYUVVideoFrame(GLBaseRenderer renderer, int defaultWidth, int defaultHeight, Rect borderRect, int yuvTyoe) {
        super(defaultWidth, defaultHeight, borderRect, renderer);
        this.yuvType = yuvTyoe;
        // yuvType is assigned before create(), so createViews, which reads it, sees the chosen
        // value.
        create();
    }

    public GLYUVVideoFrame(GLBaseRenderer renderer, int defaultWidth, int defaultHeight, Rect borderRect, Point basePoint, int yuvType) {
        super(defaultWidth, defaultHeight, borderRect, basePoint, renderer);
        this.yuvType = yuvType;
        create();
    }
    /**
     * Package-private; callers outside the package go through the getter and setter.
     */
    GLBaseFrameUpdateListener updateListener;

    public GLBaseFrameUpdateListener getUpdateListener() {
        return updateListener;
    }

    public void setUpdateListener(GLBaseFrameUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    @Override
    public GLYUVVideoView[] createViews() {
        RectF rectF = getBorderRectF();
        PointF pointF = getBasePointF();
        return new GLYUVVideoView[]{new GLYUVVideoView(rectF, pointF, this, yuvType, borderRect.width(), borderRect.height())};
    }

    @Override
    public void update() {
        // With no listener set, each frame's update does nothing.
        if(updateListener!=null)updateListener.onUpdate();
    }

    public int render(VoipImage image,boolean mirror,int angle,int videoType,PointF pointF,float scaleValue) {
        return views[0].render(image, mirror, angle, videoType, pointF, scaleValue);
    }

    public void render(byte[] data, int width, int height,boolean mirror,int angle,int videoType,float timestamp, PointF pointF, float scaleValue) {
        // The view receives (height, width), swapped relative to this method's own parameters.
        views[0].render(data, height, width, mirror, angle, videoType, timestamp, pointF, scaleValue);
    }

    public int render(VoipImage image,boolean mirror,int angle,int videoType) {
        return views[0].render(image, mirror, angle, videoType);
    }

    public void render(byte[] data, int width, int height,boolean mirror,int angle,int videoType,float timestamp) {
        views[0].render(data, height, width, mirror, angle, videoType, timestamp);
    }

    public void setBlurRect(float x1,float y1, float x2, float y2,int blurRadius) {
        views[0].setBlurRect(x1, y1, x2, y2, blurRadius);
    }

    public void setBlurRect(float x1,float y1, float x2, float y2) {
        // Uses a blur radius of 10 when none is given.
        views[0].setBlurRect(x1, y1, x2, y2,10);
    }

    public void setScale(float scale) {
        views[0].setScale(scale);
    }

    public int getYuvType() {
        return yuvType;
    }

    public void setYuvType(int yuvType) {
        this.yuvType = yuvType;
        // When views is still null, only the field changes, and createViews later picks up the new
        // type.
        if(views!=null) {
            for (GLYUVVideoView view:views) {
                view.setYuvType(yuvType);
            }
        }
    }

    @Override
    public void setAlpha(float alpha) {
        views[0].setAlpha(alpha);
    }

    @Override
    public void setMaskBitmap(BitmapData bitmapData) {
        views[0].loadMaskTexture(bitmapData);
    }

    public void setHasVideo(boolean hasVideo) {
        views[0].setHasVideo(hasVideo);
    }
}
