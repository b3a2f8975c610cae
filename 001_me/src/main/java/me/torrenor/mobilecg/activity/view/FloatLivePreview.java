/*
 * Shows a floating call preview on a GL surface: once the renderer reports the surface size, the
 * peer's video fills the whole surface and the local video fills a small top-right tile. Frames
 * arrive through two render adapters registered with CallService. Each adapter first checks
 * whether the frame's metadata changed, recomputes that tile's border only then, and passes
 * drawing to the preview helper. Border changes and last-frame redraws are queued onto the GL
 * thread through the surface view. showPreview must run first, because it stores the renderer,
 * surface view and helper that every later callback reads.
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

    private YUVVideoDisplayItemImp peerVideo;

    private YUVVideoDisplayItemImp myVideo;

    private int surfaceWidth;

    private int surfaceHeight;

    /**
     * Border last applied to the peer tile. It is null until the first peer frame, which forces
     * that frame's border to be applied.
     */
    private Rect lastPeerRect;

    private Rect lastMyRect;

    private GLSurfaceView glSurfaceView;

    private GLBaseRenderer baseRenderer;

    /**
     * Copies of the last frame seen on each side, used to skip recomputing the border when a new
     * frame compares equal.
     */
    private VoipImage myLastViopImage = new VoipImage();
    private VoipImage peerLastVoipImage = new VoipImage();

    private ICamera cameraHandler;

    private IPreviewHelper previewHelper;

    @Override
    public void showPreview(final ViewGroup container,
                            final GLBaseRenderer glBaseRenderer,
                            final GLSurfaceView glSurfaceView) {
        this.baseRenderer = glBaseRenderer;
        this.glSurfaceView = glSurfaceView;

        // The surface size is only known inside this listener, so the display items are built from
        // onSurfaceChanged rather than here. Each later size change rebuilds them.
        this.baseRenderer.setListener(new GLBaseRenderer.StateListener() {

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
        previewHelper = PreviewHelper.getInstance_(container.getContext().getApplicationContext(), FloatLivePreview.this);
    }

    private void showVideo(final int width, final int height) {
        // Clearing the cached frames and borders makes the first frame after a rebuild recompute
        // and apply its border, since the new tiles start from their default rects.
        myLastViopImage = new VoipImage();
        peerLastVoipImage = new VoipImage();
        lastMyRect = null;
        lastPeerRect = null;

        //初始化对端显示区域
        if (peerVideo != null) {
            // Removing the old tile before creating a new one keeps repeated surface changes from
            // stacking views in the renderer.
            baseRenderer.removeViews(peerVideo.getView());
        }

        peerVideo = new YUVVideoDisplayItemImp(baseRenderer, width, height, new Rect(0, 0, width, height), 0);
        peerVideo.setHasVideo(true);
        peerVideo.addToRenderer(baseRenderer);

        //初始化自己的显示区域
        if (myVideo != null) {
            baseRenderer.removeViews(myVideo.getView());
        }

        myVideo = new YUVVideoDisplayItemImp(baseRenderer, width, height,
                getSmallRect(width, height), 0);
        myVideo.setHasVideo(true);
        myVideo.addToRenderer(baseRenderer);


        // Registering new adapters on every rebuild points the call's frame callbacks at the
        // freshly created tiles.
        CallService.getInstance().setMyRender(new VideoRenderAdapter() {
            @Override
            public void render(VoipImage data, boolean front) {
                if (myVideo == null)
                    return;
                checkMyVideoSize(data);

                previewHelper.render(glSurfaceView, myVideo, data, true, false);
            }

            @Override
            public void startFlipAnimation(GLFlipAnimation.CallBack animation) {
                // Outside the Living state, the animation is first given a fixed angle update
                // before the helper plays the flip.
                if (CallState.getInstance().isNotStatus(CallState.Status.Living)) {
                    animation.angleChanged(0, 600, 600);
                }
                previewHelper.playFlipAnimator(myVideo.getView(), animation);
            }

            @Override
            public void videoChanged(boolean cameraOn) {
                showLastFrame();
            }
        });

        CallService.getInstance().setPeerRender(new VideoRenderAdapter() {
            @Override
            public void render(VoipImage data, boolean front) {
                // Only frames whose userId is 0 are drawn on the peer tile; other frames are
                // dropped.
                if (data.userId == 0 && peerVideo != null) {
                    checkPeerVideoSize(data);

                    previewHelper.render(glSurfaceView, peerVideo, data, false, false);
                }
            }

            @Override
            public void startFlipAnimation(GLFlipAnimation.CallBack animation) {
                if (CallState.getInstance().isNotStatus(CallState.Status.Living)) {
                    animation.angleChanged(0, 600, 600);
                }
                previewHelper.playFlipAnimator(peerVideo.getView(), animation);
            }

            @Override
            public void videoChanged(boolean cameraOn) {
                showLastFrame();
            }
        });

        this.handlePeerCameraStateChanged();
        this.handleMyCameraChanged();

        showLastFrame();
    }

    /**
     * 右上角小窗口的rect，宽为画面的四分之一
     */
    private Rect getSmallRect(int width, int height) {
        int w = width / 4;
        int h = (int) (w * 1.4777778F);
        return new Rect(width - w, 0, width, h);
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
        // The redraw runs on the GL thread, and the lambda reads myVideo and peerVideo when it
        // runs, not when it is queued.
        glSurfaceView.queueEvent(() -> previewHelper.showLastFrame(glSurfaceView, myVideo, peerVideo));
    }

    @Override
    public void showLastFrame(final GLYUVVideoFrame frame, String ext) {
        glSurfaceView.queueEvent(() -> previewHelper.showLastFrame(glSurfaceView, myVideo, peerVideo));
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

    private void checkMyVideoSize(final VoipImage viopImage) {

        // Returns early when the frame matches the cached copy, so the border is only recomputed
        // when the helper sees a difference.
        if (previewHelper.voipImageEquals(viopImage, myLastViopImage))
            return;

        if (myVideo != null) {
            previewHelper.copyVoipImage(viopImage, myLastViopImage);
            // The helper gets the default small rect and the last applied rect. When lastMyRect is
            // null, as on the first frame after showVideo, Rect.equals(null) is false, so the
            // result is applied.
            final Rect nRect = previewHelper.checkVideoSize(viopImage,
                    getSmallRect(surfaceWidth, surfaceHeight),
                    lastMyRect,
                    true);

            if (!nRect.equals(lastMyRect)) {
                // setBorderRect runs on the GL thread. nRect is final, so the queued lambda keeps
                // this frame's value even if lastMyRect changes before it runs.
                glSurfaceView.queueEvent(() -> myVideo.setBorderRect(nRect));
                lastMyRect = nRect;
            }

        }
    }

    private void checkPeerVideoSize(final VoipImage peerImg) {

        if (previewHelper.voipImageEquals(peerImg, peerLastVoipImage))
            return;

        if (peerVideo != null) {
            previewHelper.copyVoipImage(peerImg, peerLastVoipImage);
            // The peer's base rect is the whole surface, matching the tile built in showVideo.
            final Rect nRect = previewHelper.checkVideoSize(peerImg,
                    new Rect(0, 0, surfaceWidth, surfaceHeight),
                    lastPeerRect,
                    true);

            if (!nRect.equals(lastPeerRect)) {
                glSurfaceView.queueEvent(() -> peerVideo.setBorderRect(nRect));
                lastPeerRect = nRect;
            }
        }
    }
}
