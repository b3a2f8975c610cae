/*
 * Holds a boolean and on run passes it to switchCameraFrontBack_ on the captured CallService. The
 * flag is a primitive copied at creation, so later changes to the caller's variable do not affect
 * this runnable.
 */
package me.torrenor.mobilecg.call;

final /* synthetic */ class SwitchCameraFrontBackRunnable implements Runnable {
    private final /* synthetic */ CallService service;
    private final /* synthetic */ boolean flag;

    private /* synthetic */ SwitchCameraFrontBackRunnable(CallService service, boolean flag) {
        this.service = service;
        this.flag = flag;
    }

    private static /* synthetic */ Runnable getLambda(CallService service, boolean flag) {
        return new SwitchCameraFrontBackRunnable(service, flag);
    }

    public void run() {
        this.service.switchCameraFrontBack_(this.flag);
    }

    public static Runnable lambdaFactory$(CallService service, boolean flag) {
        return getLambda(service, flag);
    }
}
