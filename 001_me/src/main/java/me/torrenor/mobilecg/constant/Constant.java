package me.torrenor.mobilecg.constant;

import android.os.Environment;
import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Process-wide constants and settings. The API server is a setting, never a fixed address: the
 * system property "mobilecg.server" names it (a host, host:port or full url), and
 * "mobilecg.server.back" the backup, which defaults to the main one.
 */
public class Constant {
    /**
     * Set by CGSDKClient.logSetting; LogService writes the log file only while it is true.
     */
    public static boolean DEBUG_LOG = false;

    /**
     * Ringtone resource ids set by CGSDKClient.setRingtone: -1 plays the SDK's own sound, -2 none.
     */
    public static int INCOMING_RINGTONE = -1;
    public static int OUTGOING_RINGTONE = -1;

    public static final Pattern PATTERN_WEB_URLS = Patterns.WEB_URL;

    public static final String SD_CARD = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Pixels a touch may move before it counts as a drag.
     */
    public static final int TOUCH_SLOP = 10;

    private static String serverUrlUpload;
    private static String serverUrlUploadBack;

    public static String getPrefixDefault() {
        return "https://";
    }

    public static String getServerUrlName() {
        return System.getProperty("mobilecg.server", "");
    }

    public static String getServerUrlNameBack() {
        return System.getProperty("mobilecg.server.back", getServerUrlName());
    }

    /**
     * The upload servers come from the server list in the config (SystemActions); until it is
     * read they are the API servers.
     */
    public static String getServerUrlUpload() {
        return serverUrlUpload != null ? serverUrlUpload : getServerUrlName();
    }

    public static void setServerUrlUpload(String serverUrlUpload) {
        Constant.serverUrlUpload = serverUrlUpload;
    }

    public static String getServerUrlUploadBack() {
        return serverUrlUploadBack != null ? serverUrlUploadBack : getServerUrlNameBack();
    }

    public static void setServerUrlUploadBack(String serverUrlUploadBack) {
        Constant.serverUrlUploadBack = serverUrlUploadBack;
    }
}
