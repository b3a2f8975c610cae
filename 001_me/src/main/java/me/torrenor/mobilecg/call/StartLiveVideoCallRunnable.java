/*
 * Runs startLiveVideoCall_ on one CallService. The service is captured when the object is built,
 * and each run calls that method on it with no arguments.
 */
package me.torrenor.mobilecg.call;

final /* synthetic */ class StartLiveVideoCallRunnable implements Runnable {
    private final /* synthetic */ CallService service;

    private /* synthetic */ StartLiveVideoCallRunnable(CallService service) {
        this.service = service;
    }

    private static /* synthetic */ Runnable getLambda(CallService service) {
        return new StartLiveVideoCallRunnable(service);
    }

    public void run() {
        this.service.startLiveVideoCall_();
    }

    public static Runnable lambdaFactory$(CallService service) {
        return getLambda(service);
    }
}
