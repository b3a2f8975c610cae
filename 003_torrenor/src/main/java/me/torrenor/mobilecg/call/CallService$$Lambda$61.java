/*
 * Attaches onFloatViewTouch to a View as its touch listener and binds one
 * WindowManager.LayoutParams object to it, so the handler gets those params with each view and
 * event.
 */
package me.torrenor.mobilecg.call;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Touch listener that forwards each event, together with the captured layout params, to
 * onFloatViewTouch.
 */
final class CallService$$Lambda$61 implements View.OnTouchListener {
    private final CallService callService;
    /**
     * The same LayoutParams object is handed over on every touch, so a change the handler makes to
     * it is seen on the next event.
     */
    private final WindowManager.LayoutParams layoutParams;

    private CallService$$Lambda$61(CallService callService, WindowManager.LayoutParams layoutParams) {
        this.callService = callService;
        this.layoutParams = layoutParams;
    }

    private static View.OnTouchListener get$Lambda(CallService callService, WindowManager.LayoutParams layoutParams) {
        return new CallService$$Lambda$61(callService, layoutParams);
    }

    public static View.OnTouchListener lambdaFactory$(CallService callService, WindowManager.LayoutParams layoutParams) {
        return new CallService$$Lambda$61(callService, layoutParams);
    }

    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Android treats a true result as the event being consumed; the value comes straight from
        // onFloatViewTouch.
        return this.callService.onFloatViewTouch(this.layoutParams, view, motionEvent);
    }
}
