/*
 * Shows the in-call view with fullscreen, hang-up, camera on/off and camera-switch buttons.
 * Constructors run the base init and create liveActivity as an ILiveActivity proxy over the
 * context. onFinishInflate inflates the layout once and binds the buttons. The camera label and
 * the switch button's enabled state both come from handleCameraStatusChanged. It runs after a
 * local toggle, using CallState read after the request, and on each CameraStatusEvent. show()
 * syncs these controls from CallState and then subscribes to eventSender; hide() unsubscribes, so
 * events only update the view while it is shown.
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


    TextView cameraBtn;

    /**
     * Enabled only while the local camera is open.
     */
    TextView cameraSwitchBtn;

    /**
     * Prevents a second layout inflation when both a build factory and the framework call
     * onFinishInflate.
     */
    private boolean alreadyInflated_ = false;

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

    // Creates the view in code and inflates its layout
    public static ChatLivingView build(Context context) {
        ChatLivingView instance = new ChatLivingView(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.solrofen_view_chat_living, this);
            onViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        init();
        liveActivity = (ILiveActivity) ReflectInterfaceProxy.newInstance(ILiveActivity.class, getContext());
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

    /**
     * Both camera fields are later used without null checks in show and handleCameraStatusChanged,
     * so the layout must provide both ids.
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


    void cameraBtnClick() {

        // Uses the same key string as ChatCallingView's camera handler, so the two share one
        // debounce entry if they run close together.
        if(Utils.isFastDoubleClick("cameraBtnClick")) {
            return;
        }

        if (CallState.getInstance().isMyCameraOpen()) {
            CallService.getInstance().closeCamera();
        } else {
            CallService.getInstance().openCamera();
        }

        // Reads the state again after the request rather than flipping the old value; a later
        // CameraStatusEvent goes through the same method.
        this.handleCameraStatusChanged(CallState.getInstance().isMyCameraOpen());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveCameraStatus(CameraStatusEvent event) {
        this.handleCameraStatusChanged(event.getData());
    }

    /**
     * Example: myCameraOpen true gives the camera_off label and an enabled switch button; false
     * gives camera_on and a disabled switch.
     */
    private void handleCameraStatusChanged(boolean myCameraOpen) {
        cameraBtn.setText(
                getResources().getString(
                        myCameraOpen ? R.string.solrofen_font_img_camera_off : R.string.solrofen_font_img_camera_on
                ));

        cameraSwitchBtn.setEnabled(myCameraOpen);
    }

    void cameraSwitchClick() {
        // Rotation is requested only while cameraHandler reports it is active; otherwise the click
        // is ignored.
        if (cameraHandler.isActive()) {
            callService.rotateCamera(false);
        }
    }

    void fullScreenClick() {
        // Returns to the full live screen through the proxied activity interface.
        liveActivity.back2live();
    }

    void hangupClick() {
        // Unlike ChatCallingView, hang-up here has no double-click guard and goes through
        // callService.onReceiveHungup instead of a local broadcast.
        callService.onReceiveHungup();
        CallState.getInstance().setStatus(CallState.Status.Idle);
    }

    @Override
    public void show() {
        super.show();

        // The label is refreshed only for video calls, but the switch button's enabled state is
        // always set from CallState.
        if (CallState.getInstance().isVideoCall()) {
            cameraBtn.setText(
                    getResources().getString(
                            CallState.getInstance().isMyCameraOpen() ? R.string.solrofen_font_img_camera_off : R.string.solrofen_font_img_camera_on
                    ));
        }

        cameraSwitchBtn.setEnabled(CallState.getInstance().isMyCameraOpen());

        // Subscribes after syncing the controls, so a CameraStatusEvent is applied on top of the
        // current state.
        eventSender.register(this);
    }

    @Override
    public void hide() {
        super.hide();

        // Stops camera status events from updating the view while it is hidden; show() subscribes
        // again.
        eventSender.unregister(this);


    }



}
