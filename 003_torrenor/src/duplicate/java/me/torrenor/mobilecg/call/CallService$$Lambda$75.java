/*
 * Packages a later call to startLineVideo. lambdaFactory$ stores a CallService and a
 * LiveVideoInfo, and run passes that object unchanged to the service each time it runs.
 */
package me.torrenor.mobilecg.call;

import me.torrenor.mobilecg.net.protocol.LiveVideoInfo;

/**
 * Defers startLineVideo with the LiveVideoInfo captured at creation.
 */
final class CallService$$Lambda$75 implements Runnable {
    private final CallService callService;
    /**
     * This is the caller's LiveVideoInfo reference, not a copy. If the object's fields change
     * between creation and run, startLineVideo sees the new values.
     */
    private final LiveVideoInfo liveVideoInfo;

    private CallService$$Lambda$75(CallService callService, LiveVideoInfo liveVideoInfo) {
        this.callService = callService;
        this.liveVideoInfo = liveVideoInfo;
    }

    private static Runnable get$Lambda(CallService callService, LiveVideoInfo liveVideoInfo) {
        return new CallService$$Lambda$75(callService, liveVideoInfo);
    }

    @Override
    public void run() {
        this.callService.startLineVideo(this.liveVideoInfo);
    }

    public static Runnable lambdaFactory$(CallService callService, LiveVideoInfo liveVideoInfo) {
        return new CallService$$Lambda$75(callService, liveVideoInfo);
    }
}
