/*
 * Runs busyCall_ on one CallService. The service is captured when the object is built, and each
 * run calls that method on it with no arguments.
 */
package me.torrenor.mobilecg.call;

final /* synthetic */ class BusyCallRunnable implements Runnable {
    private final /* synthetic */ CallService service;

    private /* synthetic */ BusyCallRunnable(CallService service) {
        this.service = service;
    }

    private static /* synthetic */ Runnable getLambda(CallService service) {
        return new BusyCallRunnable(service);
    }

    public void run() {
        this.service.busyCall_();
    }

    public static Runnable lambdaFactory$(CallService service) {
        return getLambda(service);
    }
}
