/*
 * Turns touches on a view into calls on CallService. Each touch goes to onFloatViewTouch along
 * with one WindowManager.LayoutParams captured at creation, so every event for this listener
 * shares that same params object.
 */
package me.torrenor.mobilecg.call;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

final /* synthetic */ class FloatViewOnTouchListener implements View.OnTouchListener {
    private final /* synthetic */ CallService service;
    private final /* synthetic */ WindowManager.LayoutParams params;

    private /* synthetic */ FloatViewOnTouchListener(CallService service, WindowManager.LayoutParams params) {
        this.service = service;
        this.params = params;
    }

    private static /* synthetic */ View.OnTouchListener getLambda(CallService service, WindowManager.LayoutParams params) {
        return new FloatViewOnTouchListener(service, params);
    }

    /**
     * The service's boolean is returned unchanged. Under Android's touch contract, true means the
     * event is consumed, so the view's own onTouchEvent is not called for it.
     */
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return this.service.onFloatViewTouch(this.params, view, motionEvent);
    }

    public static View.OnTouchListener lambdaFactory$(CallService service, WindowManager.LayoutParams params) {
        return getLambda(service, params);
    }
}
