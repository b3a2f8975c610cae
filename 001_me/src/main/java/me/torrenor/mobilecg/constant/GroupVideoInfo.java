/*
 * Decodes the status bitmask with two independent bit tests: status 3 has costume and video on,
 * status 2 only video, status 0 neither.
 */
package me.torrenor.mobilecg.constant;

/**
 * Bits of the status a group video member broadcasts (command 17): GroupVideoActions sets
 * VIDEO (2) while the member's video is on.
 */
public class GroupVideoInfo {
    public static final int COSTUME = 1;
    public static final int VIDEO = 2;

    public static boolean isVideoEnable(int status) {
        return (status & VIDEO) != 0;
    }

    public static boolean isCostumeEnable(int status) {
        return (status & COSTUME) != 0;
    }
}
