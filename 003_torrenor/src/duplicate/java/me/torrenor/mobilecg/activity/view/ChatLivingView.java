/*
 * Builds the in-call panel shown while a live chat is running, with fullscreen, hang-up, camera
 * on/off and camera-switch buttons. Inflation follows the same pattern as the calling panel:
 * constructors run init_, and build factories call onFinishInflate so the layout is inflated once
 * and the buttons are bound. The camera button label and the switch button's enabled state both
 * come from CallState, and handleCameraStatusChanged updates them after a local click and after
 * each CameraStatusEvent. show and hide register and unregister this view with eventSender, so
 * they should be called in pairs.
 */
package me.torrenor.mobilecg.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.activity.view.interfaces.ILiveActivity;
import me.torrenor.mobilecg.call.CallService;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.events.CameraStatusEvent;
import me.torrenor.mobilecg.util.ReflectInterfaceProxy;
import me.torrenor.mobilecg.util.Utils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatLivingView extends BaseChatLiveView {

    TextView cameraSwitchBtn;

    TextView cameraBtn;

    private boolean alreadyInflated_ = false;

    /**
     * Each constructor calls init_, so the inherited init and the liveActivity proxy are ready
     * before onFinishInflate binds the buttons.
     */
    public ChatLivingView(Context context) {
        super(context);
        init_();
    }

    public ChatLivingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public ChatLivingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    /**
     * Views created in code are not inflated by the framework, so the factory calls
     * onFinishInflate itself; otherwise every button field stays null.
     */
    public static ChatLivingView build(Context context) {
        ChatLivingView instance = new ChatLivingView(context);
        instance.onFinishInflate();
        return instance;
    }

    public static ChatLivingView build(Context context, AttributeSet attrs) {
        ChatLivingView instance = new ChatLivingView(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static ChatLivingView build(Context context, AttributeSet attrs, int defStyleAttr) {
        ChatLivingView instance = new ChatLivingView(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // inflate the layout only once, even when called again by the framework
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.solrofen_view_chat_living, this);
            onViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        init();
        liveActivity = (ILiveActivity) ReflectInterfaceProxy
                .newInstance(ILiveActivity.class, getContext());
    }

    /**
     * Unlike the other buttons, cameraSwitchBtn and cameraBtn are kept as fields, because
     * handleCameraStatusChanged and show later change their label and enabled state.
     */
    public void onViewChanged(View hasViews) {
        cameraSwitchBtn = (TextView) hasViews.findViewById(R.id.chat_living_camera_switch_btn);
        cameraBtn = (TextView) hasViews.findViewById(R.id.chat_living_camera_btn);
        View fullscreenBtn = hasViews.findViewById(R.id.chat_living_fullscreen_btn);
        if (fullscreenBtn != null) {
            fullscreenBtn.setOnClickListener(view -> fullScreenClick());
        }
        View hangupBtn = hasViews.findViewById(R.id.chat_living_hangup_btn);
        if (hangupBtn != null) {
            hangupBtn.setOnClickListener(view -> hangupClick());
        }
        if (cameraBtn != null) {
            cameraBtn.setOnClickListener(view -> cameraBtnClick());
        }
        if (cameraSwitchBtn != null) {
            cameraSwitchBtn.setOnClickListener(view -> cameraSwitchClick());
        }
    }

    /**
     * A quick repeat tap is ignored via Utils.isFastDoubleClick under this key.
     */
    void cameraBtnClick() {
        if (Utils.isFastDoubleClick("cameraBtnClick")) {
            return;
        }
        if (CallState.getInstance().isMyCameraOpen()) {
            CallService.getInstance().closeCamera();
        } else {
            CallService.getInstance().openCamera();
        }
        // Re-reads CallState after the service call instead of assuming the toggle worked, so the
        // label matches whatever state the service left.
        handleCameraStatusChanged(CallState.getInstance().isMyCameraOpen());
    }

    /**
     * Runs on the main thread because it changes views; the event data must be a Boolean, or the
     * cast throws.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveCameraStatus(CameraStatusEvent event) {
        handleCameraStatusChanged((boolean) event.getData());
    }

    /**
     * Example: with the camera open (true), the button shows the "camera off" icon as the next
     * action, and the switch button is enabled; with it closed, the button shows "camera on" and
     * switching is disabled.
     */
    private void handleCameraStatusChanged(boolean isMyCameraOpen) {
        cameraBtn.setText(getResources().getString(
                isMyCameraOpen ? R.string.solrofen_font_img_camera_off
                        : R.string.solrofen_font_img_camera_on));
        cameraSwitchBtn.setEnabled(isMyCameraOpen);
    }

    void cameraSwitchClick() {
        // The rotate request is sent only while cameraHandler reports itself active; otherwise the
        // tap does nothing.
        if(cameraHandler.isActive()){
            callService.rotateCamera(false);
        }
    }

    void fullScreenClick() {
        liveActivity.back2live();
    }

    /**
     * Unlike the calling panel, this hang-up has no double-click guard and sends no broadcast; it
     * asks callService to handle the hang-up and then marks the state Idle.
     */
    void hangupClick() {
        callService.onReceiveHungup();
        CallState.getInstance().setStatus(CallState.Status.Idle);
    }

    @Override
    public void show() {
        super.show();
        // The camera label is refreshed only for video calls, while the switch button's enabled
        // state is refreshed for every call.
        if (CallState.getInstance().isVideoCall()) {
            cameraBtn.setText(getResources().getString(
                    CallState.getInstance().isMyCameraOpen() ? R.string.solrofen_font_img_camera_off
                            : R.string.solrofen_font_img_camera_on));
        }
        cameraSwitchBtn.setEnabled(CallState.getInstance().isMyCameraOpen());
        // From here until hide, the view is registered with eventSender so camera status events
        // can reach onReceiveCameraStatus.
        eventSender.register(this);
    }

    @Override
    public void hide() {
        super.hide();
        eventSender.unregister(this);
    }
}
