package me.torrenor.mobilecg.utilscore.apng;

import android.graphics.Bitmap;

/**
 * Told of each APNG frame as it is composed.
 */
public interface ApngFrameCallback {
    /**
     * @param duration    the frame's delay in ms
     * @param frameBitmap the shared canvas of the full image; it changes with the next frame
     */
    void onFrameDecoded(int frameIndex, int duration, Bitmap frameBitmap, int totalFrames);
}
