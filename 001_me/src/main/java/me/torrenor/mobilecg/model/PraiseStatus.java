/*
 * Int codes for praise state: 0 not praised, 1 liked.
 */
package me.torrenor.mobilecg.model;

import me.torrenor.mobilecg.KeepAll;

@KeepAll
public class PraiseStatus {
    public static final int unpraised = 0;
    public static final int like = 1;
}
