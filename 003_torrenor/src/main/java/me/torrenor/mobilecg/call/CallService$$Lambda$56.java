/*
 * Defers startCamera_ with a single Map argument, so the start can be scheduled as a Runnable.
 */
package me.torrenor.mobilecg.call;

import java.util.Map;

/**
 * Runs startCamera_ with the map captured at construction.
 */
final class CallService$$Lambda$56 implements Runnable {
    private final CallService callService;
    /**
     * The caller's Map itself is kept, so entries changed before run are what startCamera_
     * receives.
     */
    private final Map map;

    private CallService$$Lambda$56(CallService callService, Map map) {
        this.callService = callService;
        this.map = map;
    }

    private static Runnable get$Lambda(CallService callService, Map map) {
        return new CallService$$Lambda$56(callService, map);
    }

    public static Runnable lambdaFactory$(CallService callService, Map map) {
        return new CallService$$Lambda$56(callService, map);
    }

    @Override
    public void run() {
        this.callService.startCamera_(this.map);
    }
}
