/*
 * An invisible Drawable that passes level changes to an ImageStateCallback as a percentage.
 * Drawing, alpha and color filter do nothing, and it reports itself as transparent.
 */
package me.torrenor.mobilecg.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * The progress-bar drawable handed to an image hierarchy: it draws nothing itself and turns the
 * level the image pipeline sets (0 to 10000) into a percent for the callback, which draws the
 * progress its own way.
 */
public class CustomProgressbarDrawable extends Drawable {

    private final ImageStateCallback callback;

    public CustomProgressbarDrawable(ImageStateCallback callback) {
        this.callback = callback;
    }

    @Override
    protected boolean onLevelChange(int level) {
        if (callback != null) {
            // Integer division maps the 0 to 10000 level to 0 to 100; for example, level 4567
            // gives 45.
            callback.onProgress(level / 100);
        }
        // Returning true tells setLevel's caller that the drawable changed.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }
}
