/*
 * Builds the error that ANRWatchDog throws or reports when the main thread hangs. Each thread's
 * stack is carried by a Throwable whose stack trace is replaced by that thread's trace, and the
 * throwables are linked as causes. printStackTrace therefore shows the main thread first and then
 * every selected thread as a "Caused by" section.
 */
package com.github.anrwatchdog;

import android.os.Looper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

/**
 * What ANRWatchDog reports when the main thread stopped answering: its stack trace is the main
 * thread's at the time of the report. With a thread name prefix, each other live thread whose name
 * starts with it is chained on as a cause carrying that thread's stack trace.
 */
public class ANRException extends Error {

    /** One thread's stack, shown as "name (state)" in the report. */
    private static class ThreadStack extends Throwable {
        ThreadStack(Thread thread, StackTraceElement[] stack, Throwable next) {
            super(thread.getName() + " (state = " + thread.getState() + ")", next);
            setStackTrace(stack);
        }

        /**
         * Skips capturing the stack of the thread that builds the report, since the constructor
         * replaces it with the reported thread's stack anyway.
         */
        @Override
        public synchronized Throwable fillInStackTrace() {
            return this;
        }
    }

    private ANRException(StackTraceElement[] mainStack, Throwable others) {
        super("Application Not Responding: main thread blocked", others);
        setStackTrace(mainStack);
    }

    /**
     * Same reason as in ThreadStack: the reported stack is the main thread's, not the watchdog
     * thread's.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    /**
     * The main thread's stack, with the stacks of the threads named prefix* as causes; threads
     * with an empty stack only when logThreadsWithoutStackTrace.
     */
    static ANRException New(String prefix, boolean logThreadsWithoutStackTrace) {
        Thread main = Looper.getMainLooper().getThread();
        Throwable others = null;
        // Each matching thread wraps the chain built so far, so the last thread visited appears
        // first after the main thread. The main thread is skipped here because it is the top-level
        // trace.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            if (thread == main || !thread.getName().startsWith(prefix)) {
                continue;
            }
            if (entry.getValue().length > 0 || logThreadsWithoutStackTrace) {
                others = new ThreadStack(thread, entry.getValue(), others);
            }
        }
        // The main thread's stack is read after the other threads' stacks, so it reflects a
        // slightly later moment.
        return new ANRException(main.getStackTrace(), others);
    }

    static ANRException NewMainOnly() {
        return new ANRException(Looper.getMainLooper().getThread().getStackTrace(), null);
    }

    public String printStackTraceToString() {
        StringWriter writer = new StringWriter();
        // Writes the message, the main stack and every chained thread into one string, so the
        // whole report can be logged as one entry.
        printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
