/*
 * Declares one void method with no arguments and no result.
 */
package me.torrenor.mobilecg.listener;

/**
 * A callback without arguments: the awaited thing is done.
 */
public interface NormalCallback {
    void onCallback();
}
