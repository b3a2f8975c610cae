/*
 * Hosts a full-size GLSurfaceView for a live video call and hands it, with a GLBaseRenderer, to
 * the shared LivePreview, which also receives this layout's touch and click input. The
 * constructors fetch the helpers first; then onFinishInflate, called by the framework or by build,
 * inflates the layout and creates the surface. While attached, the view keeps requesting frames on
 * BackgroundExecutor and forwards camera and connection events to LivePreview. Detaching cancels
 * that loop by its tag and unregisters from events.
 */
package me.torrenor.mobilecg.views;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.activity.view.LivePreview;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.events.ConnectionEvent;
import me.torrenor.mobilecg.events.LiveMyCameraChangeEvent;
import me.torrenor.mobilecg.events.LivePeerCameraChangeEvent;
import me.torrenor.mobilecg.gameengine.opengl.GLBaseRenderer;
import me.torrenor.mobilecg.handler.CameraHandler;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.PreviewHelper;
import me.torrenor.mobilecg.handler.interfaces.ICamera;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.IPreviewHelper;
import me.torrenor.mobilecg.util.BackgroundExecutor;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LiveVideoView extends RelativeLayout {

    private GLSurfaceView glSurfaceView;

    /**
     * Guards onFinishInflate so the layout and surface are set up only once, even if both build
     * and the framework call it.
     */
    private boolean alreadyInflated_ = false;

    ICamera cameraHandler;

    IPreviewHelper previewHelper;

    LivePreview livePreview;

    IEventSender eventSender;

    /**
     * A view created in code skips XML inflation, so onFinishInflate is called here by hand to
     * build the surface.
     */
    public static LiveVideoView build(Context context) {
        LiveVideoView inst = new LiveVideoView(context);
        inst.onFinishInflate();
        return inst;
    }

    public LiveVideoView(Context context) {
        super(context);

        init();
    }

    public LiveVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public LiveVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.solrofen_view_float_video, this);
            onViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * Runs in every constructor, before onFinishInflate, so livePreview and the other helpers
     * exist when onViewChanged uses them.
     */
    private void init() {
        cameraHandler = CameraHandler.getInstance_(getContext().getApplicationContext());
        previewHelper = PreviewHelper.getInstance_(getContext().getApplicationContext(), this);
        livePreview = LivePreview.getInstance_(getContext().getApplicationContext());
        eventSender = EventSender.getInstance_();
    }

    public void onViewChanged(View hasViews) {
        glSurfaceView = new GLSurfaceView(getContext());
        LayoutParams rllp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(glSurfaceView, rllp);

        // All four listener callbacks are empty, so this view adds no work at surface creation,
        // resize, frame or teardown.
        renderer = new GLBaseRenderer(glSurfaceView, new GLBaseRenderer.StateListener() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig c) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
            }

            @Override
            public void onDrawFrame(GL10 gl) {
            }

            @Override
            public void onDestroyed() {
            }
        }, false);

        livePreview.showPreview(this, renderer, glSurfaceView);
        setOnTouchListener(livePreview);
        setOnClickListener(v -> livePreview.onClick(v));
    }

    GLBaseRenderer renderer;

    boolean attachedToWindow = false;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow = true;
        // Starts the redraw loop, so glSurfaceView must already exist and onFinishInflate has to
        // run before the view is attached.
        refreshSurfaceView();
        eventSender.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels queued refresh tasks by the same "view" + id tag that refreshSurfaceView uses;
        // clearing attachedToWindow keeps a running task from queueing another.
        BackgroundExecutor.cancelAll("view" + getId(), true);
        attachedToWindow = false;
        eventSender.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMyCameraChanged(LiveMyCameraChangeEvent myCameraChangeEvent) {
        livePreview.handleMyCameraChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceivePeerCameraChanged(LivePeerCameraChangeEvent peerCameraChangeEvent) {
        livePreview.handlePeerCameraStateChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveConnectionChanged(ConnectionEvent connectionEvent) {
        // Forwarded only during a video call with the peer camera open; the boolean payload is
        // unboxed, so it must not be null.
        CallState callState = CallState.getInstance();
        if (livePreview != null && callState.isVideoCall() && callState.isPeerCameraOpen())
            livePreview.handleConnectionChanged(connectionEvent.getData().booleanValue());
    }

    // 附加到窗口期间每 60ms 请求一次重绘
    private void refreshSurfaceView() {
        // Each pass requests one frame and, while attached, queues the next pass under the tag
        // cleared on detach, so the single call on attach keeps the surface redrawing.
        glSurfaceView.requestRender();
        if (attachedToWindow) {
            BackgroundExecutor.execute(() -> refreshSurfaceView(), "view" + getId(), 60L, "", BackgroundExecutor.ThreadType.CALCULATION);
        }
    }
}
