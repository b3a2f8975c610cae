package me.torrenor.mobilecg.call;

import me.torrenor.mobilecg.net.protocol.LiveVideoInfo;

/**
 * Runnable holding a CallService and a LiveVideoInfo; running it passes that info to
 * _lambda$startLineVideo$252.
 */
final class CallService$$Lambda$74 implements Runnable {
    private final CallService arg$1;
    private final LiveVideoInfo arg$2;

    private CallService$$Lambda$74(CallService callService, LiveVideoInfo liveVideoInfo) {
        this.arg$1 = callService;
        this.arg$2 = liveVideoInfo;
    }

    private static Runnable get$Lambda(CallService callService, LiveVideoInfo liveVideoInfo) {
        return new CallService$$Lambda$74(callService, liveVideoInfo);
    }

    public void run() {
        this.arg$1.startLineVideo(this.arg$2);
    }

    /**
     * Returns a new instance on every call; nothing is cached.
     */
    public static Runnable lambdaFactory$(CallService callService, LiveVideoInfo liveVideoInfo) {
        return new CallService$$Lambda$74(callService, liveVideoInfo);
    }
}
