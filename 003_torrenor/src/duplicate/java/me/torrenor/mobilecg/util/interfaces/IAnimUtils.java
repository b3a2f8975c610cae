/*
 * Declares the animation helpers the app calls: opening an activity for a result, scale-on-click
 * button effects, fading views in and out, showing an ear image in a left or right and error
 * variant, and clearing a one-time tip.
 */
package me.torrenor.mobilecg.util.interfaces;

import android.animation.Animator;
import android.content.Intent;
import android.view.View;

import me.torrenor.mobilecg.listener.AnimCallback;

public interface IAnimUtils {
    void openActivity(Intent intent, int requestCode);

    void buttonScaleClickAnimation(View v, int duration, float scaleRate, Animator.AnimatorListener animatorListener);

    void scaleButton(View v, AnimCallback cb);

    void clearOneTimeTipAnimation();

    void showEarImage(View view, boolean isLeft, boolean isError);

    void animFadeView(View view, boolean fadIn);

    void animFadeView(View view, boolean fadIn, boolean useAlpha);
}
