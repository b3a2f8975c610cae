/*
 * Holds a string and on run passes it to joinLiveVideo on the captured CallService. Unlike most
 * runnables here, the target method has no trailing underscore in its name.
 */
package me.torrenor.mobilecg.call;

final /* synthetic */ class JoinLiveVideoRunnable implements Runnable {
    private final /* synthetic */ CallService service;
    private final /* synthetic */ String text;

    private /* synthetic */ JoinLiveVideoRunnable(CallService service, String text) {
        this.service = service;
        this.text = text;
    }

    private static /* synthetic */ Runnable getLambda(CallService service, String text) {
        return new JoinLiveVideoRunnable(service, text);
    }

    public void run() {
        this.service.joinLiveVideo(this.text);
    }

    public static Runnable lambdaFactory$(CallService service, String text) {
        return getLambda(service, text);
    }
}
