/*
 * Sends debug messages from the GIF classes to logcat under the "GIF" tag.
 */
package com.galvanix.gifview;

import android.util.Log;

/**
 * Debug log of the GIF classes.
 */
final class GifUtils {
    private GifUtils() {
    }

    static void log(String msg) {
        Log.d("GIF", msg);
    }
}
