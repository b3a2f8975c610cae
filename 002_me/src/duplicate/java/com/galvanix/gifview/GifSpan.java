/*
 * Animates a GIF inside a text span by having the span post itself as a Runnable on a Handler,
 * advancing a frame index and invalidating the host view on each tick, while getDrawable wraps the
 * current frame's bitmap at size by size. Every span registers itself in a Set stored as a tag on
 * its view, and a tick keeps the loop going only while the span is still in that set, the view is
 * attached and running is true. Attaching or resuming restarts the loop after 500 ms, and
 * detaching or pausing removes the pending tick.
 */
package com.galvanix.gifview;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

import me.torrenor.mobilecg.spans.AnimationSpan;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.utilscore.R;

public class GifSpan extends AnimationSpan implements Runnable {

    private GifDrawable drawable = null;
    private int currentFrame = 0;
    Context context = null;

    Handler handler = null;

    public GifSpan(Context context, GifDrawable drawable, View view, int size) {
        this(context, drawable, view, size, true);
    }

    public GifSpan(Context context, GifDrawable drawable, View view, int size, boolean draw) {
        super(view, size, draw);
        this.drawable = drawable;
        this.context = context;
        currentFrame = 0;

        if (view != null) {
            // The set is shared by every GifSpan on the same view and is stored back under the
            // tag; a span taken out of it stops at its next tick.
            Set<GifSpan> spans = (Set<GifSpan>) view.getTag(R.id.id_gif_set);
            if (spans == null) {
                spans = new HashSet<>();
            }
            spans.add(this);
            view.setTag(R.id.id_gif_set, spans);
        }

        // A no-argument Handler binds to the constructing thread's Looper, so each tick runs on
        // that thread.
        handler = new Handler();

        // Removing first leaves at most one pending tick for this span, so repeated starts cannot
        // speed up the animation.
        handler.removeCallbacks(this);
        handler.postDelayed(this, 500);
    }

    public void onViewAttachedToWindow(View view) {
        super.onViewAttachedToWindow(view);
        if (handler != null) {
            handler.removeCallbacks(this);
            handler.postDelayed(this, 500);
        }
    }

    public void onViewDetachedFromWindow(View view) {
        super.onViewDetachedFromWindow(view);
        if (handler != null) {
            handler.removeCallbacks(this);
        }
    }

    public void run() {

        if (view != null) {
            if (detached) {
                GifUtils.log("gif span - view is detached");
                return;
            }
            if (!running) {
                Utils.debug("gif span paused");
                return;
            }
            Set<GifSpan> spans = (Set<GifSpan>) view.getTag(R.id.id_gif_set);
            if (spans != null && spans.contains(this)) {
                // Fallback interval of 100 ms, used when the current frame is missing.
                int delay = 100;
                GifFrame frame = drawable.getFrame(currentFrame);
                GifFrame next = drawable.getFrame(currentFrame + 1);
                if (frame != null) {
                    currentFrame++;
                    // The wait comes from the frame just reached: if next.delay is 40, the
                    // following tick comes 40 ms later; a zero delay is raised to 100 below.
                    delay = next.delay;
                    view.invalidate();
                } else {
                    GifUtils.log("frame is null");
                }

                if (delay == 0) delay = 100;
                // Re-posted even when the frame was null, so the span keeps polling.
                handler.postDelayed(this, delay);
            } else {
                Log.d("GIF", "view changed");
            }
        } else {
            Log.d("GIF", "view is null");
        }
    }

    @Override
    public Drawable getDrawable() {
        // run advances currentFrame before invalidating, so each redraw shows the frame just
        // reached.
        GifFrame frame = drawable.getFrame(currentFrame);
        Drawable d = new BitmapDrawable(context.getResources(), frame.image);
        d.setBounds(0, 0, size, size);
        return d;
    }

    @Override
    public void resume() {
        super.resume();
        // While detached no tick is posted; onViewAttachedToWindow restarts the loop instead.
        if (detached) return;

        handler.removeCallbacks(this);
        handler.postDelayed(this, 500);
    }

    @Override
    public void pause() {
        super.pause();

        handler.removeCallbacks(this);
    }
}
