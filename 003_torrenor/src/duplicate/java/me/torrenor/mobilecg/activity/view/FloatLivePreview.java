/*
 * Shows a two-video call preview on a shared GL surface: the peer's video fills the surface and
 * the user's own video sits in a small rectangle in the top-right corner. showPreview installs a
 * renderer listener, and each surface size change rebuilds both display items and registers render
 * adapters with CallService. Those adapters pass incoming frames to the preview helper after
 * checking whether the frame size changed. GL-side changes such as border rectangles and
 * last-frame drawing are posted with queueEvent so they run on the GL thread. end detaches both
 * adapters from CallService.
 */
package me.torrenor.mobilecg.activity.view;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import me.torrenor.mobilecg.activity.view.interfaces.IFloatLivePreview;
import me.torrenor.mobilecg.call.CallService;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.call.VideoRenderAdapter;
import me.torrenor.mobilecg.gameengine.opengl.GLBaseRenderer;
import me.torrenor.mobilecg.gameengine.opengl.GLFlipAnimation;
import me.torrenor.mobilecg.gameengine.opengl.GLYUVVideoFrame;
import me.torrenor.mobilecg.handler.CameraHandler;
import me.torrenor.mobilecg.handler.PreviewHelper;
import me.torrenor.mobilecg.handler.interfaces.ICamera;
import me.torrenor.mobilecg.handler.interfaces.IPreviewHelper;
import me.torrenor.voip.VoipImage;

public class FloatLivePreview implements IFloatLivePreview {

    private GLSurfaceView glSurfaceView;
    private YUVVideoDisplayItemImp myVideo;
    private YUVVideoDisplayItemImp peerVideo;
    private Rect lastPeerRect;
    private Rect lastMyRect;
    private ICamera cameraHandler;
    private IPreviewHelper previewHelper;
    private int surfaceWidth;
    private int surfaceHeight;
    private GLBaseRenderer baseRenderer;
    /**
     * Copies of the last frame metadata seen for each stream, compared against each new frame so
     * the size check only runs when the image changes.
     */
    private VoipImage myLastViopImage = new VoipImage();
    private VoipImage peerLastVoipImage = new VoipImage();

    @Override
    public void showPreview(ViewGroup container, GLBaseRenderer glBaseRenderer, GLSurfaceView glSurfaceView) {
        baseRenderer = glBaseRenderer;
        this.glSurfaceView = glSurfaceView;
        baseRenderer.setListener(new GLBaseRenderer.StateListener() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {

            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                surfaceWidth = width;
                surfaceHeight = height;
                showVideo(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {

            }

            @Override
            public void onDestroyed() {

            }
        });
        glSurfaceView.requestRender();

        cameraHandler = CameraHandler.getInstance_(container.getContext());
        previewHelper = PreviewHelper.getInstance_(container.getContext().getApplicationContext(), this);
    }

    private void showVideo(int width, int height) {
        // Fresh images and null rects restart change detection after a resize, and
        // Rect.equals(null) is false, so the first rect computed afterwards is always applied.
        myLastViopImage = new VoipImage();
        peerLastVoipImage = new VoipImage();
        lastMyRect = null;
        lastPeerRect = null;
        // The old item's view is removed first, otherwise repeated surface changes would leave
        // stale views stacked in the renderer.
        if(peerVideo!=null) {
            baseRenderer.removeViews(peerVideo.getView());
        }
        peerVideo = new YUVVideoDisplayItemImp(baseRenderer, width, height,
                new Rect(0, 0, width, height), 0);
        peerVideo.setHasVideo(true);
        peerVideo.addToRenderer(baseRenderer);
        if(myVideo!=null) {
            baseRenderer.removeViews(myVideo.getView());
        }
        myVideo = new YUVVideoDisplayItemImp(baseRenderer, width, height,
                getSmallRect(width, height), 0);
        myVideo.setHasVideo(true);
        myVideo.addToRenderer(baseRenderer);
        // The adapters read the myVideo and peerVideo fields when each frame arrives, so the items
        // rebuilt on a later resize are picked up without registering the adapters again.
        CallService.getInstance().setMyRender(new VideoRenderAdapter() {
            @Override
            public void render(VoipImage image, boolean mine) {
                if (myVideo != null) {
                    checkMyVideoSize(image);
                    previewHelper.render(glSurfaceView, myVideo, image, true, false);
                }
            }

            @Override
            public void startFlipAnimation(GLFlipAnimation.CallBack callBack) {
                // When the call status is not Living, the callback receives an angle change of (0,
                // 600, 600) before the helper plays the flip animator on the view.
                if (CallState.getInstance().isNotStatus(CallState.Status.Living)) {
                    callBack.angleChanged(0, 600, 600);
                }
                previewHelper.playFlipAnimator(myVideo.getView(), callBack);
            }

            @Override
            public void videoChanged(boolean videoOpened) {
                showLastFrame();
            }
        });
        CallService.getInstance().setPeerRender(new VideoRenderAdapter() {
            @Override
            public void render(VoipImage image, boolean mine) {
                if (peerVideo != null) {
                    checkPeerVideoSize(image);
                    previewHelper.render(glSurfaceView, peerVideo, image, false, false);
                }
            }

            @Override
            public void startFlipAnimation(GLFlipAnimation.CallBack callBack) {
                if (CallState.getInstance().isNotStatus(CallState.Status.Living)) {
                    callBack.angleChanged(0, 600, 600);
                }
                previewHelper.playFlipAnimator(peerVideo.getView(), callBack);
            }

            @Override
            public void videoChanged(boolean videoOpened) {
                showLastFrame();
            }
        });

        handlePeerCameraStateChanged();
        handleMyCameraChanged();
        showLastFrame();
    }

    /**
     * Width is a quarter of the surface and height is 1.4777778 times that width, anchored at the
     * top-right corner; for a 1080-wide surface this gives 270 by 399 (270 * 1.4777778 truncated),
     * i.e. Rect(810, 0, 1080, 399).
     */
    private Rect getSmallRect(int width, int height) {
        int rectWidth = width / 4;
        int rectHeight = (int) (rectWidth * 1.4777778f);
        return new Rect(width - rectWidth, 0, width, rectHeight);
    }

    @Override
    public void handlePeerCameraStateChanged() {

    }

    @Override
    public void showPeerLastVideo(VoipImage voipImage) {

    }

    @Override
    public void handleMyCameraChanged() {

    }

    @Override
    public void switch2Voice() {

    }

    @Override
    public void onStateChange() {

    }

    private void showLastFrame() {
        // The helper draws with both items on the GL thread, because the items belong to the
        // renderer.
        glSurfaceView.queueEvent(() -> previewHelper.showLastFrame(glSurfaceView, myVideo, peerVideo));
    }

    @Override
    public void showLastFrame(GLYUVVideoFrame videoFrame, String url) {
        // Does the same as the private overload and ignores both arguments.
        glSurfaceView.queueEvent(() -> {

            previewHelper.showLastFrame(glSurfaceView, myVideo, peerVideo);
        });
    }

    @Override
    public void end() {
        CallService.getInstance().resetRender();
    }

    @Override
    public void repaint() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    private void checkMyVideoSize(VoipImage image) {
        // The frame is copied into myLastViopImage before the rect is computed, so identical
        // follow-up frames skip this work.
        if (!previewHelper.voipImageEquals(image, myLastViopImage) && myVideo != null) {
            previewHelper.copyVoipImage(image, myLastViopImage);
            // Own video is limited to the corner rectangle derived from the current surface size.
            Rect maxSize = getSmallRect(surfaceWidth, surfaceHeight);
            Rect rect = previewHelper.checkVideoSize(image, maxSize, lastMyRect, true);
            if (!rect.equals(lastMyRect)) {
                // lastMyRect is updated at once on the calling thread, while the border change
                // only takes effect when the GL thread runs the queued event.
                glSurfaceView.queueEvent(() -> myVideo.setBorderRect(rect));
                lastMyRect = rect;
            }
        }
    }

    private void checkPeerVideoSize(VoipImage image) {
        if (!previewHelper.voipImageEquals(image, peerLastVoipImage) && peerVideo != null) {
            previewHelper.copyVoipImage(image, peerLastVoipImage);
            // Peer video may use the whole surface as its bound; otherwise it follows the same
            // copy, compare and queue steps as checkMyVideoSize.
            Rect maxSize = new Rect(0, 0, surfaceWidth, surfaceHeight);
            Rect rect = previewHelper.checkVideoSize(image, maxSize,
                    lastPeerRect, true);
            if (!rect.equals(lastPeerRect)) {
                glSurfaceView.queueEvent(() -> peerVideo.setBorderRect(rect));
                lastPeerRect = rect;
            }
        }
    }
}
