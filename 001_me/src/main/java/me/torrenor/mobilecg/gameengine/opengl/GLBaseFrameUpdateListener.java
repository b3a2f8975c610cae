/*
 * Single-method callback with no arguments and no return value.
 */
package me.torrenor.mobilecg.gameengine.opengl;

/**
 * Called from a frame's update(), on the GL thread, each time one of its views is drawn.
 */
public interface GLBaseFrameUpdateListener {

    void onUpdate();
}
