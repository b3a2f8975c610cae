/*
 * Mutable static settings read across the SDK: the debug switch, ringtone ids, a drag threshold, a
 * URL pattern and four server URLs. Each server URL getter falls back to serverUrlName while its
 * own field is null, so setting only that one URL moves the backup and upload traffic too.
 */
package me.torrenor.mobilecg.constant;

import android.os.Environment;
import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * SDK wide constants and the server addresses. The addresses are settings, not fixed hosts: they
 * start at the stand-in server on this machine (HTTP API on port 7300, IM relay on port 7301),
 * can be given at start with -Dcg.server=URL and -Dcg.relay=HOST:PORT, and a host app may set
 * them before initialize. The upload addresses are replaced by the file server list from config.
 */
public class Constant {

    /**
     * Resolved once when the class loads; this path string does not follow later storage changes.
     */
    public static final String SD_CARD = Environment.getExternalStorageDirectory().getAbsolutePath();

    // SDK 调试日志开关, CGSDKClient.logSetting 修改
    public static boolean DEBUG_LOG = false;

    // 铃声资源id: -1 用默认铃声, -2 不响铃, CGSDKClient.setRingtone 修改
    public static int INCOMING_RINGTONE = -1;
    public static int OUTGOING_RINGTONE = -1;

    // 拖动小窗口前手指需要移动的最小距离(px)
    public static final int TOUCH_SLOP = 10;

    public static final Pattern PATTERN_WEB_URLS = Patterns.WEB_URL;

    private static final String PREFIX_DEFAULT = "https://";

    /**
     * The system property is read only once, at class initialisation; after that only
     * setServerUrlName changes the value.
     */
    private static String serverUrlName = System.getProperty("cg.server", "http://127.0.0.1:7300");
    // null: the same as serverUrlName, also after a host sets that
    private static String serverUrlNameBack;
    /**
     * Both upload fields start null, so getServerUrlUpload and getServerUrlUploadBack return
     * serverUrlName until a setter gives them their own value.
     */
    private static String serverUrlUpload;
    private static String serverUrlUploadBack;

    /**
     * The IM relay as one entry of the TCP server list; config uses it while no list is stored.
     */
    public static String SERVER_TCP = System.getProperty("cg.relay", "127.0.0.1:7301");

    public static String getPrefixDefault() {
        return PREFIX_DEFAULT;
    }

    public static String getServerUrlName() {
        return serverUrlName;
    }

    public static void setServerUrlName(String url) {
        serverUrlName = url;
    }

    public static String getServerUrlNameBack() {
        // The fallback is checked on every call: with no backup set, setServerUrlName("x") makes
        // this return "x" as well, and setting the backup to null brings the fallback back.
        return serverUrlNameBack != null ? serverUrlNameBack : serverUrlName;
    }

    public static void setServerUrlNameBack(String url) {
        serverUrlNameBack = url;
    }

    public static String getServerUrlUpload() {
        return serverUrlUpload != null ? serverUrlUpload : serverUrlName;
    }

    public static void setServerUrlUpload(String url) {
        serverUrlUpload = url;
    }

    public static String getServerUrlUploadBack() {
        return serverUrlUploadBack != null ? serverUrlUploadBack : serverUrlName;
    }

    public static void setServerUrlUploadBack(String url) {
        serverUrlUploadBack = url;
    }
}
