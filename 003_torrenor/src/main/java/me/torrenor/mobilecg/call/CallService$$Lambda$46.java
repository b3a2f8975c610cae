/*
 * Carries a DeviceTraversingResult to getDeviceTraversingResp_ through a Runnable, so the result
 * is handled wherever and whenever that Runnable is later executed.
 */
package me.torrenor.mobilecg.call;

import me.torrenor.mobilecg.net.protocol.DeviceTraversingResult;

/**
 * Runs getDeviceTraversingResp_ with the result captured at construction.
 */
final class CallService$$Lambda$46 implements Runnable {
    private final CallService callService;
    /**
     * Stored exactly as given, null included; the object is not copied, so any change made to it
     * before run is visible to the handler.
     */
    private final DeviceTraversingResult deviceTraversingResult;

    private CallService$$Lambda$46(CallService callService, DeviceTraversingResult deviceTraversingResult) {
        this.callService = callService;
        this.deviceTraversingResult = deviceTraversingResult;
    }

    private static Runnable get$Lambda(CallService callService, DeviceTraversingResult deviceTraversingResult) {
        return new CallService$$Lambda$46(callService, deviceTraversingResult);
    }

    public static Runnable lambdaFactory$(CallService callService, DeviceTraversingResult deviceTraversingResult) {
        return new CallService$$Lambda$46(callService, deviceTraversingResult);
    }

    @Override
    public void run() {
        this.callService.getDeviceTraversingResp_(this.deviceTraversingResult);
    }
}
