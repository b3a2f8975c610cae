/*
 * Collects static helpers with no shared state except the click-time map and the debug switch:
 * logging under one tag, string and null tests, big-endian integer reads and writes, MD5 digests,
 * URL tweaks and queries to Android system services. Most device queries return a neutral value
 * such as "", 0 or false when a service or process is not found, rather than throwing.
 */
package me.torrenor.mobilecg.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 静态工具方法: 日志, 字符串判断, 字节读写, 设备信息。
 */
public final class Utils {

    private static final String TAG = "VCloud"; // the SDK's log tag, which LogService writes to its file
    private static final long FAST_CLICK_INTERVAL = 500L;
    /**
     * Last accepted click time per key; guarded by the lock of isFastDoubleClick and never pruned.
     */
    private static final Map<String, Long> lastClickTimes = new HashMap<>();

    /**
     * Public and mutable: debug, debugFormat and printStackTrace log only while this is true.
     */
    public static boolean BUILD_CONFIG_DEBUG_MODE = true;

    private Utils() {
    }

    public static void debug(String msg) {
        if (BUILD_CONFIG_DEBUG_MODE) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void debugFormat(String format, Object... args) {
        if (BUILD_CONFIG_DEBUG_MODE) {
            try {
                // Locale.US keeps numbers in the same form on every device; a format that does not
                // match its arguments throws, and then the raw format string is logged.
                Log.d(TAG, String.format(Locale.US, format, args));
            } catch (RuntimeException e) {
                Log.d(TAG, format);
            }
        }
    }

    /**
     * 不论是否调试模式, 都写入日志和临时目录下的 cg_debug.log。
     */
    public static void debugForceWriteFile(String msg) {
        Log.w(TAG, msg);
        // Falls back to the working directory when java.io.tmpdir is not set; each call appends
        // one time-stamped line, and a failed write is only logged.
        File file = new File(System.getProperty("java.io.tmpdir", "."), "cg_debug.log");
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + msg + "\n");
        } catch (IOException e) {
            Log.w(TAG, "debugForceWriteFile error: " + e.getMessage());
        }
    }

    public static void printUtilLog(String format, Object... args) {
        debugFormat(format, args);
    }

    public static void printStackTrace() {
        // A new Throwable captures the current call stack without anything being thrown.
        debug(Log.getStackTraceString(new Throwable()));
    }

    public static boolean isNull(String str) {
        // Blank text and the word null in any case, with surrounding spaces, all count as null, so
        // " NULL " gives true.
        return str == null || str.trim().length() == 0 || "null".equalsIgnoreCase(str.trim());
    }

    public static boolean isNull(Object obj) {
        return obj == null;
    }

    public static boolean isNotNull(String str) {
        return !isNull(str);
    }

    public static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    public static boolean isFastDoubleClick() {
        return isFastDoubleClick("");
    }

    /**
     * 同一 key 在 FAST_CLICK_INTERVAL 内的第二次点击返回 true。
     */
    public static synchronized boolean isFastDoubleClick(String key) {
        long now = System.currentTimeMillis();
        Long last = lastClickTimes.get(key);
        // A second click within the interval returns true without storing its time, so the window
        // runs from the last accepted click: clicks at 0, 300 and 600 ms give false, true, false.
        // A clock that jumped back makes the difference negative, and that click is accepted.
        if (last != null && now - last >= 0 && now - last < FAST_CLICK_INTERVAL) {
            return true;
        }
        lastClickTimes.put(key, now);
        return false;
    }

    /**
     * 以大端序写入 value 的低 bytes 个字节。
     */
    public static void writeInt(OutputStream out, int value, int bytes) throws IOException {
        // Highest wanted byte first: value 0x01020304 with bytes 2 writes 0x03 then 0x04.
        for (int i = bytes - 1; i >= 0; i--) {
            out.write((value >>> (8 * i)) & 0xFF);
        }
    }

    public static int readInt(InputStream in, int bytes) throws IOException {
        int value = 0;
        for (int i = 0; i < bytes; i++) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("end of stream");
            }
            // Each byte shifts in at the low end, so 0x03, 0x04 read with bytes 2 gives 0x0304 =
            // 772; four bytes with a high first byte give a negative int.
            value = (value << 8) | b;
        }
        return value;
    }

    /**
     * MD5 的前 4 个字节组成的整数。
     */
    public static int getMD5Hash(String str) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(String.valueOf(str).getBytes("UTF-8"));
            // Bytes are masked to 0..255 before shifting so sign extension does not smear into the
            // higher bits.
            return ((md5[0] & 0xFF) << 24) | ((md5[1] & 0xFF) << 16) | ((md5[2] & 0xFF) << 8) | (md5[3] & 0xFF);
        } catch (Exception e) {
            // Any digest or encoding failure gives 0.
            return 0;
        }
    }

    public static double getDistance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    public static String getThumbUrl(String url) {
        return getThumbUrl(url, 200);
    }

    public static String getThumbUrl(String url, int size) {
        if (isNull(url)) {
            return url;
        }
        // Adds the size as a new query parameter: "a.png" becomes "a.png?thumb=200" and
        // "a.png?x=1" becomes "a.png?x=1&thumb=200".
        return url + (url.contains("?") ? "&" : "?") + "thumb=" + size;
    }

    public static String getCustomUA() {
        return "CGSDK/Android " + Build.VERSION.RELEASE + " (" + Build.MANUFACTURER + "; " + Build.MODEL + ")";
    }

    public static String getSubVersion() {
        return Build.VERSION.INCREMENTAL;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean getLayoutDirectionisRTL(View view) {
        return view != null && view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Looks the platform's status bar height up by resource name; 0 when the resource does not
        // exist.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void autoCloseKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isScreenLocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardLocked();
    }

    public static boolean isAppForground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // Only the process named after the package is checked, so other processes of the app
            // do not count; false when it is not listed.
            if (info.processName.equals(context.getPackageName())) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static String getProcessNameByPid(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return "";
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the exception so callers can still see it;
            // the sleep ends early.
            Thread.currentThread().interrupt();
        }
    }


    /**
     * The shown names of the contacts, joined by ", "; the user myUid is left out when others are
     * named. For example "alice, bob".
     */
    public static String getContactsName(Context context, String myUid,
                                         me.torrenor.mobilecg.database.entity.DuduContact... contacts) {
        StringBuilder sb = new StringBuilder();
        if (contacts == null) {
            return "";
        }
        for (me.torrenor.mobilecg.database.entity.DuduContact contact : contacts) {
            // Null entries are skipped, and the current user is dropped only when the array has
            // more than one entry, so a lone self contact still shows its own name.
            if (contact == null || (myUid != null && myUid.equals(contact.getDuduUid()) && contacts.length > 1)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(contact.getShowName());
        }
        return sb.toString();
    }

    /**
     * The MD5 of the text as 32 lower-case hex digits; used to name cached files.
     */
    public static String getMD5(String str) {
        try {
            // String.valueOf turns a null argument into the text null, so null is hashed like that
            // word rather than throwing.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(String.valueOf(str).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : md5) {
                // The mask keeps negative bytes from printing as sign-extended values, and %02x
                // keeps each leading zero.
                sb.append(String.format(Locale.US, "%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Forgets the logged-in user: the user's config (which also holds the login flag) and the
     * session. Called on logout and when the user is kicked off.
     */
    public static void clearLastUserInfo() {
        me.torrenor.mobilecg.MainApp app = me.torrenor.mobilecg.MainApp.getInstance();
        // Without an application instance there is nothing to clear, so it returns quietly.
        if (app == null) {
            return;
        }
        me.torrenor.mobilecg.handler.ConfigHandler config =
                me.torrenor.mobilecg.handler.ConfigHandler.getInstance_(app);
        config.clearUserInfo();
        config.clearSession();
    }
}
