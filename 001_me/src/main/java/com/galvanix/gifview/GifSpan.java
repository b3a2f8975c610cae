/*
 * Animates a GIF inside text by having each span repeatedly advance a frame index and redraw its
 * host view. Each span registers itself in a set kept on the view's tag. A handler then runs this
 * span, which advances the frame, invalidates the view and re-posts itself after the next frame's
 * delay. getDrawable renders whichever frame the index points at, while attach/detach and
 * pause/resume start or cancel the pending run.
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

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.spans.AnimationSpan;
import me.torrenor.mobilecg.util.Utils;

public class GifSpan extends AnimationSpan implements Runnable {

	private GifDrawable drawable;
	Context context;

	private int currentFrame;

	Handler handler;

	public GifSpan(Context context, GifDrawable d, View view, int size, boolean directScale) {
		super(view, size, directScale);
		this.drawable = d;
		this.context = context;
		this.currentFrame = 0;
		if (view != null) {
			// All spans built for the same view share this one set, and run keeps rescheduling
			// only while this span is still in the set read back from the tag.
			Set<GifSpan> gifSpans = (Set<GifSpan>) view.getTag(R.id.id_gif_set);
			if (gifSpans == null) {
				gifSpans = new HashSet<GifSpan>();
			}
			gifSpans.add(this);

			view.setTag(R.id.id_gif_set, gifSpans);
		}


		// Handler() binds to the looper of the constructing thread, and the first frame step
		// happens 500 ms later.
		handler = new Handler();
		handler.removeCallbacks(this);
		handler.postDelayed(this, 500);

	}

	public GifSpan(Context context, GifDrawable d, View view, int size) {
		this(context, d, view, size, true);
	}

	@Override
	public void onViewAttachedToWindow(View v) {
		super.onViewAttachedToWindow(v);
		if (handler != null) {
			// Removing before posting keeps at most one pending run of this span, even if attach
			// fires repeatedly.
			handler.removeCallbacks(this);
			handler.postDelayed(this, 500);
		}
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
		super.onViewDetachedFromWindow(v);
		if (handler != null) {
			handler.removeCallbacks(this);
		}
	}

	@Override
    public void run() {
		// Playback stops rescheduling on a missing view, a detached or paused span, or a span no
		// longer in the view's set; resume or re-attach is needed to post it again.
		if ( view != null) {
			if (detached) {
				GifUtils.log("gif span - view is detached");
				return;
			}
			if (!running) {
				Utils.debug("gif span paused");
				return;
			}
			Set<GifSpan> gifSpans = (Set<GifSpan>) view.getTag(R.id.id_gif_set);
			if (gifSpans != null && gifSpans.contains(this)) {
				GifFrame gifFrame = drawable.getFrame(currentFrame);
				// The delay used is the next frame's, because after the increment that frame is
				// what the next draw shows; for example, showing frame 3 moves the index to 4 and
				// waits frame 4's delay.
				GifFrame nextFrame = drawable.getFrame(currentFrame+1);
				int delay = 100;
				if (gifFrame != null) {
					currentFrame++;
					delay = nextFrame.delay;
					view.invalidate();
				} else {
					// frame not available yet; keep polling so playback can continue later
					GifUtils.log("frame is null");
				}
				// A zero delay would re-run immediately, so it falls back to 100 ms, the same
				// interval used while frames are still missing.
				if (delay == 0) {
					delay = 100;
				}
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
		GifFrame frame = drawable.getFrame(currentFrame);
		// A new BitmapDrawable is built on every call, sized to a size by size square regardless
		// of the frame's own dimensions.
		BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), frame.image);
		bitmapDrawable.setBounds(0, 0, size, size);
		return bitmapDrawable;
	}

	@Override
	public void resume() {
		super.resume();
		if (detached) return;
		// Resuming a detached span posts nothing, so playback waits for onViewAttachedToWindow
		// instead.
		handler.removeCallbacks(this);
		handler.postDelayed(this, 500);
	}

	@Override
	public void pause() {
		super.pause();
		handler.removeCallbacks(this);
	}


}
