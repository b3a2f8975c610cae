/*
 * Holds dotted three-part version strings, the form CallInfo.getVersionCode needs to yield a
 * nonzero code.
 */
package me.torrenor.mobilecg.model;

import me.torrenor.mobilecg.KeepAll;

@KeepAll
public class Version {
    public static final String JUMP = "3.0.0";
    public static final String JUMP_1 = "3.0.8";
    public static final String GAME = "3.6.0";
    public static final String GAME_IN_LIVE="3.8.0";
}
