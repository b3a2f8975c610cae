/*
 * A Runnable bound to one MissCallNotificationHandler that calls its cancelMissCallNotification_
 * when run, so that call can be passed wherever a Runnable is accepted.
 */
package me.torrenor.mobilecg.handler;

final /* synthetic */ class MissCallNotificationHandler$$Lambda$1 implements Runnable {
    private final MissCallNotificationHandler handler;

    private MissCallNotificationHandler$$Lambda$1(MissCallNotificationHandler missCallNotificationHandler) {
        this.handler = missCallNotificationHandler;
    }

    private static Runnable get$Lambda(MissCallNotificationHandler missCallNotificationHandler) {
        return new MissCallNotificationHandler$$Lambda$1(missCallNotificationHandler);
    }

    /**
     * Each call returns a new instance holding the given handler.
     */
    public static Runnable lambdaFactory$(MissCallNotificationHandler missCallNotificationHandler) {
        return new MissCallNotificationHandler$$Lambda$1(missCallNotificationHandler);
    }

    @Override
    public void run() {
        this.handler.cancelMissCallNotification_();
    }
}
