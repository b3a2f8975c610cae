/*
 * Draws a two-tile call preview, with the own video and the peer video, inside a GLSurfaceView.
 * The tiles sit in the third and fourth of six equal columns. showPreview attaches a renderer
 * listener. onSurfaceChanged stores the surface size and raises the invalidate flag, and the next
 * onDrawFrame rebuilds the background and both tiles on the GL thread through initViews. Incoming
 * frames reach render adapters registered with CallService. These adapters resize a tile when the
 * image geometry changes, then hand drawing to the preview helper. Changes to GL objects from
 * other threads are posted with surfaceView.queueEvent, so showPreview must run before anything
 * that reaches showLastFrame.
 */
package me.torrenor.mobilecg.activity.view;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.activity.view.interfaces.IChatPresentationPreview;
import me.torrenor.mobilecg.call.CallService;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.call.ICallService;
import me.torrenor.mobilecg.call.VideoRenderAdapter;
import me.torrenor.mobilecg.gameengine.opengl.GLBaseRenderer;
import me.torrenor.mobilecg.gameengine.opengl.GLBaseView;
import me.torrenor.mobilecg.gameengine.opengl.GLFlipAnimation;
import me.torrenor.mobilecg.gameengine.opengl.GLSolidRectFrame;
import me.torrenor.mobilecg.gameengine.opengl.GLYUVVideoFrame;
import me.torrenor.mobilecg.handler.CallServiceHandler;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.PreviewHelper;
import me.torrenor.mobilecg.handler.SystemStatus;
import me.torrenor.mobilecg.handler.VoipAndroidManager;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IPreviewHelper;
import me.torrenor.mobilecg.handler.interfaces.ISystemStatus;
import me.torrenor.mobilecg.handler.interfaces.IVoipAndroidManager;
import me.torrenor.mobilecg.model.MemberInfo;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IImageUtils;
import me.torrenor.voip.VoipAndroid;
import me.torrenor.voip.VoipImage;

public class ChatPresentationPreview implements IChatPresentationPreview {

    IVoipAndroidManager voipAndroidManager;
    ISystemStatus systemStatus;
    ICallService callService;
    IConfig configHandler;
    IImageUtils imageUtils;
    IPreviewHelper previewHelper;

    Context context;
    GLSurfaceView surfaceView;
    GLBaseRenderer renderer;
    int surfaceWidth;
    int surfaceHeight;

    GroupVideoPreviewObject myPreviewObject;
    GroupVideoPreviewObject peerPreviewObject;

    /**
     * Set in onSurfaceChanged. Once it is true, loadBackground builds a new background on every
     * rebuild instead of reusing the existing one.
     */
    boolean surfaceChanged = false;
    private int padding;
    private GLSolidRectFrame background;
    /**
     * Raised by onSurfaceChanged or repaint and cleared in onDrawFrame, so each request causes one
     * rebuild on the GL thread.
     */
    private boolean invalidate;

    /**
     * Copies of the last frame geometry, which let the size checks skip frames that match the
     * previous one. initViews replaces them, so the first frame after a rebuild is always checked.
     */
    private VoipImage myLastViopImage = new VoipImage();
    private VoipImage peerLastVoipImage = new VoipImage();

    private ChatPresentationPreview(Context context) {
        this.context = context;
        init();
    }

    /**
     * Each call creates a separate instance with its own dependencies from init.
     */
    public static ChatPresentationPreview getInstance_(Context context) {
        return new ChatPresentationPreview(context);
    }

    void init() {
        configHandler = ConfigHandler.getInstance_(context);
        voipAndroidManager = VoipAndroidManager.getInstance_(context);
        systemStatus = SystemStatus.getInstance_();
        imageUtils = ImageUtils.getInstance_(context);
        callService = CallServiceHandler.getInstance_();
        // The helper is given this instance, so it can call back into the preview.
        previewHelper = PreviewHelper.getInstance_(context, this);
    }

    @Override
    public void showPreview(ViewGroup container, GLBaseRenderer glBaseRenderer, GLSurfaceView glSurfaceView) {
        this.surfaceView = glSurfaceView;
        this.renderer = glBaseRenderer;
        // The border dimension in pixels. It serves as the gap between columns and as the top and
        // bottom margin in the tile rectangles.
        padding = context.getResources().getDimensionPixelOffset(R.dimen.solrofen_group_video_member_border);

        CallService.getInstance().resumePreview();


        glBaseRenderer.setListener(new GLBaseRenderer.StateListener() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {

            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                // This runs on the GL thread. The stored size feeds calculateMyRect,
                // calculatePeerRect and the frame constructors used in the next rebuild.
                surfaceWidth = width;
                surfaceHeight = height;
                surfaceChanged = true;
                invalidate = true;
                Rect localRect = calculateMyRect();
                // The local video aspect comes from the own tile's rectangle, so the camera output
                // matches the column it is drawn into.
                voipAndroidManager.setLocalVideo(VoipAndroid.WindowSizeLevel.SMALL,
                        previewHelper.getAspect(localRect.width(), localRect.height()));
                Utils.debugFormat("ChatPresentationPreview onSurfaceChanged width : %d,height : %d", width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                // The rebuild is deferred to the draw callback so that every GL object in
                // initViews is created on the GL thread.
                if (invalidate) {
                    invalidate = false;
                    initViews(surfaceWidth, surfaceHeight);
                }
            }

            @Override
            public void onDestroyed() {

            }
        });
        container.addView(glSurfaceView);


        // The surface size fields are set only in onSurfaceChanged, which also sets the local
        // video; here it is set only when a size is already known.
        if (surfaceWidth > 0 && surfaceHeight > 0) {
            Rect myRect = calculateMyRect();
            voipAndroidManager.setLocalVideo(VoipAndroid.WindowSizeLevel.SMALL,
                    previewHelper.getAspect(myRect.width(), myRect.height()));
        }

        callService.setRemoteVideoLevel(VoipAndroid.WindowSizeLevel.SMALL);
    }


    /**
     * The background is added to the renderer before the tiles. The render adapters are registered
     * only after both tiles exist, so their callbacks find non-null objects from the first frame
     * onward.
     */
    private void initViews(int width, int height) {
        loadBackground(width, height);
        // Fresh empty images force the size checks to recompute the real rectangles of the new
        // tiles.
        myLastViopImage = new VoipImage();
        peerLastVoipImage = new VoipImage();

        Rect myRect = calculateMyRect();
        Rect peerRect = calculatePeerRect();

        myPreviewObject = newVideoObject(getMemberInfo(true), myRect);
        peerPreviewObject = newVideoObject(getMemberInfo(false), peerRect);
        setVideoRender();

        handlePeerCameraStateChanged();
        handleMyCameraChanged();

        // Queues a draw of the last frames into the newly created video frames.
        showLastFrame();

    }


    private MemberInfo getMemberInfo(boolean isMy) {
        // Both tiles use id 0; only the self flag tells them apart.
        return new MemberInfo(0, isMy);
    }

    public GroupVideoPreviewObject newVideoObject(MemberInfo mi, Rect originRect) {
        final GroupVideoPreviewObject videoObject = new GroupVideoPreviewObject();
        videoObject.setOriginRect(originRect);
        videoObject.setMemberInfo(new MemberInfo(mi.getId(), mi.isSelf()));

        Utils.debugFormat("BaseGroupVideoPreview newVideoObject %s", mi.toString());

        loadObjectBackground(videoObject);

        // For example, with a one-dp border of 2 pixels, an origin rect (100,10,200,110) gives a
        // video rect of (102,12,198,108). The coloured background stays visible as a frame around
        // the video.
        int border = (int) context.getResources().getDimension(R.dimen.one_dp);

        loadBigVideo(videoObject, new Rect(originRect.left + border,
                originRect.top + border,
                originRect.right - border,
                originRect.bottom - border));

        return videoObject;
    }

    protected void loadObjectBackground(GroupVideoPreviewObject videoPreviewObject) {
        // The background fills the tile's whole origin rectangle, while the video frame is inset
        // inside it.
        videoPreviewObject.setBackground(new GLSolidRectFrame(renderer,
                surfaceWidth,
                surfaceHeight,
                videoPreviewObject.getOriginRect(),
                context.getResources().getColor(R.color.solrofen_A2)));

        videoPreviewObject.getBackground().addToRenderer(renderer);
    }


    protected void loadBigVideo(GroupVideoPreviewObject videoObject, Rect rect) {
        videoObject.setVideoFrame(new YUVVideoDisplayItemImp(renderer, surfaceWidth, surfaceHeight, rect, 0));

        // The frame is marked active and as having video before it is added, so it takes part in
        // drawing right away.
        videoObject.getVideoFrame().setActive(true);
        videoObject.getVideoFrame().setHasVideo(true);
        videoObject.getVideoFrame().addToRenderer(renderer);
    }

    private void loadBackground(int width, int height) {
        if (background == null || surfaceChanged) {
            background = new GLSolidRectFrame(renderer, width, height, new Rect(0, 0, surfaceWidth, surfaceHeight), context.getResources().getColor(R.color.solrofen_group_video_background));
        }
        background.addToRenderer(renderer);
    }


    public void setVideoRender() {
        CallService.getInstance().setMyRender(new VideoRenderAdapter() {
            @Override
            public void render(final VoipImage data, boolean isMine) {
                // Frames can arrive before initViews has built the tiles, so they are dropped
                // until the video frame exists.
                if (myPreviewObject != null && myPreviewObject.getVideoFrame() != null) {
                    checkMyVideoSize(data);
                    previewHelper.render(surfaceView, myPreviewObject.getVideoFrame(), data, true, false);
                }
            }

            @Override
            public void startFlipAnimation(GLFlipAnimation.CallBack callBack) {
                // After the base adapter's handling, the callback is invoked directly, and no
                // animation runs on the own tile.
                super.startFlipAnimation(callBack);
                callBack.angleChanged(0, 600, 600);
            }

            @Override
            public void videoChanged(boolean open) {
                showLastFrame();
            }
        });

        CallService.getInstance().setPeerRender(new VideoRenderAdapter() {
            @Override
            public void render(VoipImage data, boolean isMine) {
                if (peerPreviewObject != null && peerPreviewObject.getVideoFrame() != null) {
                    checkPeerVideoSize(data);
                    previewHelper.render(surfaceView, peerPreviewObject.getVideoFrame(), data, false, false);
                }
            }

            @Override
            public void startFlipAnimation(GLFlipAnimation.CallBack callBack) {
                if (peerPreviewObject != null && peerPreviewObject.getVideoFrame() != null) {
                    // Each view of the peer frame gets its own flip animation, all sharing one
                    // callback and each recovered when it ends.
                    for (GLBaseView glBaseView : peerPreviewObject.getVideoFrame().getView()) {
                        GLFlipAnimation flipAnimation = new GLFlipAnimation(1, 600, callBack);
                        flipAnimation.setIsRecoveryAtEnd(true);
                        glBaseView.startGLAnimation(flipAnimation);
                    }
                }
            }

            @Override
            public void videoChanged(boolean open) {
                showLastFrame();
            }

            @Override
            public void setBlurRect(int x1, int y1, int x2, int y2) {

            }
        });
        // Applies the current connection state once at registration; the handler only redraws the
        // last frames.
        handleConnectionChanged(CallState.getInstance().isConnBad());


    }

    private void checkMyVideoSize(VoipImage voipImage) {
        // The equality check runs first, so unchanged frames cost no rectangle calculation.
        if (previewHelper.voipImageEquals(voipImage, myLastViopImage)) {
            return;
        }
        if (myPreviewObject == null || myPreviewObject.getVideoFrame() == null) {
            return;
        }

        // The copy is made only after the tile is confirmed to exist, so a frame dropped before
        // the rebuild is checked again later.
        previewHelper.copyVoipImage(voipImage, myLastViopImage);

        Rect rect = previewHelper.checkVideoSize(voipImage, myPreviewObject.getOriginRect(), myPreviewObject.getRealRect(), true);
        if (!rect.equals(myPreviewObject.getRealRect())) {
            // The border change is queued to the GL thread. realRect is updated immediately on the
            // calling thread, so the next comparison already sees the new value.
            surfaceView.queueEvent(() -> myPreviewObject.getVideoFrame().setBorderRect(rect));
            myPreviewObject.setRealRect(rect);
        }
    }

    private void checkPeerVideoSize(VoipImage voipImage) {


        if (previewHelper.voipImageEquals(voipImage, peerLastVoipImage)) {
            return;
        }

        if (peerPreviewObject == null || peerPreviewObject.getVideoFrame() == null) {
            return;
        }

        previewHelper.copyVoipImage(voipImage, peerLastVoipImage);


        // The same resize rule as the own tile, applied with the peer tile's origin and current
        // real rectangle.
        Rect rect = previewHelper.checkVideoSize(voipImage, peerPreviewObject.getOriginRect(), peerPreviewObject.getRealRect(), true);
        if (!rect.equals(peerPreviewObject.getRealRect())) {
            surfaceView.queueEvent(() -> peerPreviewObject.getVideoFrame().setBorderRect(rect));
            peerPreviewObject.setRealRect(rect);
        }

    }

    // The surface is split into six columns; the own video takes the third one
    private Rect calculateMyRect() {
        // Worked example with surface 1080x300 and padding 10: width is (1080-70)/6 = 168, and
        // integer division drops the remainder. right is 178*3 = 534, height is 280, and the rect
        // is (366,10,534,290).
        int perVideoWidth = (surfaceWidth - padding * (6 + 1)) / 6;
        int height = surfaceHeight - padding * 2;
        int right = (perVideoWidth + padding) * 3;
        int top = padding;
        return new Rect(right - perVideoWidth, top, right, top + height);
    }

    // The peer video takes the fourth of the six columns
    private Rect calculatePeerRect() {
        // With the same 1080x300 surface and padding 10, right is 178*4 = 712, giving
        // (544,10,712,290). That leaves a gap of exactly one padding after the own tile, whose
        // right edge is 534.
        int perVideoWidth = (surfaceWidth - padding * (6 + 1)) / 6;
        int height = surfaceHeight - padding * 2;
        int right = (perVideoWidth + padding) * 4;
        int top = padding;
        return new Rect(right - perVideoWidth, top, right, top + height);
    }

    @Override
    public void end() {

    }

    @Override
    public void repaint() {
        // Only raises the flag; the rebuild happens on the next onDrawFrame.
        invalidate = true;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void handlePeerCameraStateChanged() {

    }

    @Override
    public void showPeerLastVideo(VoipImage voipImage) {
        if (peerPreviewObject == null || peerPreviewObject.getVideoFrame() == null) {
            return;
        }

        // The last argument is 0 for a front-camera image and 1 otherwise.
        peerPreviewObject.getVideoFrame().render(voipImage, true, voipImage.rotation, voipImage.isFrontCamera ? 0 : 1);
    }

    @Override
    public void handleMyCameraChanged() {


    }

    @Override
    public void switch2Voice() {
        // Only the tile backgrounds are deactivated; the video frames keep their active state.
        if (myPreviewObject != null) {
            myPreviewObject.getBackground().setActive(false);
        }
        if (peerPreviewObject != null) {
            peerPreviewObject.getBackground().setActive(false);
        }
    }

    @Override
    public void handleConnectionChanged(boolean disconnected) {
        showLastFrame();
    }

    @Override
    public void onStateChange() {

    }


    private void showLastFrame() {
        // The fields are read into locals inside the queued task, so the null check and the helper
        // call see the same two objects, even if a rebuild replaces the fields meanwhile.
        surfaceView.queueEvent(() -> {
            GroupVideoPreviewObject my = myPreviewObject;
            GroupVideoPreviewObject peer = peerPreviewObject;
            if (my != null && peer != null) {
                previewHelper.showLastFrame(surfaceView, my.getVideoFrame(), peer.getVideoFrame());
            }
        });
    }

    @Override
    public void showLastFrame(final GLYUVVideoFrame videoFrame, final String url) {
        // Queues the same last-frame redraw for both tiles as the private overload does.
        surfaceView.queueEvent(() -> {
            GroupVideoPreviewObject my = myPreviewObject;
            GroupVideoPreviewObject peer = peerPreviewObject;
            if (my != null && peer != null) {
                previewHelper.showLastFrame(surfaceView, my.getVideoFrame(), peer.getVideoFrame());
            }
        });
    }

    @Override
    public void invalidate() {

    }

    @Override
    public void onResume() {

    }

}
