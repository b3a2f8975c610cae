/*
 * Lays out and drives an OpenGL call preview with three video frames: the local camera, the peer,
 * and a shared screen drawn below a black strip. showPreview installs a renderer listener, and
 * each surface size change or invalidate sets a flag so the next drawn frame rebuilds every frame
 * in showVideo under videoShowLock and hooks the call service's local and peer render callbacks.
 * Frame rectangles are recomputed from the call state, showMeInBig and the docked corner in
 * smallRectPosition. Touch and gesture callbacks drag, dock or swap the small window, posting
 * border changes to the GL thread through queueEvent.
 */
package me.torrenor.mobilecg.activity.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.activity.view.interfaces.IDisplayItem;
import me.torrenor.mobilecg.activity.view.interfaces.ILivePreview;
import me.torrenor.mobilecg.activity.view.interfaces.StateChangeCallBack;
import me.torrenor.mobilecg.call.CallService;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.call.ICallService;
import me.torrenor.mobilecg.call.VideoRenderAdapter;
import me.torrenor.mobilecg.constant.Constant;
import me.torrenor.mobilecg.gameengine.bone.DBAnimationImp;
import me.torrenor.mobilecg.gameengine.bone.DBAnimationListenerAdapter;
import me.torrenor.mobilecg.gameengine.bone.IDBAnimation;
import me.torrenor.mobilecg.gameengine.opengl.GLBaseRenderer;
import me.torrenor.mobilecg.gameengine.opengl.GLFlipAnimation;
import me.torrenor.mobilecg.gameengine.opengl.GLSolidRectFrame;
import me.torrenor.mobilecg.gameengine.opengl.GLYUVVideoFrame;
import me.torrenor.mobilecg.handler.CallServiceHandler;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.FileHandler;
import me.torrenor.mobilecg.handler.PreviewHelper;
import me.torrenor.mobilecg.handler.SystemStatus;
import me.torrenor.mobilecg.handler.VoipAndroidManager;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.handler.interfaces.IPreviewHelper;
import me.torrenor.mobilecg.handler.interfaces.ISystemStatus;
import me.torrenor.mobilecg.handler.interfaces.IVoipAndroidManager;
import me.torrenor.mobilecg.helper.LivePreviewGestureHelper;
import me.torrenor.mobilecg.helper.interfaces.ILivePreviewGestureHelper;
import me.torrenor.mobilecg.util.ImagePackage;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.UiThreadExecutor;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IImageUtils;
import me.torrenor.voip.VoipAndroid;
import me.torrenor.voip.VoipImage;

/**
 * Acts as the preview itself, its own touch and long-click listener, and the gesture helper's
 * callback, so touch handling and layout share the same fields.
 */
public class LivePreview extends AbstractLivePreview implements ILivePreview,View.OnTouchListener,View.OnLongClickListener, LivePreviewGestureHelper.CallBack {
    IVoipAndroidManager voipAndroidManager;
    ISystemStatus systemStatus;
    ImagePackage peerImagePackage;
    ICallService callService;
    IConfig configHandler;
    IFileHandler fileHandler;
    IImageUtils imageUtils;
    IPreviewHelper previewHelper;
    ILivePreviewGestureHelper livePreviewGestureHelper;
    /**
     * Set only in onSurfaceChanged and zero before it, which is why onResume checks surfaceWidth >
     * 0 before docking.
     */
    int surfaceWidth, surfaceHeight;
    GLSurfaceView surfaceView;
    GLBaseRenderer renderer;
    boolean myFrontCamera = true;
    boolean videoShowChanged = false;

    boolean isSurfaceDestroying = false;

    /**
     * Black strip above the shared screen, removed from the renderer and rebuilt on each
     * showVideo.
     */
    private GLSolidRectFrame screenBackground;

    /**
     * These three objects stay null until the first showVideo, and are replaced on every rebuild.
     */
    InnerVideoObject myVideoObject = null;
    InnerVideoObject peerVideoObject = null;
    InnerVideoObject screenVideoObject = null;

    /**
     * Serializes rebuilds in showVideo so old views are removed before new frames are created and
     * added.
     */
    private Object videoShowLock = new Object();

    /**
     * True means the local camera fills the surface and the peer sits in the small window; false
     * swaps them.
     */
    boolean showMeInBig = false;

    long start = 0;

    /**
     * Start at 1 so small-rect math is defined before the first size change, which sets them to a
     * quarter of each surface dimension.
     */
    int smallRectWidth = 1;
    int smallRectHeight = 1;

    private SmallRectPosition smallRectPosition = SmallRectPosition.NE;

    /**
     * Set by onSurfaceChanged and invalidate, and cleared by onDrawFrame once showVideo has run.
     */
    private boolean surfaceChanged;

    /**
     * Instances are made through getInstance_, which builds a new one on every call.
     */
    protected LivePreview(Context context) {
        super(context);
    }

    public static LivePreview getInstance_(Context context) {
        return new LivePreview(context);
    }

    /**
     * Looks up the shared handlers; previewHelper receives this preview so it can call back into
     * it.
     */
    @Override
    void init() {
        super.init();
        configHandler = ConfigHandler.getInstance_(context);
        voipAndroidManager = VoipAndroidManager.getInstance_(context);
        fileHandler = FileHandler.getInstance_(context);
        systemStatus = SystemStatus.getInstance_();
        imageUtils = ImageUtils.getInstance_(context);
        callService = CallServiceHandler.getInstance_();
        previewHelper = PreviewHelper.getInstance_(context, this);
        peerImagePackage = ImagePackage.getInstance_(context);
        livePreviewGestureHelper = LivePreviewGestureHelper.getInstance(context);
    }

    /**
     * Each object reports its container through an override, so later size checks and resetRect
     * use the layout current at that moment; the local and peer objects are forced full screen and
     * the screen object is not.
     */
    private void initVideoObjects() {
        myVideoObject = new InnerVideoObject(true) {
            @Override
            Rect getContainerRect() {
                return getMyPlainVideoRect();
            }
        };
        peerVideoObject = new InnerVideoObject(true) {
            @Override
            Rect getContainerRect() {
                return getPeerPlainVideoRect();
            }
        };

        screenVideoObject = new InnerVideoObject(false) {
            @Override
            Rect getContainerRect() {
                return getScreenRect();
            }
        };
    }

    /**
     * Resets the renderer before installing the listener, then adds the surface and picks the
     * initial layout: when already living the local camera goes small, otherwise it fills the
     * surface.
     */
    @Override
    public void showPreview(ViewGroup container, GLBaseRenderer glBaseRenderer, GLSurfaceView glSurfaceView) {
        Utils.debugFormat("showPreview Object:%s", this.toString());
        smallRectPosition = SmallRectPosition.NE;
        surfaceView = glSurfaceView;
        renderer = glBaseRenderer;
        reset();
        renderer.setListener(new GLBaseRenderer.StateListener() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                Utils.debugFormat("CallService LivePreview onSurfaceChanged %d %d", width, height);
                surfaceWidth = width;
                surfaceHeight = height;
                // The small window is a quarter of each side, for example 1080x1920 gives 270x480.
                smallRectWidth = width / 4;
                smallRectHeight = height / 4;
                surfaceChanged = true;
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                // Rebuilds at most once per size change or invalidate, not on every frame.
                if (!surfaceChanged) {
                    return;
                }
                // While the app is in the background the flag stays set, so the rebuild runs on
                // the first frame drawn after it returns.
                if (!MainApp.wasInBackground) {
                    showVideo();
                    surfaceChanged = false;
                }
            }

            @Override
            public void onDestroyed() {

            }
        });
        container.addView(glSurfaceView);
        if (CallState.getInstance().isLiving()) {
            setShowMeInBig(false);
        } else {
            setShowMeInBig(true);
        }
        glSurfaceView.requestRender();
    }

    @Override
    public void end() {
        Utils.debug("LivePreview end");
        CallService.getInstance().resetRender();
    }

    /**
     * Only updates the flag and the voip window-size levels; callers must invalidate or animate to
     * move the frames.
     */
    public void setShowMeInBig(boolean value) {
        showMeInBig = value;
        resetLocalVideo();
    }

    /**
     * Picks the window-size levels for the local and remote streams, taking the aspect from the
     * current local rect; during a screen share both levels are SMALL.
     */
    private void resetLocalVideo() {
        Rect rect = getMyPlainVideoRect();
        if(CallState.getInstance().isScreenShare()){//双人视频共享态
            voipAndroidManager.setLocalVideo(VoipAndroid.WindowSizeLevel.SMALL, previewHelper.getAspect(rect.width(), rect.height()));
            callService.setRemoteVideoLevel(VoipAndroid.WindowSizeLevel.SMALL);
        }else{//双人视频
            if (showMeInBig) {
                voipAndroidManager.setLocalVideo(VoipAndroid.WindowSizeLevel.LARGE, previewHelper.getAspect(rect.width(), rect.height()));
                callService.setRemoteVideoLevel(VoipAndroid.WindowSizeLevel.SMALL);
            } else {
                voipAndroidManager.setLocalVideo(VoipAndroid.WindowSizeLevel.SMALL, previewHelper.getAspect(rect.width(), rect.height()));
                callService.setRemoteVideoLevel(VoipAndroid.WindowSizeLevel.LARGE);
            }
        }

    }

    private void reset() {
        CallService.getInstance().resumePreview();
        renderer.clear(false);
    }

    @Override
    public void repaint() {

    }

    @Override
    public void onPause() {

    }

    /**
     * Returns an empty Rect unless Living, so contains() checks fail; when living it expects
     * showVideo to have built the frames, and the small frame is the local one when showMeInBig is
     * false.
     */
    public Rect getSmallRect() {
        CallState callState = CallState.getInstance();
        if(callState.getStatus() != CallState.Status.Living) {
            return new Rect();
        }

        if(!showMeInBig) {
            return myVideoObject.videoFrame.getBorderRect();
        } else {
            return peerVideoObject.videoFrame.getBorderRect();
        }
    }

    /**
     * Runs from onDrawFrame on the GL thread and rebuilds every frame from scratch, dropping the
     * old views before initVideoObjects replaces the objects.
     */
    private void showVideo() {
        Utils.debugFormat("LivePreview showVideo width:%d,height:%d", surfaceWidth, surfaceHeight);
        synchronized (videoShowLock) {
            if (myVideoObject != null) {
                myVideoObject.clearGLView(renderer);
            }
            if (peerVideoObject != null) {
                peerVideoObject.clearGLView(renderer);
            }

            if (screenVideoObject != null) {
                screenVideoObject.clearGLView(renderer);
            }

            initVideoObjects();

            if (screenBackground != null) {
                renderer.removeViews(screenBackground.getView());
            }

            Rect screenRect = getScreenRect();
            Utils.debugFormat("LivePreview screen video rect: %s", screenRect);
            // The screen frame covers everything below the strip and is active only while a screen
            // share is on.
            screenVideoObject.videoFrame = new YUVVideoDisplayItemImp(renderer, surfaceWidth, surfaceHeight, screenRect, 0);
            screenVideoObject.videoFrame.setActive(CallState.getInstance().isScreenShare());

            // The strip spans the full width from the top down to getScreenTop.
            Rect screenBGRect = new Rect(0, 0, surfaceWidth, getScreenTop());
            screenBackground = new GLSolidRectFrame(renderer, surfaceWidth, surfaceHeight, screenBGRect, Color.BLACK);
            screenBackground.setActive(CallState.getInstance().isScreenShare());

            Rect myRect = getMyPlainVideoRect();
            Utils.debugFormat("LivePreview my video rect: %s", myRect);
            myVideoObject.videoFrame = new YUVVideoDisplayItemImp(renderer, surfaceWidth, surfaceHeight, myRect, 0);

            Rect peerRect = getPeerPlainVideoRect();
            Utils.debugFormat("LivePreview peer video rect: %s", peerRect);
            peerVideoObject.videoFrame = new YUVVideoDisplayItemImp(renderer, surfaceWidth, surfaceHeight, peerRect, 0);

            // These callbacks run the animated move when playPositionSwitchAnimation changes a
            // frame's state.
            myVideoObject.videoFrame.addStateChangeCallBack(new StateCallBack(false));
            peerVideoObject.videoFrame.addStateChangeCallBack(new StateCallBack(false));
            peerVideoObject.videoFrame.setNewActive(true);
            myVideoObject.videoFrame.setNewActive(true);
            peerVideoObject.videoFrame.setHasVideo(true);
            myVideoObject.videoFrame.setHasVideo(true);
            screenVideoObject.videoFrame.setHasVideo(true);
            // Peer and screen frames are added only while living, and the local frame is always
            // added, so before a call only the local camera shows.
            if (CallState.getInstance().isLiving()) {
                screenVideoObject.videoFrame.addToRenderer(renderer);

                peerVideoObject.videoFrame.addToRenderer(renderer);
            }
            screenBackground.addToRenderer(renderer);
            myVideoObject.videoFrame.addToRenderer(renderer);

            // The call order fixes the stacking: the big frame is sent first, then the background
            // strip, and the screen frame last.
            if (showMeInBig) {
                renderer.bringViewTobottom(myVideoObject.videoFrame.getView()[0]);
            } else {
                renderer.bringViewTobottom(peerVideoObject.videoFrame.getView()[0]);
            }
            renderer.bringViewTobottom(screenBackground.getView()[0]);
            renderer.bringViewTobottom(screenVideoObject.videoFrame.getView()[0]);
            videoShowChanged = false;
            // Routes local camera images from the call service into the local frame.
            CallService.getInstance().setMyRender(new VideoRenderAdapter() {
                @Override
                public void render(VoipImage data, boolean isMine) {
                    myVideoObject.render(data, isMine);
                }

                @Override
                public void startFlipAnimation(GLFlipAnimation.CallBack callBack) {
                    // When not living, reports angleChanged(0, 600, 600) right away before the
                    // flip animator plays on the local view.
                    if(CallState.getInstance().isNotStatus(CallState.Status.Living)) {
                        callBack.angleChanged(0, 600, 600);
                    }

                    previewHelper.playFlipAnimator(myVideoObject.videoFrame.getView(), callBack);
                }

                @Override
                public void videoChanged(boolean isOpen) {
                    // Skips redrawing the last frame once the call is waiting to close.
                    if(CallState.getInstance().getStatus() != CallState.Status.WaitingClose) {
                        showLastFrame();
                    }
                }
            });

            if (CallState.getInstance().isLiving()) {
                // Registered only while living; each peer image updates the gesture helper's
                // correct size and feeds both the peer and the screen frame.
                CallService.getInstance().setPeerRender(new VideoRenderAdapter() {
                    @Override
                    public void render(VoipImage data, boolean isMine) {
                        livePreviewGestureHelper.setCorrectWidth(previewHelper.getVideoWidth(data));
                        livePreviewGestureHelper.setCorrectHeight(previewHelper.getVideoHeight(data));
                        peerVideoObject.render(data, isMine);
                        screenVideoObject.render(data, isMine);
                    }

                    @Override
                    public void startFlipAnimation(GLFlipAnimation.CallBack callBack) {
                        if(CallState.getInstance().isNotStatus(CallState.Status.Living)) {
                            callBack.angleChanged(0, 600, 600);
                        }

                        previewHelper.playFlipAnimator(peerVideoObject.videoFrame.getView(), callBack);
                    }

                    @Override
                    public void videoChanged(boolean isOpen) {
                        showLastFrame();
                    }
                });
            }
            // Refreshes connection and camera state against the newly built frames.
            handleConnectionChanged(CallState.getInstance().isConnBad());
            handlePeerCameraStateChanged();
            handleMyCameraChanged();

            // Points the gesture helper at the screen frame within the screen rect, with this
            // preview receiving its tap callbacks.
            livePreviewGestureHelper.setTargetFrame(screenVideoObject.videoFrame);
            livePreviewGestureHelper.setContainerRect(screenRect);
            livePreviewGestureHelper.setCallBack(this);

            showLastFrame();
        }
    }

    /**
     * Covers the full width from getScreenTop to the bottom of the surface.
     */
    private Rect getScreenRect() {
        int top = getScreenTop();
        int bottom = surfaceHeight;
        int left = 0;
        int right = surfaceWidth;
        return new Rect(left, top, right, bottom);
    }

    /**
     * Computes width * 9 / 2 / 16 in integer steps, for example 1080 gives 9720 / 2 = 4860, then
     * 4860 / 16 = 303.
     */
    public int getScreenTop() {
        return surfaceWidth * 9 / 2 / 16;
    }

    /**
     * Only sets the flag, so the rebuild happens on the next frame the renderer draws.
     */
    public void invalidate() {
        surfaceChanged = true;
    }

    @Override
    public void onStateChange() {

    }

    /**
     * Re-docks the small window at its stored corner, skipped before the surface is sized and
     * during a screen share.
     */
    @Override
    public void onResume() {
        if (surfaceWidth > 0 && !CallState.getInstance().isScreenShare()) {
            Point smallPoint = getSmallRectCenter(smallRectPosition);
            dockSmallRect(smallPoint.x, smallPoint.y);
        }
    }

    /**
     * During a screen share the peer takes the left half of the strip with a one-dp gap, for
     * example width 1080 and 1dp = 3 gives right 540 - 1 = 539 and bottom 303 - 3 = 300; outside a
     * call it gets an empty rect.
     */
    private Rect getPeerPlainVideoRect() {
        if (CallState.getInstance().isLiving()) {
            if (CallState.getInstance().isScreenShare()) {
                int _1dp = context.getResources().getDimensionPixelSize(R.dimen.one_dp);
                int left = 0;
                int right = surfaceWidth / 2 - _1dp / 2;
                int top = 0;
                int bottom = getScreenTop() - _1dp;
                return new Rect(left, top, right, bottom);
            } else {
                if (!showMeInBig) {
                    return getBigVideoRect(surfaceWidth, surfaceHeight);

                } else {
                    Point point = getSmallRectCenter(smallRectPosition);
                    return getSmallVideoRect(surfaceWidth, surfaceHeight, point.x, point.y);
                }
            }
        } else {
            return new Rect(0, 0, 0, 0);
        }
    }

    /**
     * Mirrors the peer rect: the right half of the strip during a share, for example left 540 + 1
     * = 541, and the whole surface outside a call.
     */
    private Rect getMyPlainVideoRect() {
        if (CallState.getInstance().isLiving()) {
            if (CallState.getInstance().isScreenShare()) {
                int _1dp = context.getResources().getDimensionPixelSize(R.dimen.one_dp);
                int left = surfaceWidth / 2 + _1dp / 2;
                int right = surfaceWidth;
                int top = 0;
                int bottom = getScreenTop() - _1dp;
                return new Rect(left, top, right, bottom);
            } else {
                if (showMeInBig) {
                    return getBigVideoRect(surfaceWidth, surfaceHeight);
                } else {
                    Point point = getSmallRectCenter(smallRectPosition);
                    return getSmallVideoRect(surfaceWidth, surfaceHeight, point.x, point.y);
                }
            }
        } else {
            return new Rect(0, 0, surfaceWidth, surfaceHeight);
        }
    }

    /**
     * isFrontCamera does not affect the result; the big rect uses the width and height arguments,
     * while the small rect uses the fields.
     */
    private Rect getRect(int surfaceWidth, int surfaceHeight, boolean isFrontCamera, boolean isMine) {
        if (!CallState.getInstance().getStatus().equals(CallState.Status.Living)) {
            return new Rect(0, 0, surfaceWidth, surfaceHeight);
        }

        if (isMine) {
            return getBigVideoRect(surfaceWidth, surfaceHeight);
        } else {
            Point point = getSmallRectCenter(smallRectPosition);
            return getSmallVideoRect(this.surfaceWidth, this.surfaceHeight, point.x, point.y);
        }
    }

    /**
     * Centers a small-window-sized rect on (x, y), ignoring width and height; for example center
     * (905, 340) with 270x480 gives left 770, top 100, right 1040, bottom 580.
     */
    private Rect getSmallVideoRect(int width, int height, int x, int y) {
        int smallRectLeft = x - smallRectWidth / 2;
        int smallRectTop = y - smallRectHeight / 2;
        return new Rect(smallRectLeft, smallRectTop, smallRectLeft + smallRectWidth, smallRectTop + smallRectHeight);
    }

    /**
     * Adds the status bar height to the top offset only on API 19 and above, and reuses the same
     * dimension for side margin and top offset; for example NE on 1080x1920 with margin 40 and
     * status bar 60 gives x = 1080 - 135 - 40 = 905, y = 100 + 240 = 340.
     */
    private Point getSmallRectCenter(SmallRectPosition position) {
        Utils.debugFormat("getSmallRectCenter " + position);
        Point point = new Point();
        int statusBarHeight = Build.VERSION.SDK_INT >= 19 ? Utils.getStatusBarHeight(context) : 0;
        int buttonMargin = context.getResources().getDimensionPixelOffset(R.dimen.solrofen_chat_calling_hangup_btn_m);
        int top = context.getResources().getDimensionPixelOffset(R.dimen.solrofen_chat_calling_hangup_btn_m) + statusBarHeight;

        switch (position) {
            case NE:
                point.set(surfaceWidth - smallRectWidth / 2 - buttonMargin, top + smallRectHeight / 2);
                break;
            case NW:
                point.set(buttonMargin + smallRectWidth / 2, top + smallRectHeight / 2);
                break;
            case SE:
                point.set(surfaceWidth - smallRectWidth / 2 - buttonMargin, surfaceHeight - buttonMargin - smallRectHeight / 2);
                break;
            case SW:
                point.set(buttonMargin + smallRectWidth / 2, surfaceHeight - buttonMargin - smallRectHeight / 2);
                break;
        }
        return point;
    }

    private Rect getBigVideoRect(int width, int height) {
        return new Rect(0, 0, width, height);
    }

    @Override
    public void switchToLive() {
        handleStartLiving();
    }

    @Override
    public void switch2Voice() {
        // Only logs, from the GL thread.
        surfaceView.queueEvent(() -> Utils.debugFormat("---------> switch2Voice"));
    }

    @Override
    public void handleMyCameraChanged() {
    }

    @Override
    public void handlePeerCameraStateChanged() {

    }


    @Override
    public void showPeerLastVideo(VoipImage data) {

    }

    /**
     * Always returns false so other listeners and click handling still see the event; the gesture
     * helper gets every event while living, but dragging happens only outside a screen share.
     */
    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        if (CallState.getInstance().isNotLiving()) {
            return false;
        }

        livePreviewGestureHelper.onTouchEvent(event);
        if (!CallState.getInstance().isScreenShare()) {

            // On release a drag docks the window at the finger position; otherwise continuous
            // rendering is turned off.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                touchUpPosition = new Point((int) event.getX(), (int) event.getY());
                if (smallRectMoving) {
                    dockSmallRect((int) event.getX(), (int) event.getY());
                } else {
                    renderer.setAutoRenderer(false);
                }
                smallRectMoving = false;
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                smallRectMoved = false;
                currentMovePosition = new Point((int) event.getX(), (int) event.getY());
                touchDownPosition = new Point((int) event.getX(), (int) event.getY());
            }

            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                currentMovePosition.set((int) event.getX(), (int) event.getY());
                // A drag starts only once the finger moves beyond TOUCH_SLOP and the touch began
                // inside the small window.
                if (Utils.getDistance(currentMovePosition, touchDownPosition) > Constant.TOUCH_SLOP) {
                    if (getSmallRect().contains(touchDownPosition.x, touchDownPosition.y)) {
                        smallRectMoving = true;
                        smallRectMoved = true;
                    }
                }

                if (smallRectMoving) {
                    renderer.setAutoRenderer(true);
                    moveSmallRectTo((int) event.getX(), (int) event.getY());
                }
            }

        }
        return false;
    }

    /**
     * Shared between onTouch and onClick; smallRectMoved stays true after a drag so the following
     * click is consumed.
     */
    private Point touchDownPosition = null;
    private Point touchUpPosition = null;
    private Point currentMovePosition = null;
    private boolean smallRectMoved = false;
    private boolean smallRectMoving = false;


    @Override
    public boolean onLongClick(View v) {

        return false;
    }

    /**
     * Picks the quadrant by halves, with x on the midline counting as west and y on the midline as
     * south; for example (900, 1500) on 1080x1920 gives SE.
     */
    private void dockSmallRect(int x, int y) {
        if (x <= surfaceWidth / 2) {
            if (y < surfaceHeight / 2) {
                smallRectPosition = SmallRectPosition.NW;
            } else {
                smallRectPosition = SmallRectPosition.SW;
            }
        } else {
            if (y < surfaceHeight / 2) {
                smallRectPosition = SmallRectPosition.NE;
            } else {
                smallRectPosition = SmallRectPosition.SE;
            }
        }
        Point point = getSmallRectCenter(smallRectPosition);
        playDockAnimator(point);
    }


    /**
     * Posts to the UI thread because a ValueAnimator must start on a thread with a Looper.
     */
    void playDockAnimator(Point p) {
        UiThreadExecutor.runTask(() -> playDockAnimator_(p));
    }

    /**
     * Slides the small window's center from where it is to p over 200 ms with deceleration, for
     * example start 300, target 905 and value 50 give 300 + 605 * 50 / 100 = 602; continuous
     * rendering stays on until the end.
     */
    void playDockAnimator_(Point p) {
        if (peerVideoObject.videoFrame == null || myVideoObject.videoFrame == null) {
            return;
        }
        Rect rect = getSmallRect();
        final int startX = rect.left + rect.width() / 2;
        final int startY = rect.top + rect.height() / 2;

        ValueAnimator animator = ValueAnimator.ofInt(0, 100);
        DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
        animator.setInterpolator(decelerateInterpolator);
        animator.addUpdateListener(animation -> {
            int value = Integer.parseInt(animation.getAnimatedValue().toString());
            int drawX = startX + (p.x - startX) * value / 100;
            int drawY = startY + (p.y - startY) * value / 100;
            moveSmallRectTo(drawX, drawY);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                renderer.setAutoRenderer(false);
                super.onAnimationEnd(animation);
            }
        });
        animator.setDuration(200);
        animator.start();
    }

    /**
     * Applies the new border on the GL thread to whichever frame is currently small.
     */
    private void moveSmallRectTo(int x, int y) {
        final Rect rect = getSmallVideoRect(surfaceWidth, surfaceHeight, x, y);
        surfaceView.queueEvent(() -> {
            if (showMeInBig) {
                if(peerVideoObject.videoFrame != null) {
                    peerVideoObject.videoFrame.setBorderRect(rect);
                }
            } else {
                if(myVideoObject.videoFrame != null) {
                    myVideoObject.videoFrame.setBorderRect(rect);
                }
            }
        });
    }

    /**
     * Consumes the click after a drag, and swaps only when both the down and the up point fall
     * inside the small window.
     */
    public boolean onClick(View v) {
        if (smallRectMoved) {
            return true;
        }
        if (touchDownPosition == null || touchUpPosition == null) {
            return false;
        }

        Rect smallRect = getSmallRect();
        if (null != smallRect
                && smallRect.contains(touchDownPosition.x, touchDownPosition.y)
                && smallRect.contains(touchUpPosition.x, touchUpPosition.y)) {
            setShowMeInBig(!showMeInBig);
            playPositionSwitchAnimation();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Changing each frame's state triggers its StateCallBack, which animates it to its new rect.
     */
    private void playPositionSwitchAnimation() {
        YUVVideoDisplayItemImp myPlainVideoItem = myVideoObject.videoFrame;
        YUVVideoDisplayItemImp peerPlainVideoItem = peerVideoObject.videoFrame;
        if (myPlainVideoItem == null || peerPlainVideoItem == null) {
            return;
        }
        // state 1 is the big position, 2 the small one
        myPlainVideoItem.setStateChange(showMeInBig ? 1 : 2, true);
        peerPlainVideoItem.setStateChange(!showMeInBig ? 1 : 2, false);
    }

    /**
     * Puts the local camera small and forces a rebuild, since peer and screen frames are only
     * added to the renderer while living.
     */
    @Override
    public void handleStartLiving() {
        setShowMeInBig(false);
        invalidate();
    }

    private void showLastFrame() {
        // Runs on the GL thread with the frames current at the time the event executes.
        surfaceView.queueEvent(() -> previewHelper.showLastFrame(surfaceView, myVideoObject.videoFrame, peerVideoObject.videoFrame));
    }

    @Override
    public void showLastFrame(GLYUVVideoFrame videoFrame, String imagePath) {
        showLastFrame();
    }

    /**
     * The connection flag is ignored; the last frames are simply redrawn.
     */
    public void handleConnectionChanged(boolean isDisConnected) {
        showLastFrame();
    }

    public void onBackKeyPress() {
        surfaceView.queueEvent(() -> {
            resetScreenRect();
        });
    }

    /**
     * Reads the share state from CallState, not isOpen, and recomputes every rect from the last
     * image; it expects showVideo to have built the frames.
     */
    public void screenShareOnOff(boolean isOpen) {
        myVideoObject.resetRect();
        peerVideoObject.resetRect();
        screenVideoObject.resetRect();
        screenVideoObject.videoFrame.setActive(CallState.getInstance().isScreenShare());
        screenBackground.setActive(CallState.getInstance().isScreenShare());
        surfaceView.requestRender();
    }

    public void resetScreenRect() {
        screenVideoObject.resetRect();
    }

    /**
     * Restores the screen frame to the rect recomputed from its last image and container.
     */
    @Override
    public void onDoubleTap() {
        resetScreenRect();
    }

    /**
     * Swaps big and small when a single tap lands inside the small window during a call.
     */
    @Override
    public boolean onSingleTap(MotionEvent e) {
        if (CallState.getInstance().isLiving() && getSmallRect().contains((int)e.getX(), (int)e.getY())) {
            setShowMeInBig(!showMeInBig);
            playPositionSwitchAnimation();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Corners of the small window by compass direction, with N at the top of the surface.
     */
    enum SmallRectPosition {
        NW, NE, SW, SE
    }

    /**
     * Pairs one frame with a copy of the last image it showed, so its size is recomputed only when
     * the image changes.
     */
    abstract class InnerVideoObject {
        private YUVVideoDisplayItemImp videoFrame;
        private boolean isForceFullScreen;
        private VoipImage lastImage = new VoipImage();

        public InnerVideoObject(boolean isForceFullScreen) {
            this.isForceFullScreen = isForceFullScreen;
        }

        /**
         * Skips the work when the image matches the last one or the frame is missing; otherwise
         * stores a copy and, if the fitted rect differs, updates the local stream level for the
         * local camera and sets the border on the GL thread.
         */
        public void checkVideoSize(VoipImage data, boolean isMine) {
            if (previewHelper.voipImageEquals(data, lastImage) || videoFrame == null) {
                return;
            }
            previewHelper.copyVoipImage(data, lastImage);
            Rect videoSize = previewHelper.checkVideoSize(data, getContainerRect(), videoFrame.getBorderRect(), isForceFullScreen);
            if (!videoSize.equals(videoFrame.getBorderRect())) {
                if (isMine) {
                    resetLocalVideo();
                }
                surfaceView.queueEvent(() -> videoFrame.setBorderRect(videoSize));
            }
        }

        abstract Rect getContainerRect();

        public void clearGLView(GLBaseRenderer renderer) {
            if(videoFrame != null) {
                renderer.removeViews(videoFrame.getView());
            }
        }

        /**
         * Clears the blur on every frame before handing the image to the helper.
         */
        public void render(VoipImage data, boolean isMine) {
            if(videoFrame != null) {
                checkVideoSize(data, isMine);
                videoFrame.setBlurRect(0, 0, 0, 0);
                previewHelper.render(surfaceView, videoFrame, data, isMine, false);
            }
        }

        public boolean isForceFullScreen() {
            return isForceFullScreen;
        }

        public void setForceFullScreen(boolean forceFullScreen) {
            isForceFullScreen = forceFullScreen;
        }

        /**
         * Works from the stored last image, so the layout can be refreshed without waiting for a
         * new frame.
         */
        public void resetRect() {
            if (videoFrame != null) {
                Rect newVideoSize = previewHelper.checkVideoSize(lastImage, getContainerRect(), videoFrame.getBorderRect(), isForceFullScreen);
                surfaceView.queueEvent(() -> videoFrame.setBorderRect(newVideoSize));
                surfaceView.requestRender();
            }
        }
    }

	/**
	 * Moves a display item's border linearly between two rects; initialized and the repeat fields
	 * belong to the base animation.
	 */
	class StateAnimation extends DBAnimationImp
	{
		private Rect startRect = new Rect();
		private Rect endRect = new Rect();
		private IDisplayItem item;
		public StateAnimation(Rect startRect, Rect endRect, IDisplayItem item)
		{
			this.startRect = startRect;
			this.endRect = endRect;
			this.item = item;

			this.repeatCount = 1;
			this.timesType = 0;
			this.isRecoveryAtEnd = false;

			initialized = true;
		}
		@Override
		protected void onAnimation(long timeInDuration)
		{
			Rect result = new Rect();
			// The fraction grows with elapsed time, for example 150 of 300 ms gives 0.5, so a left
			// edge moving from 0 to 770 is drawn at 385.
			float per = timeInDuration * 1.0f / this.duration;

			result.left = (int)(this.startRect.left + (this.endRect.left - this.startRect.left) * per);
			result.top = (int)(this.startRect.top + (this.endRect.top - this.startRect.top) * per);
			result.right = (int)(this.startRect.right + (this.endRect.right - this.startRect.right) * per);
			result.bottom = (int)(this.startRect.bottom + (this.endRect.bottom - this.startRect.bottom) * per);

			this.item.setBorderRect(result);
		}

	}

	/**
	 * One instance per frame, holding its own latest animation so a new state change ends the one
	 * still running.
	 */
	class StateCallBack implements StateChangeCallBack
	{
		private boolean isCostume;
		public StateCallBack(boolean isCostume) {
			this.isCostume = isCostume;
		}

		private StateAnimation animation;
		private IDBAnimation dbAnimation;
		@Override
		public void stateChangeCallBack(final int oldState, final int newState, final IDisplayItem item, boolean isMyVideo)
		{
			Utils.debugFormat("LivePreview oldState:%d,newState:%d,item:%s", oldState, newState, item);
			if (animation != null && !animation.isEnded()) {
				animation.end();
			}
			// Starts from the current border, so an interrupted swap continues from where it
			// stopped.
			final Rect starRect = item.getBorderRect();

			// The target is fitted with no image and forced full screen, inside the local or peer
			// container chosen by isMyVideo.
			final Rect endRect = previewHelper.checkVideoSize(null, isMyVideo?getMyPlainVideoRect():getPeerPlainVideoRect(),
					isMyVideo?myVideoObject.videoFrame.getBorderRect():peerVideoObject.videoFrame.getBorderRect(), true);

			// A frame entering state 1 is sent under the others so the small frame stays visible
			// above it.
			if(newState == 1 && item instanceof YUVVideoDisplayItemImp) {
				renderer.bringViewTobottom(((YUVVideoDisplayItemImp) item).getView()[0]);
			}

			renderer.setAutoRenderer(true);
			animation = new StateAnimation(starRect, endRect, item);
			animation.setDuration(300);
			animation.addDbAnimationListener(new DBAnimationListenerAdapter() {
				@Override
				public void onStart() {
				}

				// Commits the state and snaps to the exact end rect, so the final position does
				// not depend on the last interpolated step.
				@Override
				public void onEnd() {
					renderer.setAutoRenderer(false);
				    item.setState(newState);
				    item.setBorderRect(endRect);
				}
			});
			renderer.addIdbAnimationToList(animation);
			animation.start(0);
		}
	}
}
