/*
 * Gives all seven IVideoRender callbacks empty bodies, so a subclass inherits harmless defaults
 * for the frame, scale, alpha, blur, flip and update calls it does not handle.
 */
package me.torrenor.mobilecg.call;

import me.torrenor.mobilecg.gameengine.opengl.GLFlipAnimation;
import me.torrenor.voip.VoipImage;

/**
 * IVideoRender with every call doing nothing, so a preview overrides only what it draws.
 */
public class VideoRenderAdapter implements IVideoRender {
    @Override
    public void render(VoipImage image, boolean forceUpdate) {
    }

    @Override
    public void videoChanged(boolean onlyClear) {
    }

    @Override
    public void setScale(float pixelScale) {
    }

    @Override
    public void setAlpha(float alpha) {
    }

    @Override
    public void setBlurRect(int left, int top, int w, int h) {
    }

    /**
     * The callback is never invoked here, so a subclass that needs to know when a flip ends must
     * override this.
     */
    @Override
    public void startFlipAnimation(GLFlipAnimation.CallBack callback) {
    }

    @Override
    public void update() {
    }
}
