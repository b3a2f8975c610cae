/*
 * Callbacks for the soft keyboard appearing and disappearing.
 */
package me.torrenor.mobilecg.activity.view.interfaces;

public interface KeyboardStateListener {
    void onKeyboardShow();

    void onKeyboardHide();
}
