package me.torrenor.mobilecg.util.interfaces;

import android.animation.Animator;
import android.content.Intent;
import android.view.View;

import me.torrenor.mobilecg.listener.AnimCallback;

/**
 * 用于处理页面的动画效果
 */
public interface IAnimUtils {


    /**
     * 界面跳转，自带动画效果和跳转
     * @param intent
     * @param requestCode
     */
    void openActivity(Intent intent, int requestCode);

    /**
     * 一次性的点击缩小动画
     *
     * @param scaleTimes
     * @param endScale
     */
    void buttonScaleClickAnimation(final View view, int scaleTimes, float endScale,
                                   final Animator.AnimatorListener listener);


    /**
     * 按钮缩小的效果
     *
     * @param view
     * @param callback
     */
    void scaleButton(View view, final AnimCallback callback);


    /**
     * Takes no arguments, so it acts only on animation state that the implementation keeps itself.
     */
    public void clearOneTimeTipAnimation();


    /**
     * button is the view acted on. scaleBig and isAnimation are separate switches.
     */
    void showEarImage( View button, boolean scaleBig, boolean isAnimation);

    /**
     * 两个view A和B，同时淡出一个，淡入另外一个
     * @param views
     * @param keepOrder
     */
    void animFadeView(View[] views, boolean keepOrder);

    /**
     * 两个view A和B，同时淡出一个，淡入另外一个
     * @param views
     * @param keepOrder
     * @param forceAnim
     */
    void animFadeView(View[] views, boolean keepOrder, boolean forceAnim);
}
