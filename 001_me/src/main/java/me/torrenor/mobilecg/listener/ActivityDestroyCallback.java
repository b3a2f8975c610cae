/*
 * Declares a single void method that takes no arguments and serves as a completion hook.
 */
package me.torrenor.mobilecg.listener;

/**
 * Runs once when an activity closed by BaseActivity.finishAndWaitDestroy is destroyed.
 */
public interface ActivityDestroyCallback {
    void onDestroy();
}
