/*
 * Declares a single no-argument method; callers cannot tell a normal end from a cancel.
 */
package me.torrenor.mobilecg.listener;

/**
 * Told when an animation has ended (also after a cancel).
 */
public interface AnimCallback {
    void onEnd();
}
