/*
 * Runs onUserReject_ on one CallService. The service is captured when the object is built, and
 * each run calls that method on it with no arguments.
 */
package me.torrenor.mobilecg.call;

final /* synthetic */ class UserRejectRunnable implements Runnable {
    private final /* synthetic */ CallService service;

    private /* synthetic */ UserRejectRunnable(CallService service) {
        this.service = service;
    }

    private static /* synthetic */ Runnable getLambda(CallService service) {
        return new UserRejectRunnable(service);
    }

    public void run() {
        this.service.onUserReject_();
    }

    public static Runnable lambdaFactory$(CallService service) {
        return getLambda(service);
    }
}
