/*
 * Declares one method that receives the current selection count as an int.
 */
package me.torrenor.mobilecg.listener;

/**
 * Receives the number of images selected so far.
 */
public interface ImageCountCallback {
    void onImageCount(int count);
}
