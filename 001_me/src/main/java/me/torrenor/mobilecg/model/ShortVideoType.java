/*
 * Int codes naming three short video kinds, numbered 0 to 2.
 */
package me.torrenor.mobilecg.model;

import me.torrenor.mobilecg.KeepAll;

@KeepAll
public class ShortVideoType {
    public static final int NORMAL = 0;
    public static final int JUMP = 1;
    public static final int FACE = 2;
}
