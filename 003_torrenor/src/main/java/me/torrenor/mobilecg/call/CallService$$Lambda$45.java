/*
 * Defers receiveDisconnectTCP_ for a single Intent, keeping the service and the Intent in final
 * fields until run executes.
 */
package me.torrenor.mobilecg.call;

import android.content.Intent;

/**
 * Runs receiveDisconnectTCP_ with the Intent captured when the factory was called.
 */
final class CallService$$Lambda$45 implements Runnable {
    private final CallService callService;
    /**
     * Stored as the caller's reference; changes made to this Intent before run are visible to the
     * handler, and null is not filtered out.
     */
    private final Intent intent;

    private CallService$$Lambda$45(CallService callService, Intent intent) {
        this.callService = callService;
        this.intent = intent;
    }

    private static Runnable get$Lambda(CallService callService, Intent intent) {
        return new CallService$$Lambda$45(callService, intent);
    }

    public static Runnable lambdaFactory$(CallService callService, Intent intent) {
        return new CallService$$Lambda$45(callService, intent);
    }

    @Override
    public void run() {
        this.callService.receiveDisconnectTCP_(this.intent);
    }
}
