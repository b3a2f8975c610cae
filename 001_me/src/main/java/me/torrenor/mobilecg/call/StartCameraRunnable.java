/*
 * Holds a CallService and a raw Map, and on run hands that map to startCamera_. The map is kept by
 * reference, not copied, so later changes to its entries are seen.
 */
package me.torrenor.mobilecg.call;

import java.util.Map;

final /* synthetic */ class StartCameraRunnable implements Runnable {
    private final /* synthetic */ CallService service;
    private final /* synthetic */ Map map;

    private /* synthetic */ StartCameraRunnable(CallService service, Map map) {
        this.service = service;
        this.map = map;
    }

    private static /* synthetic */ Runnable getLambda(CallService service, Map map) {
        return new StartCameraRunnable(service, map);
    }

    public void run() {
        this.service.startCamera_(this.map);
    }

    public static Runnable lambdaFactory$(CallService service, Map map) {
        return getLambda(service, map);
    }
}
