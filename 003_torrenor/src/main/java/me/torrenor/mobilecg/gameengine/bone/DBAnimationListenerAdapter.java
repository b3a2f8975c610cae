/*
 * No-op versions of every DBAnimationListener callback, so a subclass overrides only the events it
 * needs.
 */
package me.torrenor.mobilecg.gameengine.bone;

public class DBAnimationListenerAdapter implements DBAnimationListener{

    @Override
    public void onUpdate(float timeInDuration) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onEnd() {

    }

    @Override
    public void onRepeat(int repeat) {

    }
}
