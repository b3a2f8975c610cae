/*
 * Extends IOpenGLView with camera-change and state callbacks, plus two ways to show a last frame;
 * IChatPreview and ILivePreview build on it.
 */
package me.torrenor.mobilecg.activity.view.interfaces;

import me.torrenor.mobilecg.gameengine.opengl.GLYUVVideoFrame;
import me.torrenor.voip.VoipImage;

public interface IAbstractLivePreview extends IOpenGLView {
    public void handlePeerCameraStateChanged();
    public void showPeerLastVideo(VoipImage image);
    public void handleMyCameraChanged();
    public void switch2Voice();
    public void onStateChange();
    public void showLastFrame(GLYUVVideoFrame frame, String anyID);
}
