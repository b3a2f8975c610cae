/*
 * Runs switchCamera_ on one CallService. The service is captured when the object is built, and
 * each run calls that method on it with no arguments.
 */
package me.torrenor.mobilecg.call;

final /* synthetic */ class SwitchCameraRunnable implements Runnable {
    private final /* synthetic */ CallService service;

    private /* synthetic */ SwitchCameraRunnable(CallService service) {
        this.service = service;
    }

    private static /* synthetic */ Runnable getLambda(CallService service) {
        return new SwitchCameraRunnable(service);
    }

    public void run() {
        this.service.switchCamera_();
    }

    public static Runnable lambdaFactory$(CallService service) {
        return getLambda(service);
    }
}
