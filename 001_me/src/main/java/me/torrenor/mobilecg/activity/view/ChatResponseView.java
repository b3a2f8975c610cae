/*
 * Shows the incoming-call panel with the caller's avatar, name, a looping pulse animation and
 * hang-up, video-accept and voice-accept buttons. Constructors run init_(), and build() or the
 * framework then calls onFinishInflate(), which inflates the layout once and hands off to
 * onViewChanged() and afterViews() to bind views and read the avatar size. show() loads the
 * contact from CallState on the UI thread and starts the circle animation. Each button answers at
 * most once per showing, guarded by hasResponsed, and hide() or detaching resets that flag and
 * stops the animation.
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

    View buttonRegion;
    CGImageView imgAvatar;
    View imgCircle1;
    View imgCircle2;
    View body;
    TextView txtCallingName;

    IFaceUtils faceUtils;

    private AnimatorSet set;
    /**
     * Read by the AnimatorSet end listener to decide whether to loop, so it must turn false before
     * the set is cancelled.
     */
    private boolean isAnimating;
    private DuduContact contact;
    /**
     * Set by the first button press and cleared only by hide() or onDetachedFromWindow(), so later
     * taps on any of the three buttons are ignored until then.
     */
    protected boolean hasResponsed = false;
    private int avatarW;
    /**
     * Guards against a second inflate when build() has already called onFinishInflate() and the
     * framework calls it again.
     */
    private boolean alreadyInflated_ = false;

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
     * The build() factories call onFinishInflate() themselves because a view created in code is
     * not inflated from XML, so the framework would never do it for them.
     */
    public static ChatResponseView build(Context context) {
        ChatResponseView instance = new ChatResponseView(context);
        instance.onFinishInflate();
        return instance;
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

    @Override
    public void onFinishInflate() {
        // inflate the layout only once, even when called from build() and by the framework
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.solrofen_view_chat_response, this);
            onViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        init();
        liveActivity = (ILiveActivity) ReflectInterfaceProxy.newInstance(ILiveActivity.class, getContext());
    }

    /**
     * The buttons are null-checked so a layout without one of them still binds. afterViews() runs
     * last because it needs the app dimension lookup after binding.
     */
    public void onViewChanged(View hasViews) {
        buttonRegion = hasViews.findViewById(R.id.chat_response_button_area);
        imgAvatar = (CGImageView) hasViews.findViewById(R.id.img_avatar);
        body = hasViews.findViewById(R.id.chat_response_body);
        txtCallingName = (TextView) hasViews.findViewById(R.id.chat_response_name);
        imgCircle1 = hasViews.findViewById(R.id.img_circle_1);
        imgCircle2 = hasViews.findViewById(R.id.img_circle_2);
        View hangupButton = hasViews.findViewById(R.id.btn_hangup);
        if (hangupButton != null) {
            hangupButton.setOnClickListener(v -> hangupClick());
        }
        View acceptButton = hasViews.findViewById(R.id.btn_accept);
        if (acceptButton != null) {
            acceptButton.setOnClickListener(v -> videoAcceptClick());
        }
        View voiceButton = hasViews.findViewById(R.id.btn_voice);
        if (voiceButton != null) {
            voiceButton.setOnClickListener(v -> voiceAcceptClick());
        }
        afterViews();
    }

    @Override
    void init() {
        super.init();
        faceUtils = FaceUtils.getInstance_(getContext());
    }

    void afterViews() {
        setClickable(true);
        avatarW = app.getPxFromDp(R.dimen.solrofen_call_dialog_img_avatar_w);
    }

    private void playCircleAnimation() {
        // On API 16 and below no pulse runs at all.
        if (android.os.Build.VERSION.SDK_INT <= 16) return;
        // Clears any earlier set first, so its end listener cannot restart an old loop alongside
        // the new one.
        cancelAnimation();
        set = new AnimatorSet();

        // imgCircle2 swells from 1.0 to 1.3 over 0–1000 ms (decelerating), then obj3/obj4 shrink
        // it back to 1.0 over 1000–1600 ms.
        ObjectAnimator obj1 = ObjectAnimator.ofFloat(imgCircle2, View.SCALE_X, 1f, 1.3f);
        obj1.setDuration(1000);
        obj1.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator obj2 = ObjectAnimator.ofFloat(imgCircle2, View.SCALE_Y, 1f, 1.3f);
        obj2.setDuration(1000);
        obj2.setInterpolator(new DecelerateInterpolator());


        ObjectAnimator obj3 = ObjectAnimator.ofFloat(imgCircle2, View.SCALE_X, 1.3f, 1f);
        obj3.setStartDelay(1000);
        obj3.setDuration(600);
        obj3.setInterpolator(new AccelerateInterpolator());

        ObjectAnimator obj4 = ObjectAnimator.ofFloat(imgCircle2, View.SCALE_Y, 1.3f, 1f);
        obj4.setStartDelay(1000);
        obj4.setDuration(600);
        obj4.setInterpolator(new AccelerateInterpolator());


        // imgCircle1 fades in and grows from 1.04 to 1.3 over 800–1000 ms, then obj8–objA grow it
        // to 1.5 while fading out over 1000–1600 ms.
        ObjectAnimator obj5 = ObjectAnimator.ofFloat(imgCircle1, View.SCALE_X, 1.04f, 1.3f);
        obj5.setStartDelay(800);
        obj5.setDuration(200);
        obj5.setInterpolator(new AccelerateInterpolator());

        ObjectAnimator obj6 = ObjectAnimator.ofFloat(imgCircle1, View.SCALE_Y, 1.04f, 1.3f);
        obj6.setStartDelay(800);
        obj6.setDuration(200);
        obj6.setInterpolator(new AccelerateInterpolator());

        ObjectAnimator obj7 = ObjectAnimator.ofFloat(imgCircle1, View.ALPHA, 0f, 1f);
        obj7.setStartDelay(800);
        obj7.setDuration(200);
        obj7.setInterpolator(new AccelerateInterpolator());


        ObjectAnimator obj8 = ObjectAnimator.ofFloat(imgCircle1, View.SCALE_X, 1.3f, 1.5f);
        obj8.setStartDelay(1000);
        obj8.setDuration(600);
        obj8.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator obj9 = ObjectAnimator.ofFloat(imgCircle1, View.SCALE_Y, 1.3f, 1.5f);
        obj9.setStartDelay(1000);
        obj9.setDuration(600);
        obj9.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator objA = ObjectAnimator.ofFloat(imgCircle1, View.ALPHA, 1f, 0);
        objA.setStartDelay(1000);
        objA.setDuration(600);
        objA.setInterpolator(new DecelerateInterpolator());


        // All ten start together, but the start delays stagger them into one 1600 ms cycle.
        set.playTogether(obj1, obj2, obj3, obj4, obj5, obj6, obj7, obj8, obj9, objA);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Restarts the same set on each end to loop, until cancelAnimation() clears
                // isAnimating.
                if (isAnimating) {
                    set.start();
                } else {
                    Utils.debug("CallService animator stop");
                }
            }
        });

        // Starts imgCircle1 invisible so it stays hidden until obj7 fades it in at 800 ms.
        imgCircle1.setAlpha(0);
        isAnimating = true;
        // Hardware layers are kept only while animating. cancelAnimation() sets them back to
        // LAYER_TYPE_NONE.
        setAnimatingViewLayerType(LAYER_TYPE_HARDWARE);
        set.start();
    }


    private void setAnimatingViewLayerType(int type) {
        imgCircle1.setLayerType(type, null);
        imgCircle2.setLayerType(type, null);
    }

    public void showContactInfo() {
        // Goes through UiThreadExecutor because showContactInfo_() touches views and starts
        // animators.
        UiThreadExecutor.runTask(() -> showContactInfo_());
    }

    public void showContactInfo_() {
        // reload the user info again.
        contact = CallState.getInstance().getContactInfo();
        // With no contact in CallState, the avatar and name are left as they are and no animation
        // starts.
        if (contact == null) return;

        // Asks for a square avatarW by avatarW decode of the avatar.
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
        // Does nothing after an earlier response or on a fast repeated tap. Only hang-up hides the
        // button area.
        if (hasResponsed || Utils.isFastDoubleClick()) return;
        hasResponsed = true;
        showOrHideResponsePannel(false);
        eventSender.sendRejectEvent();
    }

    /**
     * @param gone gone for false , and visible for true
     * @param view view to setVisible
     */
    private void animateToShowOrHideView(boolean gone, final View view) {
        // Traced: gone=false sets alpha 1, fades to 0, then sets GONE; gone=true sets alpha 0,
        // fades to 1 and stays VISIBLE.
        float alpha_start = gone ? 0.0f : 1.0f;
        float alpha_end = gone ? 1.0f : 0;
        if (null != view) {
            view.setAlpha(alpha_start);
            // Made visible before animating so a fade-in can be seen and a fade-out starts from a
            // shown view.
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(alpha_end).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (gone) return;
                    view.setVisibility(View.GONE);
                }
            });
        }
    }

    public void showOrHideResponsePannel(boolean visiable) {
        animateToShowOrHideView(visiable, buttonRegion);
    }

    void videoAcceptClick() {
        if (hasResponsed || Utils.isFastDoubleClick()) return;
        hasResponsed = true;
        // Video accept only broadcasts "live_accpet". Voice accept below sends the same broadcast
        // after closing the camera.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("live_accpet"));
    }

    void voiceAcceptClick() {
        if (hasResponsed || Utils.isFastDoubleClick()) return;
        hasResponsed = true;
        callService.closeCamera();
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("live_accpet"));
    }

    @Override
    public void hide() {
        super.hide();
        // hide() and onDetachedFromWindow() do the same reset: allow a new response, stop the
        // pulse and clear the name.
        hasResponsed = false;
        cancelAnimation();
        txtCallingName.setText(faceUtils.getFaceTextImage("", txtCallingName));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        hasResponsed = false;
        cancelAnimation();
        txtCallingName.setText(faceUtils.getFaceTextImage("", txtCallingName));
    }

    private void cancelAnimation() {
        // Cleared before cancel() because cancelling fires onAnimationEnd, which would otherwise
        // start the set again.
        isAnimating = false;
        if (null != set) {
            set.cancel();
            setAnimatingViewLayerType(LAYER_TYPE_NONE);
            set = null;
        }
    }

    public void resizeBody(int cameraH) {
        // Before KitKat the status bar adds nothing to the offset.
        int statusbarH = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? 0 : Utils.getStatusBarHeight(getContext());
        // For example, cameraH 400 px, a 120 px head height and a 50 px status bar give a top
        // margin of 570 px for body.
        int lpMarginTop = cameraH + app.getPxFromDp(R.dimen.solrofen_chat_video_head_height) + statusbarH;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) body.getLayoutParams();
        lp.setMargins(0, lpMarginTop, 0, 0);
        body.setLayoutParams(lp);
    }
}
