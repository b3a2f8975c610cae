/*
 * Builds the calling-screen panel for a live chat: a camera toggle and a hang-up button, inflated
 * from a layout and wired to the call service and shared CallState. A view made in code must go
 * through a build factory, because onFinishInflate inflates the layout and binds the buttons, and
 * only layout inflation calls it automatically. Click handlers read and write the CallState
 * singleton, so this view stays in step with other views that use the same state.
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

    TextView titleTv;

    TextView cameraBtn;

    private boolean alreadyInflated_ = false;

    /**
     * Every constructor ends in init_, so the inherited setup and the liveActivity proxy exist
     * before any inflation or click.
     */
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

    /**
     * Calls onFinishInflate by hand, because a view created with new is never inflated by the
     * framework; without it the buttons stay null and have no listeners.
     */
    public static ChatCallingView build(Context context) {
        ChatCallingView instance = new ChatCallingView(context);
        instance.onFinishInflate();
        return instance;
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

    @Override
    public void onFinishInflate() {
        // inflate the layout only once, even when called again by the framework
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.solrofen_view_chat_calling, this);
            onViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        init();
        // liveActivity is a proxy for ILiveActivity built over the view's context by
        // ReflectInterfaceProxy, rather than a direct cast of the context.
        liveActivity = (ILiveActivity) ReflectInterfaceProxy
                .newInstance(ILiveActivity.class, getContext());
    }

    /**
     * Each lookup may return null if the layout lacks that id, so listeners are attached only to
     * buttons that were found.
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
        // Returns early when Utils.isFastDoubleClick reports true for this key, so a quick second
        // tap does not toggle the camera twice.
        if (Utils.isFastDoubleClick("cameraBtnClick")) {
            return;
        }
        if (CallState.getInstance().isMyCameraOpen()) {
            // camera is open, now close it
            cameraBtn.setText(R.string.solrofen_font_img_camera_on);
            callService.closeCamera();
        } else {
            cameraBtn.setText(R.string.solrofen_font_img_camera_off);
            callService.openCamera();
        }
    }

    void hangupClick() {
        if (Utils.isFastDoubleClick("hangupClick")) {
            return;
        }
        // Tells local listeners about the hang-up first, then marks the shared call state Idle,
        // then reports the user hang-up through eventSender.
        Intent intent = new Intent("live.user.hangup");
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        CallState.getInstance().setStatus(CallState.Status.Idle);
        eventSender.sendUserHangupEvent();
    }
}
