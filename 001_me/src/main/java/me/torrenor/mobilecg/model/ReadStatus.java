/*
 * Int codes for read state: 0 unread, 1 read.
 */
package me.torrenor.mobilecg.model;

import me.torrenor.mobilecg.KeepAll;

@KeepAll
public class ReadStatus {
    public static final int UNREAD = 0;
    public static final int READ = 1;
}
