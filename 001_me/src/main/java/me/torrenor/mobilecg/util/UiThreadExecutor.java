/*
 * Posts work onto the main thread's queue from any thread, optionally delayed and tagged with an
 * id.
 */
package me.torrenor.mobilecg.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * 在主线程执行任务, 可延时; 带 id 的任务可用 cancelAll 取消。
 */
public final class UiThreadExecutor {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private UiThreadExecutor() {
    }

    public static void runTask(Runnable runnable) {
        runTask("", runnable, 0L);
    }

    public static void runTask(Runnable runnable, long delay) {
        runTask("", runnable, delay);
    }

    public static void runTask(String id, Runnable runnable, long delay) {
        // The id is interned because the Handler matches tokens by identity, so equal strings must
        // be one object; untagged tasks share the token "" and cancelAll("") removes them all.
        HANDLER.postAtTime(runnable, id.intern(), SystemClock.uptimeMillis() + delay);
    }

    public static void cancelAll(String id) {
        HANDLER.removeCallbacksAndMessages(id.intern());
    }
}
