/*
 * Holds a CallService and a DeviceTraversingResult, and on run passes that result to
 * getDeviceTraversingResp_. The result is kept by reference, so the service sees the object as it
 * is at run time, not as it was at creation.
 */
package me.torrenor.mobilecg.call;

import me.torrenor.mobilecg.net.protocol.DeviceTraversingResult;

final /* synthetic */ class GetDeviceTraversingResultRunnable implements Runnable {
    private final /* synthetic */ CallService service;
    private final /* synthetic */ DeviceTraversingResult result;

    private /* synthetic */ GetDeviceTraversingResultRunnable(CallService service, DeviceTraversingResult result) {
        this.service = service;
        this.result = result;
    }

    private static /* synthetic */ Runnable getLambda(CallService service, DeviceTraversingResult result) {
        return new GetDeviceTraversingResultRunnable(service, result);
    }

    public void run() {
        this.service.getDeviceTraversingResp_(this.result);
    }

    /**
     * Each call builds a fresh instance, so two calls with the same result give two distinct
     * runnables.
     */
    public static Runnable lambdaFactory$(CallService service, DeviceTraversingResult result) {
        return getLambda(service, result);
    }
}
