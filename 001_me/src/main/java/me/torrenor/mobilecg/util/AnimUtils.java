/*
 * Collects small animation helpers: an Activity launch with a slide transition, a scale-and-fade
 * press effect, an animated show or hide for a single view, and a fade for a group of views driven
 * by one ValueAnimator. Each getInstance_ call builds a new object bound to the given Context, and
 * openActivity casts that Context to an Activity, so it must be one.
 */
package me.torrenor.mobilecg.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.listener.AnimCallback;
import me.torrenor.mobilecg.util.interfaces.IAnimUtils;

public class AnimUtils implements IAnimUtils {

    Context mContext;
    private AnimatorSet oneTimeAnimatorSet;

    private AnimUtils(Context context) {
        mContext = context;
    }

    public static AnimUtils getInstance_(Context context) {
        return new AnimUtils(context);
    }


    @Override
    public void openActivity(Intent intent, int reqCode) {
        doOpenActivity(intent, reqCode);
    }

    /**
     * A reqCode of -1 is replaced by the request code 600; the transition is overridden right
     * after starting so it applies to this launch.
     */
    private void doOpenActivity(Intent intent, int reqCode) {
        if (reqCode == -1) {
            ((Activity) mContext).startActivityForResult(intent, 600);
        } else {
            ((Activity) mContext).startActivityForResult(intent, reqCode);
        }
        ((Activity) mContext).overridePendingTransition(R.anim.solrofen_slide_to_left, R.anim.solrofen_slide_to_left_2);
    }

    private static final int DURATION_BUTTON_SCALE = 300;

    @Override
    @SuppressWarnings("all")
    public void buttonScaleClickAnimation(View view, int duration, float scale, Animator.AnimatorListener listener) {
        // Scale runs 1 → scale → 1 and alpha runs 1 → 0.8 → 1 together with a linear interpolator.
        // With scaleButton's values the view reaches 1.3 and 0.8 at the 150 ms midpoint of 300 ms,
        // then returns.
        float scB = scale;
        float scC = 1.0f;

        float al1 = 1.0f;
        float al2 = 0.8f;
        float al3 = 1.0f;
        //缩放,透明度变化
        view.setPivotX(view.getWidth() / 2);
        // The pivot is set to the centre so the view grows in place rather than from its top-left
        // corner.
        view.setPivotY(view.getHeight() / 2);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(view, "scaleX", 1.0f, scB, scC),
                ObjectAnimator.ofFloat(view, "scaleY", 1.0f, scB, scC),
                ObjectAnimator.ofFloat(view, "alpha", al1, al2, al3));
        animatorSet.setInterpolator(new LinearInterpolator());
        if (null != listener) {
            animatorSet.addListener(listener);
        }
        animatorSet.setDuration(duration);
        animatorSet.start();
    }

    @Override
    public void scaleButton(View view, AnimCallback callback) {
        buttonScaleClickAnimation(view, DURATION_BUTTON_SCALE,1.3f, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (null != callback) callback.onEnd();
            }
        });
    }

    @Override
    public void clearOneTimeTipAnimation() {
        if (null == oneTimeAnimatorSet) return;
        // Listeners are removed first so that ending the set fires none of their end callbacks;
        // dropping the reference makes a repeated call return early.
        oneTimeAnimatorSet.removeAllListeners();
        oneTimeAnimatorSet.end();
        oneTimeAnimatorSet.cancel();
        oneTimeAnimatorSet = null;
    }

    @Override
    public void showEarImage(View view, boolean show, boolean needAnim) {
        int vis;
        // Without animation the visibility is applied directly, even when the view is already in
        // that state.
        if (!needAnim) {
            vis = show ? View.VISIBLE : View.INVISIBLE;
            view.setVisibility(vis);
            return;
        }

        // The call is skipped when the view already matches the request, so a repeated show or
        // hide does not replay the effect.
        if (view.getVisibility() == View.VISIBLE && show)
            return;
        else if (view.getVisibility() != View.VISIBLE && !show)
            return;

        // Showing fades 0 → 1 while scaling 0.5 → 1 around the centre; hiding runs the reverse.
        // Both take 200 ms.
        float aS = show ? 0 : 1.0f;
        float aE = show ? 1.0f : 0;
        float sS = show ? 0.5f : 1.0f;
        float sE = show ? 1.0f : 0.5f;

        Animation anim = new AlphaAnimation(aS, aE);

        ScaleAnimation zoomAnimation = new ScaleAnimation(sS, sE, sS, sE, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(anim);
        animationSet.addAnimation(zoomAnimation);
        animationSet.setDuration(200);
        animationSet.setInterpolator(new LinearInterpolator());
        vis = show ? View.VISIBLE : View.INVISIBLE;
        view.setVisibility(vis);
        // The enabled state follows show, so a hidden view stays disabled until it is shown again.
        view.setEnabled(show);
        view.startAnimation(animationSet);
    }

    @Override
    public void animFadeView(View[] views, boolean show) {
        animFadeView(views, show, false);
    }

    @Override
    public void animFadeView(View[] views, boolean show, boolean invisibleOnNotShow) {
        // 不需要动画
        if (show && views[0].getVisibility() == View.VISIBLE
                || !show && views[0].getVisibility() != View.VISIBLE)
            return;

        // Only a view animation on the first view is cancelled; the alpha fade below is a separate
        // ValueAnimator.
        Animation animation = views[0].getAnimation();
        if (animation != null) animation.cancel();

        float aS = show ? 0 : 1.0f;
        float aE = show ? 1.0f : 0;
        int unShow = invisibleOnNotShow ? View.INVISIBLE : View.GONE;

        //需要动画
        for (View v : views) {
            // Visibility changes immediately for every view, to GONE or, with invisibleOnNotShow,
            // to INVISIBLE; only alpha is animated.
            v.setVisibility(show ? View.VISIBLE : unShow);
        }

        ValueAnimator va = ValueAnimator.ofFloat(aS, aE);
        va.setDuration(200L);
        va.addUpdateListener(animation1 -> {
            float value = (float) animation1.getAnimatedValue();
            for (View v : views) {
                v.setAlpha(value);
            }
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                for (View v : views) {
                    // The final alpha is set again on end so every view settles exactly at 0 or 1.
                    v.setAlpha(aE);
                }
            }
        });
        va.start();
    }
}
