/*
 * Lets an animation be duplicated: clone builds a new instance, copies the bounds, then copyFrames
 * adds frames and the one-shot flag taken from this drawable.
 */
package me.torrenor.mobilecg.drawables;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class CloneableaAnimationDrawable extends AnimationDrawable implements Cloneable {

    @Override
    public CloneableaAnimationDrawable clone() {
        try {
            CloneableaAnimationDrawable clonedDrawable = new CloneableaAnimationDrawable();
            clonedDrawable.setBounds(copyBounds());
            copyFrames(clonedDrawable, this);
            return clonedDrawable;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only BitmapDrawable frames are carried over, each wrapped in a new BitmapDrawable over the
     * same Bitmap with its original duration; with three frames where one is not a bitmap, the
     * clone gets two.
     */
    private void copyFrames(AnimationDrawable dst, AnimationDrawable src) {
        int n = src.getNumberOfFrames();
        for (int i = 0; i < n; i++) {
            Drawable frame = src.getFrame(i);
            int duration = src.getDuration(i);

            if (frame instanceof BitmapDrawable) {
                BitmapDrawable newFrame = new BitmapDrawable(((BitmapDrawable) frame).getBitmap());
                dst.addFrame(newFrame, duration);
            }
        }
        dst.setOneShot(src.isOneShot());
    }
}
