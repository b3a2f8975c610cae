/*
 * Shows the incoming-call screen, with the caller's avatar and name, a looping pulse animation on
 * two circle views, and hang-up, video-accept and voice-accept buttons. The view inflates its
 * layout once, through onFinishInflate, and then binds child views and click handlers in
 * onViewChanged. show() loads the contact from CallState and starts the animation. hide() or
 * detaching from the window stops the animation and resets the answered flag. The three buttons
 * share one guard, so only the first response acts: a reject goes through eventSender, and either
 * accept sends a local broadcast.
 */
package me.torrenor.mobilecg.activity.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.imagepipeline.common.ResizeOptions;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.activity.view.interfaces.ILiveActivity;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.util.FaceUtils;
import me.torrenor.mobilecg.util.ReflectInterfaceProxy;
import me.torrenor.mobilecg.util.UiThreadExecutor;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IFaceUtils;
import me.torrenor.mobilecg.views.CGImageView;

public class ChatResponseView extends BaseChatLiveView {

    /**
     * Set by the first button response and cleared in hide() and onDetachedFromWindow(); while
     * true, every button click is ignored.
     */
    protected boolean hasResponsed = false;

    View buttonRegion;
    CGImageView imgAvatar;
    View body;
    TextView txtCallingName;
    View imgCircle1;
    View imgCircle2;
    private DuduContact contact;

    /**
     * The running pulse animation; cancelAnimation() sets it to null, and the end listener
     * restarts this same field.
     */
    private AnimatorSet set;
    /**
     * Loop flag read by the set's end listener: true makes the set restart when it finishes, false
     * lets it stop.
     */
    private boolean isAnimating;

    /**
     * Avatar size in pixels, read from a dimension in afterViews(); it is used for both the width
     * and height of the image decode size.
     */
    private int avatarW;

    IFaceUtils faceUtils;

    public ChatResponseView(Context context) {
        super(context);
        init_();
    }

    public ChatResponseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public ChatResponseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * Guards against inflating twice, because build() calls onFinishInflate() directly and the
     * framework may call it again when the view comes from XML.
     */
    private boolean alreadyInflated_ = false;

    /**
     * Factory for code-created views: a plain constructor inflates nothing, so build() calls
     * onFinishInflate() to inflate the layout and bind the children.
     */
    public static ChatResponseView build(Context context) {
        ChatResponseView instance = new ChatResponseView(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.solrofen_view_chat_response, this);
            onViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // init() runs before any layout is inflated, so faceUtils is ready before afterViews() or
        // any show() can use it.
        init();
        this.liveActivity = (ILiveActivity) ReflectInterfaceProxy.newInstance(ILiveActivity.class, getContext());
    }

    public static ChatResponseView build(Context context, AttributeSet attrs) {
        ChatResponseView instance = new ChatResponseView(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static ChatResponseView build(Context context, AttributeSet attrs, int defStyle) {
        ChatResponseView instance = new ChatResponseView(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    public void onViewChanged(View view) {
        buttonRegion = view.findViewById(R.id.chat_response_button_area);
        imgAvatar = (CGImageView) view.findViewById(R.id.img_avatar);
        body = view.findViewById(R.id.chat_response_body);
        txtCallingName = (TextView) view.findViewById(R.id.chat_response_name);
        imgCircle1 = view.findViewById(R.id.img_circle_1);
        imgCircle2 = view.findViewById(R.id.img_circle_2);

        View btn = view.findViewById(R.id.btn_hangup);
        // Each button is looked up and null-checked on its own, so a layout without one of the
        // buttons still binds the others.
        if (btn != null) {
            btn.setOnClickListener((v) -> hangupClick());
        }
        btn = view.findViewById(R.id.btn_accept);
        if (btn != null) {
            btn.setOnClickListener((v) -> videoAcceptClick());
        }
        btn = view.findViewById(R.id.btn_voice);
        if (btn != null) {
            btn.setOnClickListener((v) -> voiceAcceptClick());
        }
        afterViews();
    }

    @Override
    void init() {
        super.init();
        faceUtils = FaceUtils.getInstance_(getContext());
    }

    void afterViews() {
        // A clickable root view consumes touch events, so taps on empty parts of this screen do
        // not reach views underneath it.
        this.setClickable(true);
        avatarW = app.getPxFromDp(R.dimen.solrofen_call_dialog_img_avatar_w);

    }

    private void playCircleAnimation() {
        // On API level 16 and below, no pulse animation is played.
        if (Build.VERSION.SDK_INT <= 16) {
            return;
        }

        // Cancels any earlier loop first, so calling this again, for example on a second show(),
        // never leaves two sets driving the same circles.
        cancelAnimation();

        set = new AnimatorSet();

        // Scales are written as percentages and divided by 100f: the 130 here becomes a scale of
        // 1.3, and the int 1 is passed as a float scale of 1.0.
        int circleScaleFrom1 = 1;
        int circleScaleTo1 = 130; // 第一个圆圈缩放的最大值

        long circleDuration1 = 1000;
        Interpolator circleInterpolator1 = new DecelerateInterpolator();

        // In one 1600 ms cycle, imgCircle2 swells from 1.0 to 1.3 over 0–1000 ms with
        // deceleration, then shrinks back to 1.0 over 1000–1600 ms.
        ObjectAnimator circleScaleX1 = ObjectAnimator.ofFloat(imgCircle2, "scaleX", circleScaleFrom1,
                (circleScaleTo1 / 100f));
        circleScaleX1.setDuration(circleDuration1);
        circleScaleX1.setInterpolator(circleInterpolator1);
        ObjectAnimator circleScaleY1 = ObjectAnimator.ofFloat(imgCircle2, "scaleY", circleScaleFrom1,
                (circleScaleTo1 / 100f));
        circleScaleY1.setDuration(circleDuration1);
        circleScaleY1.setInterpolator(circleInterpolator1);

        int circleScaleFrom2 = 130;
        int circleScaleTo2 = 100;// 还原正常大小

        long circleDuration2 = 600;
        long circleStartDelay2 = 1000;
        Interpolator circleInterpolator2 = new AccelerateInterpolator();

        ObjectAnimator circleScaleX2 = ObjectAnimator.ofFloat(imgCircle2, "scaleX", (circleScaleFrom2 / 100f),
                (circleScaleTo2 / 100f));
        circleScaleX2.setStartDelay(circleStartDelay2);
        circleScaleX2.setDuration(circleDuration2);
        circleScaleX2.setInterpolator(circleInterpolator2);

        ObjectAnimator circleScaleY2 = ObjectAnimator.ofFloat(imgCircle2, "scaleY", (circleScaleFrom2 / 100f),
                (circleScaleTo2 / 100f));
        circleScaleY2.setStartDelay(circleStartDelay2);
        circleScaleY2.setDuration(circleDuration2);
        circleScaleY2.setInterpolator(circleInterpolator2);

        int circleScaleFrom3 = 104;// 从正常大小 + 差值（4）一直增大
        int circleScaleTo3 = 130;

        int circleSAlphaFrom3 = 0;
        int circleSAlphaTo3 = 100;

        long circleStartDelay3 = 800;
        long circleDuration3 = 200;
        Interpolator circleInterpolator3 = new AccelerateInterpolator();

        // imgCircle1 fades in from alpha 0 to 1 while growing from 1.04 to 1.3 over 800–1000 ms,
        // so at 1000 ms it matches imgCircle2's largest size.
        ObjectAnimator circleScaleX3 = ObjectAnimator.ofFloat(imgCircle1, "scaleX", (circleScaleFrom3 / 100f),
                (circleScaleTo3 / 100f));
        circleScaleX3.setStartDelay(circleStartDelay3);
        circleScaleX3.setDuration(circleDuration3);
        circleScaleX3.setInterpolator(circleInterpolator3);

        ObjectAnimator circleScaleY3 = ObjectAnimator.ofFloat(imgCircle1, "scaleY", (circleScaleFrom3 / 100f),
                (circleScaleTo3 / 100f));
        circleScaleY3.setStartDelay(circleStartDelay3);
        circleScaleY3.setDuration(circleDuration3);
        circleScaleY3.setInterpolator(circleInterpolator3);

        ObjectAnimator circleAlpha3 = ObjectAnimator.ofFloat(imgCircle1, "alpha", (circleSAlphaFrom3 / 100f),
                (circleSAlphaTo3 / 100f));
        circleAlpha3.setStartDelay(circleStartDelay3);
        circleAlpha3.setDuration(circleDuration3);
        circleAlpha3.setInterpolator(circleInterpolator3);

        int circleScaleFrom4 = 130;
        int circleScaleTo4 = 150;

        int circleSAlphaFrom4 = 100;
        int circleSAlphaTo4 = 0;

        long circleDuration4 = 600;
        long circleStartDelay4 = 1000;
        Interpolator circleInterpolator4 = new DecelerateInterpolator();

        // After 1000 ms, imgCircle1 keeps growing from 1.3 to 1.5 while fading to alpha 0, giving
        // an outward ripple as imgCircle2 contracts.
        ObjectAnimator circleScaleX4 = ObjectAnimator.ofFloat(imgCircle1, "scaleX", (circleScaleFrom4 / 100f),
                (circleScaleTo4 / 100f));
        circleScaleX4.setStartDelay(circleStartDelay4);
        circleScaleX4.setDuration(circleDuration4);
        circleScaleX4.setInterpolator(circleInterpolator4);

        ObjectAnimator circleScaleY4 = ObjectAnimator.ofFloat(imgCircle1, "scaleY", (circleScaleFrom4 / 100f),
                (circleScaleTo4 / 100f));
        circleScaleY4.setStartDelay(circleStartDelay4);
        circleScaleY4.setDuration(circleDuration4);
        circleScaleY4.setInterpolator(circleInterpolator4);

        ObjectAnimator circleAlpha4 = ObjectAnimator.ofFloat(imgCircle1, "alpha", (circleSAlphaFrom4 / 100f),
                (circleSAlphaTo4 / 100f));
        circleAlpha4.setStartDelay(circleStartDelay4);
        circleAlpha4.setDuration(circleDuration4);
        circleAlpha4.setInterpolator(circleInterpolator4);

        // Started together, with each animator's own start delay giving the order; the set ends
        // when the last animator finishes at 1600 ms.
        set.playTogether(circleScaleX1, circleScaleY1, circleScaleX2, circleScaleY2, circleScaleX3, circleScaleY3, circleAlpha3, circleScaleX4, circleScaleY4, circleAlpha4);

        set.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // Restarts the whole cycle for as long as isAnimating holds. cancelAnimation()
                // clears the flag before cancel(), and cancel() also fires this callback, so the
                // set is not restarted.
                if (isAnimating)
                    set.start();
                else
                    Utils.debug("CallService animator stop");
            }
        });
        // Hides imgCircle1 before the first cycle, because its fade-in only begins after an 800 ms
        // delay.
        imgCircle1.setAlpha(0f);// 透明度
        isAnimating = true;

        // Circles use hardware layers only while animating; cancelAnimation() switches them back
        // to LAYER_TYPE_NONE.
        setAnimatingViewLayerType(View.LAYER_TYPE_HARDWARE);
        set.start();
    }

    private void setAnimatingViewLayerType(int layerType) {
        imgCircle1.setLayerType(layerType, null);
        imgCircle2.setLayerType(layerType, null);
    }

    public void showContactInfo() {
        // Hands the actual work to UiThreadExecutor, because it touches views and starts
        // animators.
        UiThreadExecutor.runTask(this::showContactInfo_);
    }

    public void showContactInfo_() {
        contact = CallState.getInstance().getContactInfo();
        // Without contact info, the avatar, name and animation are all left unchanged.
        if (contact == null)
            return;
        // The decode size is a square of avatarW by avatarW pixels.
        imgAvatar.load(contact.getAvatarUrl(), new ResizeOptions(avatarW, avatarW));
        txtCallingName.setText(faceUtils.getFaceTextImage(contact.getShowName(), txtCallingName));
        playCircleAnimation();
    }

    @Override
    public void show() {
        super.show();
        showContactInfo();
    }

    void hangupClick() {
        if (hasResponsed || Utils.isFastDoubleClick()) {
            return;
        }

        // The flag is set before the panel fades out and the reject event is sent, so a second tap
        // during the fade is dropped.
        hasResponsed = true;
        showOrHideResponsePannel(false);
        eventSender.sendRejectEvent();
    }

    private void animateToShowOrHideView(boolean show, View view) {
        float alphaFrom = show ? 0 : 1f;
        float alphaTo = show ? 1f : 0;
        if (null != view) {
            // The start alpha and VISIBLE are set even when hiding, so a view that was GONE still
            // shows its fade-out.
            view.setAlpha(alphaFrom);
            view.setVisibility(View.VISIBLE);
            // view.animate() returns the view's shared property animator, so this listener
            // replaces any listener from an earlier show or hide of the same view.
            view.animate().alpha(alphaTo).setListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {

                    if (show)
                        return; // 显示动画，不需要对view的可见性做任何处理。
                    // GONE, not just alpha 0, so the hidden buttons take no space or touches.
                    view.setVisibility(View.GONE); // 隐藏动画，结束后设置view不可见。
                }
            });
        }
    }

    public void showOrHideResponsePannel(boolean show) {
        animateToShowOrHideView(show, buttonRegion);
    }

    void videoAcceptClick() {
        if (hasResponsed || Utils.isFastDoubleClick()) {
            return;
        }

        hasResponsed = true;
        // Video accept does nothing with the camera; the accept is signalled only through this
        // local broadcast.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("live_accpet"));
    }

    void voiceAcceptClick() {
        if (hasResponsed || Utils.isFastDoubleClick()) {
            return;
        }

        hasResponsed = true;
        // The camera is closed before the broadcast, because voice accept sends the same intent
        // action as video accept and the intent carries no other data.
        callService.closeCamera();// 响应语音电话，需要关闭视频
        LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(new Intent("live_accpet"));
    }

    @Override
    public void hide() {
        super.hide();
        // Lets the next incoming call accept a response again.
        hasResponsed = false; // 重置
        cancelAnimation();
        txtCallingName.setText(faceUtils.getFaceTextImage("", txtCallingName));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Same cleanup as hide(), so a view removed without hide() being called does not keep the
        // animation looping.
        hasResponsed = false; // 重置
        cancelAnimation();
        txtCallingName.setText(faceUtils.getFaceTextImage("", txtCallingName));
    }

    private void cancelAnimation() {
        // Cleared before cancel(), because cancel() calls the end listener, which reads this flag
        // to decide whether to restart.
        isAnimating = false;
        if (null != set) {
            set.cancel();
            setAnimatingViewLayerType(View.LAYER_TYPE_NONE);
            set = null;
        }
    }

    public void resizeBody(int videoViewHeight) {
        // The body's top margin is the video height plus the head height in pixels, plus the
        // status bar height on API 19 and up. For example, with 600 + 96 + 48, the margin is 744.
        int top = videoViewHeight
                + app.getPxFromDp(R.dimen.solrofen_chat_video_head_height);
        if (Build.VERSION.SDK_INT >= 19) {
            top += Utils.getStatusBarHeight(getContext());
        }
        // The cast requires body to sit inside a RelativeLayout; the call also sets the left,
        // right and bottom margins to 0.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) body
                .getLayoutParams();
        layoutParams.setMargins(0, top, 0, 0);
        body.setLayoutParams(layoutParams);
    }
}
