package me.torrenor.mobilecg.call;

import me.torrenor.mobilecg.net.protocol.LiveVideoInfo;

/**
 * Defers _lambda$startLineVideo$42 with the LiveVideoInfo captured at creation.
 */
final class CallService$$Lambda$75 implements Runnable {
    private final CallService arg$1;
    private final LiveVideoInfo arg$2;

    /**
     * The info object is stored by reference, so changes to it before run() are what the callee
     * sees.
     */
    private CallService$$Lambda$75(CallService callService, LiveVideoInfo liveVideoInfo) {
        this.arg$1 = callService;
        this.arg$2 = liveVideoInfo;
    }

    private static Runnable get$Lambda(CallService callService, LiveVideoInfo liveVideoInfo) {
        return new CallService$$Lambda$75(callService, liveVideoInfo);
    }

    @Override
    public void run() {
        this.arg$1._lambda$startLineVideo$42(this.arg$2);
    }

    public static Runnable lambdaFactory$(CallService callService, LiveVideoInfo liveVideoInfo) {
        return new CallService$$Lambda$75(callService, liveVideoInfo);
    }
}
