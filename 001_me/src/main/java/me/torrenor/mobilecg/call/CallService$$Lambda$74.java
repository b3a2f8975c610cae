/*
 * Defers a call to CallService.startLineVideo, passing the LiveVideoInfo fixed when lambdaFactory$
 * built the object. Because only the reference is held, startLineVideo sees any changes made to
 * that info object between creation and run, and every run passes the same object again.
 */
package me.torrenor.mobilecg.call;

import me.torrenor.mobilecg.net.protocol.LiveVideoInfo;

/**
 * Runnable holding a CallService and a LiveVideoInfo; running it passes that info to
 * startLineVideo.
 */
final class CallService$$Lambda$74 implements Runnable {
    private final CallService callService;
    private final LiveVideoInfo liveVideoInfo;

    private CallService$$Lambda$74(CallService callService, LiveVideoInfo liveVideoInfo) {
        this.callService = callService;
        this.liveVideoInfo = liveVideoInfo;
    }

    private static Runnable get$Lambda(CallService callService, LiveVideoInfo liveVideoInfo) {
        return new CallService$$Lambda$74(callService, liveVideoInfo);
    }

    public void run() {
        this.callService.startLineVideo(this.liveVideoInfo);
    }

    public static Runnable lambdaFactory$(CallService callService, LiveVideoInfo liveVideoInfo) {
        return new CallService$$Lambda$74(callService, liveVideoInfo);
    }
}
