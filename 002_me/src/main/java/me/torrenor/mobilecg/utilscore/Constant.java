/*
 * Holds app-wide values: the encoding name, the external storage root, logging switches, a market
 * link prefix and a 16 MiB memory figure.
 */
package me.torrenor.mobilecg.utilscore;

import android.os.Environment;

public class Constant {

    public static final String UTF_8 = "UTF-8";
    public static final String SD_CARD = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static boolean DEBUG_LOG = true;
    public static boolean UTIL_LOG_OPEN = false;
    public static final String PREFIX_MARKET = "market://details?id=";

    public static int MAX_MEM = 16 * 1024 * 1024; // 16M
}
