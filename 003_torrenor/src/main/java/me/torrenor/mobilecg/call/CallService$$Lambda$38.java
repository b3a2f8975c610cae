/*
 * Wraps onReceiveSystemCallComming_ in a Runnable bound to one CallService, so any executor or
 * handler that accepts a Runnable can trigger it.
 */
package me.torrenor.mobilecg.call;

final class CallService$$Lambda$38 implements Runnable {
    private final CallService callService;

    private CallService$$Lambda$38(CallService callService) {
        this.callService = callService;
    }

    private static Runnable get$Lambda(CallService callService) {
        return new CallService$$Lambda$38(callService);
    }

    public static Runnable lambdaFactory$(CallService callService) {
        // Each call yields a fresh wrapper around the given service.
        return new CallService$$Lambda$38(callService);
    }

    @Override
    public void run() {
        this.callService.onReceiveSystemCallComming_();
    }
}
