/*
 * Holds a string and a byte array and, on run, passes both to liveVideoHangup_ on the captured
 * CallService. The array is kept by reference, not copied, so any writes to it between creation
 * and run reach the service.
 */
package me.torrenor.mobilecg.call;

final /* synthetic */ class LiveVideoHangupRunnable implements Runnable {
    private final /* synthetic */ CallService service;
    private final /* synthetic */ String text;
    private final /* synthetic */ byte[] data;

    private /* synthetic */ LiveVideoHangupRunnable(CallService service, String text, byte[] data) {
        this.service = service;
        this.text = text;
        this.data = data;
    }

    private static /* synthetic */ Runnable getLambda(CallService service, String text, byte[] data) {
        return new LiveVideoHangupRunnable(service, text, data);
    }

    public void run() {
        this.service.liveVideoHangup_(this.text, this.data);
    }

    public static Runnable lambdaFactory$(CallService service, String text, byte[] data) {
        return getLambda(service, text, data);
    }
}
