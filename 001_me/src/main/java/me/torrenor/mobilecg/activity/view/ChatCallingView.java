/*
 * Shows an outgoing or ringing call screen with a camera toggle and a hang-up button. Constructors
 * run the base init and build liveActivity as a proxy of ILiveActivity over the context.
 * onFinishInflate, called by the framework or by a build factory, inflates the layout once and
 * binds the buttons. The camera button decides from CallState whether to close or open the camera
 * through callService and updates its label first. Hang-up sends a local broadcast, sets CallState
 * to Idle and posts a user-hangup event. Both click handlers ignore rapid repeats through
 * Utils.isFastDoubleClick, each under its own key.
 */
package me.torrenor.mobilecg.activity.view;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.activity.view.interfaces.ILiveActivity;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.util.ReflectInterfaceProxy;
import me.torrenor.mobilecg.util.Utils;

public class ChatCallingView extends BaseChatLiveView {



    TextView cameraBtn;

    TextView titleTv;

    /**
     * Makes inflation happen only once per instance, even if onFinishInflate runs twice.
     */
    private boolean alreadyInflated_ = false;

    public ChatCallingView(Context context) {
        super(context);
        init_();
    }

    public ChatCallingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public ChatCallingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    // Creates the view in code and inflates its layout
    public static ChatCallingView build(Context context) {
        ChatCallingView instance = new ChatCallingView(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // Inflating into this view and then binding ids must happen in this order, or findViewById
        // returns null.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.solrofen_view_chat_calling, this);
            onViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        init();
        // The proxy is created per instance from the view's context.
        liveActivity = (ILiveActivity) ReflectInterfaceProxy.newInstance(ILiveActivity.class, getContext());
    }

    public static ChatCallingView build(Context context, AttributeSet attrs) {
        ChatCallingView instance = new ChatCallingView(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static ChatCallingView build(Context context, AttributeSet attrs, int defStyleAttr) {
        ChatCallingView instance = new ChatCallingView(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Listeners are attached only for ids found in the layout; cameraBtn stays null if its id is
     * missing.
     */
    public void onViewChanged(View hasViews) {
        cameraBtn = (TextView) hasViews.findViewById(R.id.chat_calling_camera_btn);
        titleTv = (TextView) hasViews.findViewById(R.id.chat_calling_title);
        if (cameraBtn != null) {
            cameraBtn.setOnClickListener(view -> cameraBtnClick());
        }
        View hangupBtn = hasViews.findViewById(R.id.chat_calling_hangup_btn);
        if (hangupBtn != null) {
            hangupBtn.setOnClickListener(view -> hangupClick());
        }
    }


    void cameraBtnClick() {

        // The key keeps this guard separate from the hang-up guard, so a quick camera click does
        // not block a hang-up.
        if(Utils.isFastDoubleClick("cameraBtnClick")) {
            return;
        }

        // The choice comes from CallState, not from the button text. For example, when the camera
        // is open the label becomes camera_on and closeCamera is requested.
        if (CallState.getInstance().isMyCameraOpen()) {
            cameraBtn.setText(R.string.solrofen_font_img_camera_on);

            callService.closeCamera();
        } else {
            cameraBtn.setText(R.string.solrofen_font_img_camera_off);

            callService.openCamera();
        }
    }

    void hangupClick() {

        if(Utils.isFastDoubleClick("hangupClick")) {
            return;
        }

        // LocalBroadcastManager delivers this action only to receivers registered inside the app
        // process.
        Intent intent = new Intent("live.user.hangup");
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);

        // State is set to Idle before the hang-up event is sent, so subscribers that read
        // CallState see the call as ended.
        CallState.getInstance().setStatus(CallState.Status.Idle);

        eventSender.sendUserHangupEvent();
    }
}
