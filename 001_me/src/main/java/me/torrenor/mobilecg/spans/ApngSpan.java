/*
 * Wraps an AnimationDrawable as an animated text span. The span registers itself as the drawable's
 * callback, so frame invalidations redraw the host view and frame scheduling goes through a
 * Handler. The animation restarts on attach and resume and stops on detach and pause, and no frame
 * is scheduled while the span is not running or is detached.
 */
package me.torrenor.mobilecg.spans;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

public class ApngSpan extends AnimationSpan implements Drawable.Callback {

    private AnimationDrawable drawable;
    private int w;
    private int h;
    private Handler handler;

    public ApngSpan(AnimationDrawable drawable, View view, int size, boolean canSpanWhenSelect) {
        this(drawable, view, size, size, canSpanWhenSelect);
    }

    public ApngSpan(AnimationDrawable drawable, View view, int size) {
        this(drawable, view, size, true);
    }

    public ApngSpan(AnimationDrawable drawable, View view, int width, int height, boolean canSpanWhenSelect) {
        super(view, width, canSpanWhenSelect);
        w = width;
        h = height;
        this.drawable = drawable;
        this.drawable.setCallback(this);
        this.drawable.setBounds(0, 0, w, h);

        // new Handler() binds to the constructing thread's Looper, so the span must be built on a
        // thread that has one, normally the UI thread.
        handler = new Handler();
        // Stopping before starting makes the animation restart from its first frame even if the
        // drawable was already running.
        drawable.stop();
        drawable.start();
    }


    @Override
    public void onViewAttachedToWindow(View v) {
        super.onViewAttachedToWindow(v);
        drawable.stop();
        drawable.start();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        super.onViewDetachedFromWindow(v);
        drawable.stop();
    }

    @Override
    public Drawable getDrawable() {
        // Bounds are applied again on every request so the span always draws at w by h.
        drawable.setBounds(0, 0, w, h);
        return drawable;
    }
    
    @Override
    public void invalidateDrawable(Drawable who) {
        if (view != null) {
            view.invalidate();
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        if (!running || detached) {
            return;
        }

        // Posting with the drawable as the token lets unscheduleDrawable remove exactly the frames
        // this drawable queued.
        handler.postAtTime(what, who, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        handler.removeCallbacks(what, who);
    }

    @Override
    public void resume() {
        super.resume();
        if (detached) {
            return;
        }
        drawable.stop();
        drawable.start();
    }

    @Override
    public void pause() {
        super.pause();
        drawable.stop();
    }
}
