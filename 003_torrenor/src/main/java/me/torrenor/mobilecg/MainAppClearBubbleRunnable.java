/*
 * Defers a call to MainApp.clearBubblePopupHelperInstance_ as a Runnable, built only through the
 * two static factories.
 */
package me.torrenor.mobilecg;

final class MainAppClearBubbleRunnable implements Runnable {
    private final MainApp app;

    private MainAppClearBubbleRunnable(final MainApp app) {
        this.app = app;
    }

    private static Runnable get$Lambda(final MainApp app) {
        return new MainAppClearBubbleRunnable(app);
    }

    @Override
    public void run() {
        // A null app is stored unchecked and fails only here, at run time.
        app.clearBubblePopupHelperInstance_();
    }

    public static Runnable lambdaFactory$(final MainApp app) {
        return new MainAppClearBubbleRunnable(app);
    }
}
