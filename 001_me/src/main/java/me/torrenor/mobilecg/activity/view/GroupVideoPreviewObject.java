/*
 * Holds the state of one group video tile: its member, video display item, optional solid
 * background, animator and three rects. It also holds flags for the last frame's camera side, the
 * last render time, connection quality, pause and front-camera availability. Apart from
 * setViewsBorderRect and addToRenderer, which forward to whichever of the two drawable items is
 * present, every method is a plain getter or setter.
 */
package me.torrenor.mobilecg.activity.view;

import android.graphics.Rect;

import me.torrenor.mobilecg.gameengine.opengl.GLAnimator;
import me.torrenor.mobilecg.gameengine.opengl.GLBaseRenderer;
import me.torrenor.mobilecg.gameengine.opengl.GLSolidRectFrame;
import me.torrenor.mobilecg.model.MemberInfo;

public class GroupVideoPreviewObject {

    private MemberInfo memberInfo;
    private YUVVideoDisplayItemImp videoFrame;
    private GLSolidRectFrame background;
    private GLAnimator animator;
    //true 操作记录front true代表前摄像
    private boolean lastFrameIsFront;
    //最后刷新时间
    private long lastRender;

    //是不是连接比较差 true 代表差
    private boolean connectionBad;

    private Rect scaledRect;

    private Rect originRect;

    private Rect realRect;

    /**
     * 是否暂停视频
     */
    private boolean videoPause = false;

    /**
     * 有无前置摄像头
     * -1:默认值，还未进行过判断
     */
    private int frontCamera = -1;

    public YUVVideoDisplayItemImp getVideoFrame() {
        return videoFrame;
    }

    /**
     * Returns this, so the call can be chained while building the tile.
     */
    public GroupVideoPreviewObject setVideoFrame(YUVVideoDisplayItemImp videoFrame) {
        this.videoFrame = videoFrame;
        return this;
    }

    public Rect getScaledRect() {
        return scaledRect;
    }

    public void setScaledRect(Rect scaledRect) {
        this.scaledRect = scaledRect;
    }

    public Rect getOriginRect() {
        return originRect;
    }

    public void setOriginRect(Rect originRect) {
        this.originRect = originRect;
    }

    public void setMemberInfo(MemberInfo memberInfo) {
        this.memberInfo = memberInfo;
    }

    public MemberInfo getMemberInfo() {
        return memberInfo;
    }

    /**
     * Gives the video frame and the background the same rect, so the two stay aligned.
     */
    public void setViewsBorderRect(Rect rect, Rect circular) {
        if (videoFrame != null)
            videoFrame.setBorderRect(rect);

        if (background != null)
            background.setBorderRect(rect);
    }

    public GLSolidRectFrame getBackground() {
        return background;
    }

    public void setBackground(GLSolidRectFrame background) {
        this.background = background;
    }

    public GLAnimator getAnimator() {
        return animator;
    }

    public void setAnimator(GLAnimator animator) {
        this.animator = animator;
    }

    /**
     * The background is added to the renderer before the video frame.
     */
    public void addToRenderer(GLBaseRenderer videoRenderer) {
        if (background != null)
            background.addToRenderer(videoRenderer);

        if (videoFrame != null) {
            videoFrame.addToRenderer(videoRenderer);
        }
    }

    public void setLastFrameIsFront(boolean lastFrameIsFront) {
        this.lastFrameIsFront = lastFrameIsFront;
    }

    public boolean isLastFrameIsFront() {
        return lastFrameIsFront;
    }

    public void setLastRender(long lastRender) {
        this.lastRender = lastRender;
    }

    public long getLastRender() {
        return lastRender;
    }

    public void setConnectionBad(boolean connectionBad) {
        this.connectionBad = connectionBad;
    }

    public boolean isConnectionBad() {
        return connectionBad;
    }

    public Rect getRealRect() {
        return realRect;
    }

    public void setRealRect(Rect realRect) {
        this.realRect = realRect;
    }

    public void setVideoPause(boolean videoPause) {
        this.videoPause = videoPause;
    }

    public boolean isVideoPause() {
        return videoPause;
    }

    public int getFrontCamera() {
        return frontCamera;
    }

    public void setFrontCamera(int frontCamera) {
        this.frontCamera = frontCamera;
    }
}
