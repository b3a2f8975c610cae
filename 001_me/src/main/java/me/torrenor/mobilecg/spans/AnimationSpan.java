/*
 * Keeps two flags that a subclass's frame loop reads: whether the host view is attached, and
 * whether animation is allowed. The constructor registers the listener that keeps detached
 * current.
 */
package me.torrenor.mobilecg.spans;

import android.text.style.DynamicDrawableSpan;
import android.view.View;

/**
 * Base of the animated face spans (GIF, APNG) shown in a view. It listens to the view's window
 * attach state, so a subclass stops its frame loop while the view is detached, and keeps a running
 * flag that pause and resume switch (FaceUtils pauses all spans of a screen together).
 */
public abstract class AnimationSpan extends SizableImageSpan implements View.OnAttachStateChangeListener {

    protected View view;
    protected volatile boolean detached;
    protected volatile boolean running = true;

    public AnimationSpan(View view, int size, boolean withGap) {
        // No drawable is passed here; subclasses supply their frames by overriding getDrawable.
        super(null, DynamicDrawableSpan.ALIGN_BOTTOM, size, withGap);
        this.view = view;
        if (view != null) {
            // Seeded from the view's present state because the listener reports only later
            // changes.
            detached = !view.isAttachedToWindow();
            view.addOnAttachStateChangeListener(this);
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        detached = false;
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        detached = true;
    }

    public void resume() {
        running = true;
    }

    public void pause() {
        running = false;
    }
}
