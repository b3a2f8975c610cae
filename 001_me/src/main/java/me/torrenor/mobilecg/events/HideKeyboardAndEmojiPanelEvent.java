/*
 * A single flag fixed at construction; false tells receivers to leave the keyboard and the panel
 * as they are.
 */
package me.torrenor.mobilecg.events;

/**
 * The keyboard and the emoji panel are to be hidden (true) or not.
 */
public class HideKeyboardAndEmojiPanelEvent {
    private boolean hide;

    public HideKeyboardAndEmojiPanelEvent(boolean hide) {
        this.hide = hide;
    }

    public boolean isHide() {
        return hide;
    }
}
