/*
 * Defines four independent flag bits, 1, 2, 4 and 8, with one test for each flag; a test is true
 * when its bit is set, whatever the other bits are.
 */
package me.torrenor.mobilecg.constant;

/**
 * Bits of a contact's setting value (BaseContact.setting, the server's "conversation"). BLACK is 1
 * like DuduConversation.SETTING_BLACK; the bits can be combined.
 */
public class SettingType {
    public static final int BLACK = 1;
    public static final int TOP = 1 << 1;
    public static final int STAR = 1 << 2;
    /**
     * Muted: the contact's messages raise no notification.
     */
    public static final int GREY = 1 << 3;

    /**
     * For example, setting 6 (TOP | STAR) is not black, but isTop and isStar both return true.
     */
    public static boolean isBlack(int setting) {
        return (setting & BLACK) != 0;
    }

    public static boolean isTop(int setting) {
        return (setting & TOP) != 0;
    }

    public static boolean isStar(int setting) {
        return (setting & STAR) != 0;
    }

    public static boolean isGrey(int setting) {
        return (setting & GREY) != 0;
    }
}
