/*
 * Declares helpers for drawing VoipImage frames into OpenGL surface views: rendering, size and
 * rectangle checks, frame comparison and copying, and a flip animation across an array of GL
 * views.
 */
package me.torrenor.mobilecg.handler.interfaces;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;

import me.torrenor.mobilecg.gameengine.opengl.GLBaseView;
import me.torrenor.mobilecg.gameengine.opengl.GLFlipAnimation;
import me.torrenor.mobilecg.gameengine.opengl.GLYUVVideoFrame;
import me.torrenor.voip.VoipImage;

public interface IPreviewHelper {
    public void showLastFrame(GLSurfaceView glSurfaceView, GLYUVVideoFrame slideView, GLYUVVideoFrame glImageView);

    public void showBlurAvatar(GLYUVVideoFrame view, String path);

    public void render(GLSurfaceView view, GLYUVVideoFrame videoView, VoipImage image, boolean checkSize, boolean isFullScreen);

    /**
     * Takes a cut rectangle, a best rectangle and a full-screen flag, and returns a Rect; render
     * carries the same flag plus a checkSize switch.
     */
    public Rect checkVideoSize(VoipImage image, Rect cutSize, Rect bestRect, boolean isFullScreen);

    public int getVideoWidth(VoipImage image);

    public int getVideoHeight(VoipImage image);

    public Rect correctRect(int width, int height, Rect rect);

    public boolean voipImageEquals(VoipImage image, VoipImage last);

    public void copyVoipImage(VoipImage src, VoipImage desc);

    public void playFlipAnimator(GLBaseView[] views, GLFlipAnimation.CallBack callBack);

    public int getAspect(int width, int height);
}
