/*
 * Pairs one composed frame bitmap with its delay, as stored and returned by GifDrawable.
 */
package com.galvanix.gifview;

import android.graphics.Bitmap;

/**
 * One fully composed frame of a GIF and how long it stays on screen, in milliseconds.
 */
public class GifFrame {
    public final Bitmap image;
    public final int delay;

    public GifFrame(Bitmap image, int delay) {
        this.image = image;
        this.delay = delay;
    }
}
