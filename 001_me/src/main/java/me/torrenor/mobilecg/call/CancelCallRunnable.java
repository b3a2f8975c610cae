/*
 * Runs cancelCall_ on one CallService. The service is captured when the object is built, and each
 * run calls that method on it with no arguments.
 */
package me.torrenor.mobilecg.call;

final /* synthetic */ class CancelCallRunnable implements Runnable {
    private final /* synthetic */ CallService service;

    private /* synthetic */ CancelCallRunnable(CallService service) {
        this.service = service;
    }

    private static /* synthetic */ Runnable getLambda(CallService service) {
        return new CancelCallRunnable(service);
    }

    public void run() {
        this.service.cancelCall_();
    }

    public static Runnable lambdaFactory$(CallService service) {
        return getLambda(service);
    }
}
