/*
 * Callbacks an animation fires on start, on each frame's progress fraction, on cycle change and on
 * end.
 */
package me.torrenor.mobilecg.gameengine.bone;

public interface DBAnimationListener {

    void onUpdate(float timeInDuration);

    void onStart();

    void onEnd();

    void onRepeat(int repeat);

}
