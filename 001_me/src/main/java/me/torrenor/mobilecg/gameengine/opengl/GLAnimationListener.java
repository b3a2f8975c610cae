/*
 * Callbacks that GLBaseAnimation fires on start, on each change of cycle and on end, each passing
 * the bound view.
 */
package me.torrenor.mobilecg.gameengine.opengl;

public interface GLAnimationListener {
    void onGLAnimationStart(GLBaseAnimation animation, GLBaseView resource);
    void onGLAnimationRepeat(GLBaseAnimation animation, GLBaseView resource);
    void onGLAnimationEnd(GLBaseAnimation animation, GLBaseView resource);
}
