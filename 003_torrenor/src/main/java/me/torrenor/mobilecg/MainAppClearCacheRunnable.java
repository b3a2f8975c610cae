/*
 * Defers a call to MainApp.checkAndClearCacheFolder_ as a Runnable; each factory call returns a
 * new instance.
 */
package me.torrenor.mobilecg;

final class MainAppClearCacheRunnable implements Runnable {
    private final MainApp app;

    private MainAppClearCacheRunnable(final MainApp app) {
        this.app = app;
    }

    private static Runnable get$Lambda(final MainApp app) {
        return new MainAppClearCacheRunnable(app);
    }

    @Override
    public void run() {
        // Each run repeats the call on the same stored app; nothing records earlier runs.
        app.checkAndClearCacheFolder_();
    }

    public static Runnable lambdaFactory$(final MainApp app) {
        return new MainAppClearCacheRunnable(app);
    }
}
