/*
 * Tests a group's setting bitmask for the mute bit it shares with contacts and ignores all other
 * bits; for example 9 (8 | 1) counts as muted.
 */
package me.torrenor.mobilecg.constant;

/**
 * Bits of a group's setting value. NOT_DISTURB uses the same bit as SettingType.GREY, since both
 * mean that messages raise no notification.
 */
public class GroupSettingType {
    public static final int NOT_DISTURB = SettingType.GREY;

    public static boolean isNotDisturb(int setting) {
        return (setting & NOT_DISTURB) != 0;
    }
}
