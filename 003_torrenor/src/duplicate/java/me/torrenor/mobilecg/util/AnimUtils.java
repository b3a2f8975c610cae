/*
 * Holds the UI's view and activity animations. These cover starting an activity with a slide
 * transition, a pulse of scale and fade on button taps, an animated show or hide of an "ear" view,
 * and a fade in or out of any view. Every getInstance_ call builds a new instance bound to the
 * given Context. The property-animator methods change the view's real scale and alpha and return
 * them to their start values. showEarImage and animFadeView instead set visibility at once and run
 * a view Animation for the visual change. Besides the context, the only field is
 * oneTimeAnimatorSet, which clearOneTimeTipAnimation tears down.
 */
package me.torrenor.mobilecg.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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
    /**
     * doOpenActivity casts this to Activity, so openActivity needs an Activity context; any other
     * context makes the cast throw ClassCastException.
     */
    Context mContext;

    private AnimUtils(Context context) {
        mContext = context;
    }

    /**
     * Not a singleton: each call returns a fresh object, so no animation state is shared between
     * callers.
     */
    public static AnimUtils getInstance_(Context context) {
        return new AnimUtils(context);
    }


    @Override
    public void openActivity(Intent intent, int reqCode) {
        doOpenActivity(intent, reqCode);
    }

    private void doOpenActivity(Intent intent, int reqCode) {
        // A request code of -1 is replaced by 600. Either way the activity is started for result,
        // and the slide transition is applied afterwards.
        if (reqCode == -1) {
            ((Activity) mContext).startActivityForResult(intent, 600);
        } else {
            ((Activity) mContext).startActivityForResult(intent, reqCode);
        }
        ((Activity) mContext).overridePendingTransition(R.anim.solrofen_slide_to_left, R.anim.solrofen_slide_to_left_2);
    }

    /**
     * 按钮点击放大缩小动画
     *
     * @param targetView       目标控件
     * @param durationMillis   动画Duration
     * @param maxScaleValue    最大缩放倍数
     * @param animatorListener 动画结束监听器,用于动画切换
     */
    @Override
    public void buttonScaleClickAnimation(final View targetView,
                                          final int durationMillis,
                                          final float maxScaleValue,
                                          Animator.AnimatorListener animatorListener) {
        final float scaleXValue = 1.0f;
        final float miniAlphaValue = 0.8f;
        final float endValue = 1f;
        // The pivot sits at the view's centre so scaling grows evenly. The division is integer
        // division, e.g. a width of 101 gives a pivot of 50. Before layout the size is 0, so the
        // pivot falls at the top-left corner.
        targetView.setPivotX(targetView.getWidth() / 2);
        targetView.setPivotY(targetView.getHeight() / 2);
        AnimatorSet animatorSet = new AnimatorSet();
        // Scale runs 1 → maxScaleValue → 1 and alpha runs 1 → 0.8 → 1 in parallel, so the view
        // ends where it started. With three evenly spaced keyframes and linear timing, the peak
        // comes at half the duration.
        animatorSet.playTogether(ObjectAnimator.ofFloat(targetView, "scaleX", scaleXValue, maxScaleValue, endValue), //X轴缩放
                ObjectAnimator.ofFloat(targetView, "scaleY", scaleXValue, maxScaleValue, endValue), //Y轴缩放
                ObjectAnimator.ofFloat(targetView, "alpha", 1f, miniAlphaValue, 1.0f));// 透明度
        animatorSet.setInterpolator(new LinearInterpolator());
        if (null != animatorListener) {
            animatorSet.addListener(animatorListener);
        }
        // The set's duration overrides each child's, so all three animators run the full
        // durationMillis.
        animatorSet.setDuration(durationMillis);
        animatorSet.start();
    }

    private static final int DURATION_BUTTON_SCALE = 300;

    @Override
    public void scaleButton(View targetView, final AnimCallback animationcallback) {
        // The view peaks at 1.3x, i.e. 30% larger, within 300 ms. The callback is tied to
        // onAnimationEnd, which also runs if the set is cancelled.
        buttonScaleClickAnimation(targetView, DURATION_BUTTON_SCALE, 1.3F,
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (null != animationcallback) {
                            animationcallback.onEnd();
                        }
                    }
                });
    }

    private AnimatorSet oneTimeAnimatorSet;

    @Override
    public void clearOneTimeTipAnimation() {
        if (null == oneTimeAnimatorSet) {
            return;
        }
        // Listeners are removed first so that end() and cancel() trigger no end callbacks. The
        // field is then nulled so a repeat call returns early.
        oneTimeAnimatorSet.removeAllListeners();
        oneTimeAnimatorSet.end();
        oneTimeAnimatorSet.cancel();
        oneTimeAnimatorSet = null;
    }

    @Override
    public void showEarImage(View targetView, boolean showEar, boolean needAnim) {
        // Without animation the view is only shown or made INVISIBLE, which keeps its layout
        // space.
        if (!needAnim) {
            int visible = showEar ? View.VISIBLE : View.INVISIBLE;
            targetView.setVisibility(visible);
            return;
        }
        // Nothing happens when the view already has the requested state, so repeated calls do not
        // restart the animation.
        if (targetView.getVisibility() == View.VISIBLE && showEar) {
            return;
        } else if (targetView.getVisibility() != View.VISIBLE && !showEar) {
            return;
        }
        // Showing fades 0→1 while growing from half size; hiding is the reverse. The
        // ScaleAnimation pivots on the view's centre.
        float alpha1 = showEar ? 0f : 1f;
        float alpha2 = showEar ? 1f : 0f;
        float scale1 = showEar ? 0.5f : 1f;
        float scale2 = showEar ? 1f : 0.5f;
        long duration = 200;
        //透明度
        AlphaAnimation alphaAnimation = new AlphaAnimation(alpha1, alpha2);
        //缩放
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                scale1, scale2, scale1, scale2, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // Passing true makes both children share the set's interpolator, which is the linear one
        // set below.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        animationSet.setDuration(duration);
        animationSet.setInterpolator(new LinearInterpolator());
        // Visibility and the enabled flag take their final values at once, so a hidden ear stops
        // taking clicks before its animation ends.
        targetView.setVisibility(showEar ? View.VISIBLE : View.INVISIBLE);
        targetView.setEnabled(showEar);
        targetView.startAnimation(animationSet);
    }

    @Override
    public void animFadeView(View targetView, final boolean show) {
        // With this overload, a hidden view becomes GONE and gives up its layout space.
        animFadeView(targetView, show, false);
    }

    @Override
    public void animFadeView(final View targetView, final boolean show,
                             final boolean invisibleOnNotShow) {
        // Nothing happens when the view already matches. Any state other than VISIBLE counts as
        // hidden.
        if ((show && targetView.getVisibility() == View.VISIBLE)
                || (!show && targetView.getVisibility() != View.VISIBLE)) {
            return;
        }
        // 取消上次的动画
        Animation lastAni = targetView.getAnimation();
        // Cancelling any running animation keeps two fades from overlapping on the same view.
        if (lastAni != null) {
            lastAni.cancel();
        }
        float alpha1 = show ? 0f : 1f;
        float alpha2 = show ? 0.1f : 0f;
        long duration = 200;
        // 透明度
        AlphaAnimation alphaAnimation = new AlphaAnimation(alpha1, alpha2);
        alphaAnimation.setDuration(duration);
        // invisibleOnNotShow chooses INVISIBLE, which keeps layout space, over GONE.
        int unShowState = invisibleOnNotShow ? View.INVISIBLE : View.GONE;
        targetView.setVisibility(show ? View.VISIBLE : unShowState);
        targetView.startAnimation(alphaAnimation);
    }
}
