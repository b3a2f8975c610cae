/*
 * Lays out and drives the OpenGL video display of a call: the local camera, the peer camera and a
 * shared screen, each wrapped in an InnerVideoObject that holds a YUVVideoDisplayItemImp on the
 * shared GLBaseRenderer. showPreview installs a renderer listener, and the first onDrawFrame after
 * a surface size change rebuilds every frame in showVideo and registers render adapters with
 * CallService, whose render callbacks resize and draw each incoming image. Layout follows
 * CallState and the showMeInBig flag: while living without screen share, one video fills the
 * surface and the other sits in a quarter-size small rect docked at a corner. Touches drag and
 * dock the small rect, and a tap inside it swaps big and small with an animation, during which
 * incoming frames are dropped.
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
import me.torrenor.mobilecg.activity.view.interfaces.ILivePreview;
import me.torrenor.mobilecg.call.CallService;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.call.ICallService;
import me.torrenor.mobilecg.call.VideoRenderAdapter;
import me.torrenor.mobilecg.constant.Constant;
import me.torrenor.mobilecg.gameengine.opengl.GLBaseRenderer;
import me.torrenor.mobilecg.gameengine.opengl.GLFlipAnimation;
import me.torrenor.mobilecg.gameengine.opengl.GLSolidRectFrame;
import me.torrenor.mobilecg.gameengine.opengl.GLYUVVideoFrame;
import me.torrenor.mobilecg.handler.CallServiceHandler;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.util.FileHandler;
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

public class LivePreview extends AbstractLivePreview implements ILivePreview, View.OnTouchListener, View.OnLongClickListener, LivePreviewGestureHelper.CallBack {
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
     * Written in onSurfaceChanged and 0 until then; onResume checks the width for 0 so it does not
     * dock before the first layout.
     */
    int surfaceWidth;
    int surfaceHeight;

    GLSurfaceView surfaceView;
    GLBaseRenderer renderer;

    boolean myFrontCamera = true;

    boolean videoShowChanged = false;

    boolean isSurfaceDestroying = false;

    /**
     * Spans the full width from y=0 down to getScreenTop(). It is activated together with the
     * screen frame in showVideo and screenShareOnOff.
     */
    private GLSolidRectFrame screenBackground;//视频分享上面的黑色内容。

    /**
     * Rebuilt by initVideoObjects on every showVideo and null until the first rebuild. The render
     * adapters and touch code reach the frames through these objects.
     */
    InnerVideoObject myVideoObject = null;
    InnerVideoObject peerVideoObject = null;
    InnerVideoObject screenVideoObject = null;

    /**
     * Only showVideo synchronizes on this, so two rebuilds cannot interleave.
     */
    private Object videoShowLock = new Object();

    /**
     * True puts the local camera full-surface and the peer in the small rect; false does the
     * reverse.
     */
    boolean showMeInBig = false;

    long start = 0;

    /**
     * Become a quarter of the surface on each size change: a 1080x1920 surface gives 270x480.
     */
    int smallRectWidth = 1;
    int smallRectHeight = 1;

    enum SmallRectPosition {
        NW, NE, SW, SE
    }

    /**
     * Corner the small rect docks at. showPreview resets it to NE, and dockSmallRect updates it
     * after a drag.
     */
    private SmallRectPosition smallRectPosition = SmallRectPosition.NE;

    /**
     * Set by onSurfaceChanged and invalidate, and cleared by the onDrawFrame that runs showVideo.
     */
    private boolean surfaceChanged;
    /**
     * Screen-frame border saved in onPause. screenVideoObject.getContainerRect returns it once and
     * then clears it.
     */
    private Rect screenRect;

    /**
     * True from the start of playPositionSwitchAnimation until its animator ends; both render
     * adapters drop frames while it is set.
     */
    private boolean switchAnimatorPlaying = false;

    protected LivePreview(Context context) {
        super(context);
    }

    /**
     * Each call builds a new view; nothing is cached here.
     */
    public static LivePreview getInstance_(Context context) {
        return new LivePreview(context);
    }

    /**
     * Resolves each collaborator through its factory after the base init. previewHelper is handed
     * this view.
     */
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
     * Container rects are computed when called, not stored, so a later showMeInBig or CallState
     * change shows up at the next checkVideoSize or resetRect. The two camera objects may exceed
     * their box to fill it; the screen object stays inside.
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
                // use the rect saved in onPause once, then fall back to the computed screen rect
                if (screenRect != null) {
                    // Clearing the field makes the saved rect apply to a single layout pass only.
                    Rect lastRect = screenRect;
                    screenRect = null;
                    return lastRect;
                }
                return getScreenRect();
            }
        };
    }

    public void showPreview(ViewGroup container, GLBaseRenderer glBaseRenderer, GLSurfaceView glSurfaceView) {
        Utils.debugFormat("showPreview Object:%s", toString());
        // A new preview always starts with the small rect in the top-right corner.
        smallRectPosition = SmallRectPosition.NE;
        surfaceView = glSurfaceView;
        renderer = glBaseRenderer;
        // Resumes the camera preview and empties the renderer before the new listener and frames
        // are attached.
        reset();
        glBaseRenderer.setListener(new GLBaseRenderer.StateListener() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {

            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                Utils.debugFormat("CallService LivePreview onSurfaceChanged %d %d", width, height);
                surfaceWidth = width;
                surfaceHeight = height;

                // Small-rect size tracks the surface, so a rotation or resize rescales it on the
                // next rebuild.
                smallRectWidth = width / 4;
                smallRectHeight = height / 4;
                surfaceChanged = true;
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                // The rebuild runs on the GL thread and only once per change. While the app is in
                // background the flag stays set, so the first foreground frame does the rebuild.
                if (surfaceChanged && !MainApp.wasInBackground) {
                    showVideo();
                    surfaceChanged = false;
                }
            }

            @Override
            public void onDestroyed() {

            }
        });
        // Adding a view that already has a parent throws in Android, so a reused surface is not
        // added again.
        if (glSurfaceView.getParent() == null)
            container.addView(glSurfaceView);

        // Before the call is living only the local camera is shown, so it takes the big slot.
        if (CallState.getInstance().isLiving()) {
            setShowMeInBig(false);
        } else {
            setShowMeInBig(true);
        }
        glSurfaceView.requestRender();

    }

    @Override
    public void end() {
        // Detaches this view's renders from CallService.
        Utils.debug("LivePreview end");
        CallService.getInstance().resetRender();
    }

    /**
     * Changing the flag also re-sends the window size levels to the VoIP layer.
     */
    public void setShowMeInBig(boolean value) {
        this.showMeInBig = value;
        resetLocalVideo();
    }

    /**
     * Screen share asks for SMALL on both sides; me-big asks LARGE local and SMALL remote;
     * otherwise SMALL local and LARGE remote. The aspect always comes from the local video's
     * current plain rect.
     */
    private void resetLocalVideo() {
        Rect rect = getMyPlainVideoRect();
        if (CallState.getInstance().isScreenShare()) {
            voipAndroidManager.setLocalVideo(VoipAndroid.WindowSizeLevel.SMALL, previewHelper.getAspect(rect.width(), rect.height()));
            callService.setRemoteVideoLevel(VoipAndroid.WindowSizeLevel.SMALL);
        } else if (showMeInBig) {
            voipAndroidManager.setLocalVideo(VoipAndroid.WindowSizeLevel.LARGE, previewHelper.getAspect(rect.width(), rect.height()));
            callService.setRemoteVideoLevel(VoipAndroid.WindowSizeLevel.SMALL);
        } else {
            voipAndroidManager.setLocalVideo(VoipAndroid.WindowSizeLevel.SMALL, previewHelper.getAspect(rect.width(), rect.height()));
            callService.setRemoteVideoLevel(VoipAndroid.WindowSizeLevel.LARGE);
        }

    }

    private void reset() {
        CallService.getInstance().resumePreview();
        renderer.clear(false);
    }

    public void repaint() {

    }

    /**
     * Saves the screen frame's current (possibly panned) border so the next container-rect lookup
     * restores it.
     */
    @Override
    public void onPause() {
        if (screenVideoObject != null && screenVideoObject.videoFrame != null) {
            screenRect = screenVideoObject.videoFrame.getBorderRect();
        }
    }

    /**
     * When not Living this returns an empty Rect, which contains no point, so every small-rect hit
     * test fails. Otherwise it returns the border of whichever camera frame is small.
     */
    public Rect getSmallRect() {
        CallState state = CallState.getInstance();
        if (state.getStatus() != CallState.Status.Living) {
            return new Rect();
        } else {
            if (!showMeInBig) {
                return myVideoObject.videoFrame.getBorderRect();
            } else {
                return peerVideoObject.videoFrame.getBorderRect();
            }
        }
    }

    private void showVideo() {
        Utils.debugFormat("LivePreview showVideo width:%d,height:%d", surfaceWidth, surfaceHeight);
        synchronized (videoShowLock) {
            // Clears the old frames first, because new frames are created below and the old ones
            // would stay attached otherwise.
            renderer.clear(false);

            // Fresh objects also bring a fresh lastImage, so the size check starts over for each
            // rebuild.
            initVideoObjects();

            // This local shadows the field saved in onPause, so the new screen frame always starts
            // at the computed rect.
            Rect screenRect = getScreenRect();
            Utils.debugFormat("LivePreview screen video rect: %s", screenRect);
            screenVideoObject.videoFrame = new YUVVideoDisplayItemImp(renderer, surfaceWidth, surfaceHeight, screenRect, 0);
            screenVideoObject.videoFrame.setActive(CallState.getInstance().isScreenShare());
            // With width 1080 the black band is (0,0,1080,303), matching getScreenTop.
            Rect screenBGRect = new Rect(0, 0, surfaceWidth, getScreenTop());
            screenBackground = new GLSolidRectFrame(renderer, surfaceWidth, surfaceHeight, screenBGRect, Color.BLACK);
            screenBackground.setActive(CallState.getInstance().isScreenShare());

            Rect plainRect = getMyPlainVideoRect();
            Utils.debugFormat("LivePreview my video rect: %s", plainRect);
            myVideoObject.videoFrame = new YUVVideoDisplayItemImp(renderer, surfaceWidth, surfaceHeight, plainRect, 0);
            plainRect = getPeerPlainVideoRect();
            Utils.debugFormat("LivePreview peer video rect: %s", plainRect);
            peerVideoObject.videoFrame = new YUVVideoDisplayItemImp(renderer, surfaceWidth, surfaceHeight, plainRect, 0);
            peerVideoObject.videoFrame.setHasVideo(true);
            myVideoObject.videoFrame.setHasVideo(true);
            screenVideoObject.videoFrame.setHasVideo(true);
            // Peer, screen and background frames join the renderer only while living; the local
            // frame is always added.
            if (CallState.getInstance().isLiving()) {
                screenVideoObject.videoFrame.addToRenderer(renderer);
                peerVideoObject.videoFrame.addToRenderer(renderer);
                screenBackground.addToRenderer(renderer);
            }
            myVideoObject.videoFrame.addToRenderer(renderer);
            // The big camera frame, then the background, then the screen frame are pushed to the
            // bottom in this order, so the stacking depends on this sequence.
            if (showMeInBig) {
                renderer.bringViewTobottom(myVideoObject.videoFrame.getView()[0]);
            } else {
                renderer.bringViewTobottom(peerVideoObject.videoFrame.getView()[0]);
            }
            renderer.bringViewTobottom(screenBackground.getView()[0]);
            renderer.bringViewTobottom(screenVideoObject.videoFrame.getView()[0]);

            videoShowChanged = false;
            // Local frames go to myVideoObject. The flip and video-changed callbacks also act on
            // the local frame.
            CallService.getInstance().setMyRender(new VideoRenderAdapter() {
                @Override
                public void render(VoipImage data, boolean isMine) {
                    if (switchAnimatorPlaying) {//在做动画时，不渲染
                        return;
                    }
                    myVideoObject.render(data, isMine);
                }

                @Override
                public void startFlipAnimation(GLFlipAnimation.CallBack callBack) {
                    // Outside Living the callback gets angle 0 before the flip animator starts.
                    if (CallState.getInstance().isNotStatus(CallState.Status.Living)) {
                        callBack.angleChanged(0, 600, 600);
                    }
                    previewHelper.playFlipAnimator(myVideoObject.videoFrame.getView(), callBack);
                }

                @Override
                public void videoChanged(boolean show) {
                    // No last-frame redraw while the call is closing.
                    if (CallState.getInstance().getStatus() != CallState.Status.WaitingClose) {
                        showLastFrame();
                    }
                }
            });

            if (CallState.getInstance().isLiving()) {
                // The peer adapter is registered only when living, matching the frames added
                // above.
                CallService.getInstance().setPeerRender(new VideoRenderAdapter() {
                    @Override
                    public void render(VoipImage data, boolean isMine) {
                        if (switchAnimatorPlaying) {//在做动画时，不渲染
                            return;
                        }
                        // userId 0 is routed to the peer camera frame, and any other id to the
                        // screen frame; screen images also give the gesture helper their real
                        // width and height.
                        if (data.userId == 0) {
                            peerVideoObject.render(data, isMine);
                        } else {
                            livePreviewGestureHelper.setCorrectWidth(previewHelper.getVideoWidth(data));
                            livePreviewGestureHelper.setCorrectHeight(previewHelper.getVideoHeight(data));
                            screenVideoObject.render(data, isMine);
                        }

                    }

                    @Override
                    public void startFlipAnimation(GLFlipAnimation.CallBack callBack) {
                        if (CallState.getInstance().isNotStatus(CallState.Status.Living)) {
                            callBack.angleChanged(0, 600, 600);
                        }
                        previewHelper.playFlipAnimator(peerVideoObject.videoFrame.getView(), callBack);
                    }

                    @Override
                    public void videoChanged(boolean show) {
                        showLastFrame();
                    }
                });
            }


            // Replays the current connection and camera state onto the new frames.
            handleConnectionChanged(CallState.getInstance().isConnBad());
            handlePeerCameraStateChanged();
            handleMyCameraChanged();
            // Pan and zoom gestures act on the screen frame, bounded by the computed screen rect.
            livePreviewGestureHelper.setTargetFrame(screenVideoObject.videoFrame);
            livePreviewGestureHelper.setContainerRect(screenRect);
            livePreviewGestureHelper.setCallBack(this);
            showLastFrame();
        }
    }

    /**
     * Full width from the screen top to the bottom: 1080x1920 gives (0,303,1080,1920).
     */
    private Rect getScreenRect() {
        int top = getScreenTop();
        int bottom = surfaceHeight;
        int left = 0;
        int right = surfaceWidth;

        return new Rect(left, top, right, bottom);
    }

    /**
     * 横屏分享屏幕的顶部高度。
     */
    public int getScreenTop() {
        // Half of a 16:9 height for the surface width, truncated at each integer step:
        // 1080*9=9720, /2=4860, /16=303.
        return surfaceWidth * 9 / 2 / 16;
    }


    public void invalidate() {
        // The next onDrawFrame then runs a full showVideo rebuild.
        this.surfaceChanged = true;
    }

    @Override
    public void onStateChange() {
    }

    @Override
    public void onResume() {
        // Re-docks the small rect at its saved corner. This is skipped before the first surface
        // size and during screen share, where there is no small rect.
        if (surfaceWidth > 0 && !CallState.getInstance().isScreenShare()) {
            Point sr = getSmallRectCenter(smallRectPosition);
            dockSmallRect(sr.x, sr.y);
        }
    }

    /**
     * With screen share, peer takes the left half above the screen area and local the right half,
     * split by offset: width 1080 and offset 2 give peer (0,0,539,301) and local (541,0,1080,301).
     */
    private Rect getPeerPlainVideoRect() {
        Rect plainRect;
        if (CallState.getInstance().isLiving()) {
            if (CallState.getInstance().isScreenShare()) {
                int offset = context.getResources().getDimensionPixelSize(R.dimen.one_dp);
                plainRect = new Rect(0, 0, surfaceWidth / 2 - offset / 2, getScreenTop() - offset);
            } else {
                if (!showMeInBig) {
                    plainRect = getBigVideoRect(surfaceWidth, surfaceHeight);
                } else {
                    Point sr = getSmallRectCenter(smallRectPosition);
                    plainRect = getSmallVideoRect(surfaceWidth, surfaceHeight, sr.x, sr.y);
                }
            }

        } else {
            // Before living the peer has an empty rect, while the local video fills the surface.
            plainRect = new Rect(0, 0, 0, 0);
        }
        return plainRect;
    }

    private Rect getMyPlainVideoRect() {
        Rect plainRect;
        if (CallState.getInstance().isLiving()) {
            if (CallState.getInstance().isScreenShare()) {
                int offset = context.getResources().getDimensionPixelSize(R.dimen.one_dp);
                plainRect = new Rect(surfaceWidth / 2 + offset / 2, 0, surfaceWidth, getScreenTop() - offset);
            } else {
                if (showMeInBig) {
                    plainRect = getBigVideoRect(surfaceWidth, surfaceHeight);
                } else {
                    Point sr = getSmallRectCenter(smallRectPosition);
                    plainRect = getSmallVideoRect(surfaceWidth, surfaceHeight, sr.x, sr.y);
                }
            }

        } else {
            plainRect = new Rect(0, 0, surfaceWidth, surfaceHeight);
        }
        return plainRect;
    }

    /**
     * Full parent when not Living; otherwise the big rect or the small rect at the current corner.
     * The small case uses the surface fields, not the parameters.
     */
    private Rect getRect(int parentWidth, int parentHeight, boolean flip, boolean isMain) {
        Rect rect;
        if (!CallState.getInstance().getStatus().equals(CallState.Status.Living)) {
            rect = new Rect(0, 0, parentWidth, parentHeight);
        } else {
            if (isMain) {
                rect = getBigVideoRect(parentWidth, parentHeight);
            } else {
                Point sr = getSmallRectCenter(smallRectPosition);
                rect = getSmallVideoRect(surfaceWidth, surfaceHeight, sr.x, sr.y);

            }
        }
        return rect;
    }

    /**
     * Centers a small-rect-sized box on the point: center (945,300) with 270x480 gives
     * (810,60,1080,540).
     */
    private Rect getSmallVideoRect(int parentWidth, int parentHeight, int centerX, int centerY) {
        int left = centerX - smallRectWidth / 2;
        int top = centerY - smallRectHeight / 2;
        return new Rect(left, top, left + smallRectWidth, top + smallRectHeight);
    }

    /**
     * Keeps a margin px from the side and bottom edges, and adds the status-bar height to the top
     * margin on API 19+. With 1080 width, 270x480 rect, px 40 and status bar 60, NE's center is
     * (905,340).
     */
    private Point getSmallRectCenter(SmallRectPosition smallRectPosition) {
        Utils.debugFormat("getSmallRectCenter " + smallRectPosition);
        Point p = new Point();
        int statusBarHeight = Build.VERSION.SDK_INT >= 19 ? Utils.getStatusBarHeight(context) : 0;
        int px = context.getResources().getDimensionPixelOffset(R.dimen.solrofen_chat_calling_hangup_btn_m);
        int py = context.getResources().getDimensionPixelOffset(R.dimen.solrofen_chat_calling_hangup_btn_m) + statusBarHeight;
        switch (smallRectPosition) {
            case NE:
                p.set(surfaceWidth - smallRectWidth / 2 - px, py + smallRectHeight / 2);
                break;
            case NW:
                p.set(px + smallRectWidth / 2, py + smallRectHeight / 2);
                break;
            case SE:
                p.set(surfaceWidth - smallRectWidth / 2 - px, surfaceHeight - px - smallRectHeight / 2);
                break;
            case SW:
                p.set(px + smallRectWidth / 2, surfaceHeight - px - smallRectHeight / 2);
                break;
        }
        return p;
    }

    private Rect getBigVideoRect(int parentWidth, int parentHeight) {
        return new Rect(0, 0, parentWidth, parentHeight);
    }

    @Override
    public void switchToLive() {
        handleStartLiving();
    }

    /**
     * Only logs, on the GL thread; the layout is left unchanged.
     */
    @Override
    public void switch2Voice() {
        surfaceView.queueEvent(new Runnable() {
            public void run() {
                Utils.debugFormat("---------> switch2Voice");
            }
        });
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

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Outside a living call there is nothing to drag or pan.
        if (CallState.getInstance().isNotLiving()) return false;

        // The gesture helper sees every event while living, including during screen share.
        livePreviewGestureHelper.onTouchEvent(event);

        // Dragging the small rect only applies without screen share.
        if (!CallState.getInstance().isScreenShare()) {
            // On release, a drag docks at the nearest corner; otherwise continuous rendering is
            // switched off.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                touchUpPosition = new Point((int) event.getX(), (int) event.getY());
                if (smallRectMoving) {
                    dockSmallRect((int) event.getX(), (int) event.getY());
                } else {
                    renderer.setAutoRenderer(false);
                }
                smallRectMoving = false;
            }
            // Each new touch clears smallRectMoved, so a click after a drag is swallowed only
            // until the next press.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                smallRectMoved = false;
                currentMovePosition = new Point((int) event.getX(), (int) event.getY());
                touchDownPosition = new Point((int) event.getX(), (int) event.getY());
            }

            // A drag starts once the finger passes TOUCH_SLOP from the press point and the press
            // landed inside the small rect. Rendering stays continuous while the rect follows the
            // finger.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                currentMovePosition.set((int) event.getX(), (int) event.getY());
                if (Utils.getDistance(currentMovePosition, touchDownPosition) > Constant.TOUCH_SLOP) {
                    Rect smallRect = getSmallRect();
                    if (smallRect != null && smallRect.contains(touchDownPosition.x, touchDownPosition.y)) {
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
        // Returning false lets the view's own touch handling, such as click detection, still run.
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    /**
     * touchDownPosition and touchUpPosition stay null until the first press and release; onClick
     * returns false until both exist.
     */
    private boolean smallRectMoved = false;
    private boolean smallRectMoving = false;
    private Point touchDownPosition = null;
    private Point touchUpPosition = null;
    private Point currentMovePosition = null;

    /**
     * Picks the quadrant of the release point. The exact vertical midline counts as west and the
     * horizontal midline as south: on 1080x1920, (540,960) gives SW.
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

        Point p = getSmallRectCenter(smallRectPosition);
        playDockAnimator(p);
    }

    void playDockAnimator(final Point target) {
        // ValueAnimator needs a Looper thread, so the animation is started from the UI thread.
        UiThreadExecutor.runTask(new Runnable() {
            @Override
            public void run() {
                playDockAnimator_(target);
            }
        });
    }

    void playDockAnimator_(final Point target) {
        //播放将小窗口移到距离最近位置的动画
        if (peerVideoObject.videoFrame == null || myVideoObject.videoFrame == null) return;
        // Starts from the small rect's current center and moves it toward the corner center.
        Rect smallRect = getSmallRect();
        final int startX = smallRect.left + smallRect.width() / 2;
        final int startY = smallRect.top + smallRect.height() / 2;

        final ValueAnimator animator = ValueAnimator.ofInt(0, 100);
        animator.setInterpolator(new DecelerateInterpolator());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = Integer.parseInt(animation.getAnimatedValue().toString());
                // Linear between the points on eased progress: start x 400, target 905, value 50
                // gives 400+505*50/100=652.
                int x = startX + (target.x - startX) * animatedValue / 100;
                int y = startY + (target.y - startY) * animatedValue / 100;
                moveSmallRectTo(x, y);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Continuous rendering turned on while dragging is switched off once the rect
                // settles.
                renderer.setAutoRenderer(false);
                super.onAnimationEnd(animation);
            }
        });
        animator.setDuration(200);
        animator.start();
    }

    /**
     * Computes the rect on the caller's thread and applies it on the GL thread. showMeInBig picks
     * which frame is the small one.
     */
    private void moveSmallRectTo(int x, int y) {
        final Rect rect = getSmallVideoRect(surfaceWidth, surfaceHeight, x, y);
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (showMeInBig) {
                    if (peerVideoObject.videoFrame != null) {
                        peerVideoObject.videoFrame.setBorderRect(rect);
                    }
                } else {
                    if (myVideoObject.videoFrame != null) {
                        myVideoObject.videoFrame.setBorderRect(rect);
                    }
                }
            }
        });
    }

    /**
     * Returns true when it consumed the click. A drag swallows it, and a swap happens only if both
     * press and release fell inside the small rect.
     */
    public boolean onClick(View v) {
        if (smallRectMoved) return true;
        Point distPoint = touchDownPosition;
        Point upPoint = touchUpPosition;
        if (distPoint == null || upPoint == null) return false;
        Rect smallRect = getSmallRect();
        if (smallRect != null && smallRect.contains(distPoint.x, distPoint.y) && smallRect.contains(upPoint.x, upPoint.y)) {
            setShowMeInBig(!showMeInBig);
            playPositionSwitchAnimation();
            return true;
        }
        return false;
    }

    /**
     * Called after showMeInBig has flipped. The frame becoming small is raised so it draws over
     * the one growing to full size, and final rects come from the new layout.
     */
    private void playPositionSwitchAnimation() {
        switchAnimatorPlaying = true;
        if (showMeInBig) {
            renderer.bringViewToTop(peerVideoObject.videoFrame.getView()[0]);
        } else {
            renderer.bringViewToTop(myVideoObject.videoFrame.getView()[0]);
        }
        // Start and final rects are captured before the animator runs; each tick interpolates
        // between them.
        final Rect myRectStart = myVideoObject.videoFrame.getBorderRect();
        final Rect myRectFinal = previewHelper.checkVideoSize(null, getMyPlainVideoRect(), myVideoObject.videoFrame.getBorderRect(), myVideoObject.isForceFullScreen);

        final Rect peerRectStart = peerVideoObject.videoFrame.getBorderRect();
        final Rect peerRectFinal = previewHelper.checkVideoSize(null, getPeerPlainVideoRect(), peerVideoObject.videoFrame.getBorderRect(), peerVideoObject.isForceFullScreen);

        final ValueAnimator animator = ValueAnimator.ofInt(0, 100);
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                Rect myRect = getNewRect(myRectStart, myRectFinal, value, 100);
                Rect peerRect = getNewRect(peerRectStart, peerRectFinal, value, 100);
                myVideoObject.videoFrame.setBorderRect(myRect);
                peerVideoObject.videoFrame.setBorderRect(peerRect);
                surfaceView.requestRender();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Frames resume rendering only after the swap finishes.
                switchAnimatorPlaying = false;
            }
        });

        UiThreadExecutor.runTask(new Runnable() {
            @Override
            public void run() {
                animator.start();
            }
        });
    }

    /**
     * Moves each edge linearly: left 0 to 810 at value 25 of 100 gives 810*25/100=202.
     */
    private Rect getNewRect(Rect rectStart, Rect rectFinal, int value, int maxValue) {
        Rect rect = new Rect();
        rect.left = rectStart.left + ((rectFinal.left - rectStart.left) * value / maxValue);
        rect.top = rectStart.top + ((rectFinal.top - rectStart.top) * value / maxValue);
        rect.right = rectStart.right + ((rectFinal.right - rectStart.right) * value / maxValue);
        rect.bottom = rectStart.bottom + ((rectFinal.bottom - rectStart.bottom) * value / maxValue);
        return rect;
    }

    @Override
    public void handleStartLiving() {
        // Peer goes big, and the forced rebuild adds the peer and screen frames that only exist
        // while living.
        setShowMeInBig(false);
        invalidate();
    }

    private void showLastFrame() {
        // Redraws on the GL thread from previewHelper's stored frames for both camera views.
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                previewHelper.showLastFrame(surfaceView, myVideoObject.videoFrame, peerVideoObject.videoFrame);
            }
        });
    }

    @Override
    public void showLastFrame(GLYUVVideoFrame videoFrame, String url) {
        showLastFrame();
    }


    /**
     * The connection flag is not used here; only the last frames are redrawn.
     */
    public void handleConnectionChanged(boolean poorConnected) {
        showLastFrame();
    }

    public void onBackKeyPress() {
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                resetScreenRect();
            }
        });
    }

    /**
     * @param isOn 真表示打开分享，假表示关闭分享，回到双方视频。
     */
    public void screenShareOnOff(boolean isOn) {
        myVideoObject.resetRect();
        peerVideoObject.resetRect();
        screenVideoObject.resetRect();
        screenVideoObject.videoFrame.setActive(isOn);
        screenBackground.setActive(isOn);
        surfaceView.requestRender();
    }

    public void resetScreenRect() {
        screenVideoObject.resetRect();
    }

    /**
     * A double tap returns the panned or zoomed screen frame to its container rect.
     */
    @Override
    public void onDoubleTap() {
        resetScreenRect();
    }

    @Override
    public boolean onSingleTap(MotionEvent event) {
        // Taps during screen share go to the gesture helper only, never to the swap.
        if (CallState.getInstance().isScreenShare()) {
            return false;
        }
        if (CallState.getInstance().isLiving()) {
            Rect smallRect = getSmallRect();
            if (smallRect.contains((int) event.getX(), (int) event.getY())) {
                setShowMeInBig(!showMeInBig);
                playPositionSwitchAnimation();
                return true;
            }
        }
        return false;
    }

    /**
     * 小的视频对象，分为系统所要求展示的【全屏】，和用户想去单击放大屏幕。
     */
    abstract class InnerVideoObject {
        /**
         * Assigned by showVideo and null before the first rebuild; the methods below do nothing
         * while it is null.
         */
        private YUVVideoDisplayItemImp videoFrame;
        /**
         * Copy of the last image whose size was applied; resetRect reuses it to relayout without a
         * new frame.
         */
        private VoipImage lastImage = new VoipImage();
        private boolean isForceFullScreen;


        /**
         * 可视化的小对象声明
         *
         * @param isForceFullScreen true,能超过边框，填充方框。否则，不会超过边框的大小。
         */
        public InnerVideoObject(boolean isForceFullScreen) {
            this.isForceFullScreen = isForceFullScreen;
        }

        /**
         * Does work only when the image differs from lastImage and the frame exists. It stops
         * early if the new border matches the current one, and for local video re-sends window
         * levels before the border changes.
         */
        public void checkVideoSize(VoipImage voipImage, boolean isMyVideo) {
            if (!previewHelper.voipImageEquals(voipImage, lastImage)) {
                if (videoFrame != null) {
                    previewHelper.copyVoipImage(voipImage, lastImage);
                    Rect borderRect = previewHelper.checkVideoSize(voipImage, getContainerRect(), videoFrame.getBorderRect(), isForceFullScreen);
                    if (borderRect.equals(videoFrame.getBorderRect())) return;
                    if (isMyVideo) {
                        resetLocalVideo();
                    }
                    videoFrame.setBorderRect(borderRect);
                }
            }
        }

        /**
         * Each subclass derives its box from the current layout state at call time.
         */
        abstract Rect getContainerRect();

        public void clearGLView(GLBaseRenderer renderer) {
            if (videoFrame != null) {
                renderer.removeViews(videoFrame.getView());
            }
        }

        /**
         * Skipped until the frame is built. The size check runs first so the image is drawn into
         * its updated border.
         */
        public void render(VoipImage data, boolean isMine) {
            if (videoFrame == null) return;
            checkVideoSize(data, isMine);
            videoFrame.setBlurRect(0, 0, 0, 0);
            previewHelper.render(surfaceView, videoFrame, data, isMine, false);
        }

        public boolean isForceFullScreen() {
            return isForceFullScreen;
        }

        public void setForceFullScreen(boolean forceFullScreen) {
            isForceFullScreen = forceFullScreen;
        }

        /**
         * Recomputes the border from the last image against the current container rect and
         * requests a redraw.
         */
        public void resetRect() {
            if (videoFrame != null) {
                Rect borderRect = previewHelper.checkVideoSize(lastImage, getContainerRect(), videoFrame.getBorderRect(), isForceFullScreen);
                videoFrame.setBorderRect(borderRect);
                surfaceView.requestRender();
            }
        }
    }
}
