/*
 * Declares the single hook through which a frame is handed the bitmap that masks its views.
 */
package me.torrenor.mobilecg.gameengine.opengl;

/**
 * A frame whose views can be masked by a bitmap: the bitmap's alpha decides how much of each
 * pixel shows.
 */
public interface MaskInterface {

    void setMaskBitmap(BitmapData bitmapData);
}
