/*
 * Holds a CallService and a raw Map, and on run hands that map to delayStartCamera_. The map is
 * kept by reference, not copied, so entries changed after creation are what the later run sees.
 */
package me.torrenor.mobilecg.call;

import java.util.Map;

final /* synthetic */ class DelayStartCameraRunnable implements Runnable {
    private final /* synthetic */ CallService service;
    private final /* synthetic */ Map map;

    private /* synthetic */ DelayStartCameraRunnable(CallService service, Map map) {
        this.service = service;
        this.map = map;
    }

    private static /* synthetic */ Runnable getLambda(CallService service, Map map) {
        return new DelayStartCameraRunnable(service, map);
    }

    public void run() {
        this.service.delayStartCamera_(this.map);
    }

    public static Runnable lambdaFactory$(CallService service, Map map) {
        return getLambda(service, map);
    }
}
