/*
 * Hosts a GL surface for a floating live-video preview and hands it to an IFloatLivePreview
 * helper. Each constructor creates the helper and registers this view with the event sender.
 * Inflation, from XML or through build, loads the layout once, wraps the found GLSurfaceView in a
 * renderer with empty callbacks, and asks the helper to show the preview. Peer-camera and
 * connection events from the bus go to the helper's peer-camera handler. Detaching unregisters
 * from events, but ending the preview needs a separate destroy call.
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
import me.torrenor.mobilecg.activity.view.FloatLivePreview;
import me.torrenor.mobilecg.activity.view.interfaces.IFloatLivePreview;
import me.torrenor.mobilecg.events.ConnectionEvent;
import me.torrenor.mobilecg.events.LivePeerCameraChangeEvent;
import me.torrenor.mobilecg.gameengine.opengl.GLBaseRenderer;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.util.Utils;

import org.greenrobot.eventbus.Subscribe;

public class FloatVideoView extends RelativeLayout {

    GLSurfaceView glSurfaceView;
    GLBaseRenderer renderer;


    public FloatVideoView(Context context) {
        super(context);
        init_();
    }

    public FloatVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public FloatVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    /**
     * Without XML inflation onFinishInflate would never run, so it is called by hand to load the
     * layout.
     */
    public static FloatVideoView build(Context context) {
        FloatVideoView instance = new FloatVideoView(context);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Guards against inflating the layout twice if onFinishInflate is called more than once.
     */
    private boolean alreadyInflated_ = false;

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.solrofen_view_float_video, this);
            onViewChanged(this);
        }
        super.onFinishInflate();
    }

    IFloatLivePreview floatLivePreview;

    /**
     * Depends on init_ having set floatLivePreview, which every constructor does before any
     * inflation.
     */
    public void onViewChanged(View hasViews) {
        glSurfaceView = (GLSurfaceView) hasViews.findViewById(R.id.surfaceview_live);
        renderer = new GLBaseRenderer(glSurfaceView, new GLBaseRenderer.StateListener() {

            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {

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
        floatLivePreview.showPreview(this, renderer, glSurfaceView);
    }

    public void handlePeerCameraChanged() {
        floatLivePreview.handlePeerCameraStateChanged();
    }

    public void handleMyCameraChanged() {
        floatLivePreview.handleMyCameraChanged();
    }

    /**
     * Runs inside each constructor, so the helper and event registration exist before
     * onViewChanged uses them.
     */
    private void init_() {
        floatLivePreview = new FloatLivePreview();
        eventSender = EventSender.getInstance_();
        eventSender.register(this);
    }

    IEventSender eventSender;

    /**
     * Not called by onDetachedFromWindow; the owner must call it to end the preview.
     */
    public void destroy() {
        floatLivePreview.end();
    }

    @Override
    protected void onDetachedFromWindow() {
        Utils.debug("CallService floatVideo exit");
        super.onDetachedFromWindow();
        eventSender.unregister(this);
    }

    @Subscribe
    public void onReceivePeerCameraChanged(LivePeerCameraChangeEvent event) {
        floatLivePreview.handlePeerCameraStateChanged();
    }

    @Subscribe
    public void onReceiveConnectionBad(ConnectionEvent connectionEvent) {
        floatLivePreview.handlePeerCameraStateChanged();
    }
}
