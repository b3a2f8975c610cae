/*
 * Carries the keyboard height as an int set at construction. The class does not check its sign or
 * its unit.
 */
package me.torrenor.mobilecg.events;

/**
 * The keyboard of the slide message page was shown.
 */
public class PPTMsgSendPageKeyboardShowEvent {
    private int keyboardHeight;

    public PPTMsgSendPageKeyboardShowEvent(int keyboardHeight) {
        this.keyboardHeight = keyboardHeight;
    }

    public int getKeyboardHeight() {
        return keyboardHeight;
    }
}
