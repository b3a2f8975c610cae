/*
 * Bundles four arguments with a CallService: an int, a string, a byte array and a second string.
 * On run it passes them to missVideoCall_ in exactly the order they were captured. The array is
 * held by reference, not copied.
 */
package me.torrenor.mobilecg.call;

final /* synthetic */ class MissVideoCallRunnable implements Runnable {
    private final /* synthetic */ CallService service;
    private final /* synthetic */ int number;
    private final /* synthetic */ String text;
    private final /* synthetic */ byte[] data;
    private final /* synthetic */ String extraText;

    private /* synthetic */ MissVideoCallRunnable(CallService service, int number, String text, byte[] data, String extraText) {
        this.service = service;
        this.number = number;
        this.text = text;
        this.data = data;
        this.extraText = extraText;
    }

    private static /* synthetic */ Runnable getLambda(CallService service, int number, String text, byte[] data, String extraText) {
        return new MissVideoCallRunnable(service, number, text, data, extraText);
    }

    /**
     * The two strings share a type, so swapping text and extraText here would still compile but
     * would give the service the wrong values.
     */
    public void run() {
        this.service.missVideoCall_(this.number, this.text, this.data, this.extraText);
    }

    public static Runnable lambdaFactory$(CallService service, int number, String text, byte[] data, String extraText) {
        return getLambda(service, number, text, data, extraText);
    }
}
