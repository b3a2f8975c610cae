/*
 * Holds the handles that call panels share: the app, the call service, the event sender and the
 * camera handler, which init() fetches from their getInstance accessors. It also supplies default
 * IView behaviour: show and hide toggle visibility, exit just hides, and the remaining callbacks
 * do nothing until a subclass overrides them.
 */
package me.torrenor.mobilecg.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.activity.view.interfaces.ILiveActivity;
import me.torrenor.mobilecg.activity.view.interfaces.IView;
import me.torrenor.mobilecg.call.ICallService;
import me.torrenor.mobilecg.handler.CallServiceHandler;
import me.torrenor.mobilecg.handler.CameraHandler;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.interfaces.ICamera;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;

/**
 * Base of the call panels (calling, incoming, living). Subclasses call init() from their
 * constructors and set liveActivity; show and hide switch the panel's visibility.
 */
public abstract class BaseChatLiveView extends RelativeLayout implements IView {

    /**
     * These fields are null until init() runs; liveActivity is never assigned here, so it stays
     * null until the subclass sets it.
     */
    protected MainApp app;
    protected ICallService callService;
    protected IEventSender eventSender;
    protected ICamera cameraHandler;
    protected ILiveActivity liveActivity;

    public BaseChatLiveView(Context context) {
        super(context);
    }

    public BaseChatLiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseChatLiveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * No constructor here calls this method. It needs getContext(), so it can only run after
     * super(context) has returned.
     */
    void init() {
        app = MainApp.getInstance();
        callService = CallServiceHandler.getInstance_();
        eventSender = EventSender.getInstance_();
        cameraHandler = CameraHandler.getInstance_(getContext());
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    public void hide() {
        // GONE rather than INVISIBLE, so a hidden panel also gives up its space in the layout.
        setVisibility(GONE);
    }

    @Override
    public void showCameraStatus(boolean cameraOn) {
    }

    @Override
    public void onStateChanged() {
    }

    @Override
    public void onPeerProximityChanged() {
    }

    @Override
    public void exit() {
        // The panel stays attached, so show() can bring it back after exit.
        hide();
    }

    @Override
    public void waitClose() {
    }
}
