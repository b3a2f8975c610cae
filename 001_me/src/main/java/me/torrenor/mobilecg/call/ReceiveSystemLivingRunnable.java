/*
 * Runs onReceiveSystemLiving_ on one CallService. The service is captured when the object is
 * built, and each run calls that method on it with no arguments.
 */
package me.torrenor.mobilecg.call;

final /* synthetic */ class ReceiveSystemLivingRunnable implements Runnable {
    private final /* synthetic */ CallService service;

    private /* synthetic */ ReceiveSystemLivingRunnable(CallService service) {
        this.service = service;
    }

    private static /* synthetic */ Runnable getLambda(CallService service) {
        return new ReceiveSystemLivingRunnable(service);
    }

    public void run() {
        this.service.onReceiveSystemLiving_();
    }

    public static Runnable lambdaFactory$(CallService service) {
        return getLambda(service);
    }
}
