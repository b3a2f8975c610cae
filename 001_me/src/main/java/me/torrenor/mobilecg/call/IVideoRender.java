/*
 * Declares a surface that draws VoipImage frames and applies scale, alpha, a blur rectangle and a
 * flip animation; the call service keeps one for local and one for peer video.
 */
package me.torrenor.mobilecg.call;

import me.torrenor.mobilecg.gameengine.opengl.GLFlipAnimation;
import me.torrenor.voip.VoipImage;

public interface IVideoRender {
    void render(VoipImage image, boolean forceUpdate);

    void videoChanged(boolean onlyClear);

     void setScale(float pixelScale);

    void setAlpha(float alpha);

    void setBlurRect(int left, int top, int w, int h);

    void startFlipAnimation(GLFlipAnimation.CallBack callback);

    void update();
}
