/*
 * Holds two static helpers: a monotonic clock for timing animations, and a float-array copy that
 * reuses its target when the target is large enough.
 */
package me.torrenor.mobilecg.gameengine.opengl;

import android.os.SystemClock;

/**
 * Small helpers shared by the GL renderer and the animations.
 */
public class MyGLUtils {

    /**
     * Monotonic milliseconds (time since boot, not counting deep sleep), so animation times never
     * jump when the wall clock is changed.
     */
    public static long getCurrentTimeMS() {
        return SystemClock.uptimeMillis();
    }

    /**
     * Copies source into target and returns target; a null or too short target is replaced by a
     * new array of source's length.
     */
    public static float[] copyFloats(float[] target, float[] source) {
        // Reuse keeps any extra slots, so a target of length 4 copied from a source of length 2
        // leaves target[2] and target[3] as they were; source must not be null.
        if (target == null || target.length < source.length) {
            target = new float[source.length];
        }
        System.arraycopy(source, 0, target, 0, source.length);
        return target;
    }
}
