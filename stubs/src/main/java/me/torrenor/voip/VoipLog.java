// Stand-in for the media engine me.torrenor.voip (outside code, not available here): the engine's
// log, written to android.util.Log. The level follows VoipAndroid.setLogLevel: a negative level
// turns it off, otherwise messages of that Android priority and above are written.
package me.torrenor.voip;

import android.util.Log;

public final class VoipLog {

    private static final String TAG = "Voip";
    private static volatile int level = Log.DEBUG;

    private VoipLog() {
    }

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static void d(String msg) {
        if (level >= 0 && level <= Log.DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (level >= 0 && level <= Log.WARN) {
            Log.w(TAG, msg);
        }
    }
}
