/*
 * Wraps a camera preview manager inside the base preview container and passes control calls
 * through to it. The manager comes from CameraPreview.getInstance_, with this view set as its
 * preview listener. Each forwarding method does nothing while getOpenGLViewManager returns null.
 * Showing the surface view calls registerLifeCycle and subscribes to eventSender, so a
 * CameraStatusEvent turns the camera on or off on the main thread; hiding or onDestroy removes the
 * subscription. Constructors fetch the app and config singletons through init, and the build
 * factories call onFinishInflate themselves because no XML inflation triggers it.
 */
package me.torrenor.mobilecg.activity.view;

import android.content.Context;
import android.util.AttributeSet;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.activity.view.interfaces.ICameraPreview;
import me.torrenor.mobilecg.activity.view.interfaces.ICameraPreviewData;
import me.torrenor.mobilecg.events.CameraStatusEvent;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.voip.VoipImage;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CameraPreviewContainerView extends BasePreviewContainerView<ICameraPreview> implements ICameraPreviewData {

    IConfig config;
    MainApp app;
    private boolean isWeakBrightness = false;
    /**
     * Set on the first onFinishInflate; this class has no layout of its own, so the flag only
     * records that the step has run.
     */
    private boolean alreadyInflated_ = false;

    public CameraPreviewContainerView(Context context) {
        super(context);
        // Every constructor runs init_ so app and config are set before onFinishInflate or any
        // build factory touches the view.
        init_();
    }

    public CameraPreviewContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public CameraPreviewContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    // Creates the view in code and runs the inflate step that XML inflation would trigger
    public static CameraPreviewContainerView build(Context context) {
        CameraPreviewContainerView instance = new CameraPreviewContainerView(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // Guards a one-time step so a second onFinishInflate, from build and then the framework,
        // does not repeat it; super is still called each time.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
        }
        super.onFinishInflate();
    }

    /**
     * Single entry point shared by all three constructors.
     */
    private void init_() {
        init();
    }

    /**
     * Same as build(Context) but passes XML attributes through to the base constructor.
     */
    public static CameraPreviewContainerView build(Context context, AttributeSet attrs) {
        CameraPreviewContainerView instance = new CameraPreviewContainerView(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static CameraPreviewContainerView build(Context context, AttributeSet attrs, int defStyleAttr) {
        CameraPreviewContainerView instance = new CameraPreviewContainerView(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    void init() {
        app = MainApp.getInstance();
        config = ConfigHandler.getInstance_(app);
    }


    @Override
    protected ICameraPreview createOpenGlViewManager() {
        // Registering this view as the listener routes frames to onPreviewFrame.
        ICameraPreview cameraPreview = CameraPreview.getInstance_(getContext());
        cameraPreview.setPreviewListener(this);
        return cameraPreview;
    }


    @Override
    public void showSurfaceView() {
        super.showSurfaceView();
        registerLifeCycle();
        eventSender.register(this);
    }

    @Override
    public void hideSurfaceView() {
        super.hideSurfaceView();
        unregisterLifeCycle();
        eventSender.unregister(this);
    }


    /**
     * Like the other forwarders below, this returns quietly when the manager has not been created
     * yet.
     */
    public void setVideoAlpha(float alpha) {
        ICameraPreview cameraPreview = this.getOpenGLViewManager();
        if (cameraPreview != null) {
            cameraPreview.setVideoAlpha(alpha);
        }
    }

    public void stopPreview() {
        ICameraPreview cameraPreview = this.getOpenGLViewManager();
        if (cameraPreview != null) {
            cameraPreview.stopPreview();
        }
    }

    public void startPreview() {
        ICameraPreview cameraPreview = this.getOpenGLViewManager();

        if (cameraPreview != null) {
            cameraPreview.startPreview();
        }
    }


    public void turnOff() {
        ICameraPreview cameraPreview = this.getOpenGLViewManager();
        if (cameraPreview != null) {
            cameraPreview.turnOff();
        }
    }

    public void turnOn() {
        ICameraPreview cameraPreview = this.getOpenGLViewManager();
        if (cameraPreview != null) {
            cameraPreview.turnOn();
        }
    }

    /**
     * Maps the VoIP data callback request onto the manager's addView; removeCameraVoipDataCallback
     * mirrors it with removeView.
     */
    public void addCameraVoipDataCallback() {
        ICameraPreview cameraPreview = this.getOpenGLViewManager();
        if (cameraPreview != null) {
            cameraPreview.addView();
        }
    }

    public void removeCameraVoipDataCallback() {
        ICameraPreview cameraPreview = this.getOpenGLViewManager();
        if (cameraPreview != null) {
            cameraPreview.removeView();
        }
    }

    public void destroy() {
        ICameraPreview cameraPreview = this.getOpenGLViewManager();
        if (cameraPreview != null) {
            cameraPreview.destroy();
        }
    }


    /**
     * Frames arrive through setPreviewListener(this); this container does not use them.
     */
    @Override
    public void onPreviewFrame(VoipImage out) {
    }


    /**
     * Delivered on the main thread, so turnOn and turnOff touch the view safely; event data true
     * means on, false means off.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveCameraStatus(CameraStatusEvent event) {
        if (event.getData()) {
            this.turnOn();
        } else {
            this.turnOff();
        }
    }

    @Override
    public void onDestroy() {
        // Unsubscribes here as well so the subscription does not outlive the view when
        // hideSurfaceView was never called.
        eventSender.unregister(this);
        super.onDestroy();
    }


}
