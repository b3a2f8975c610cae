/*
 * Callback for image loading: onProgress takes 0 to 100, onSuccess gets the displayed and actual
 * sizes, and other calls report failure and release.
 */
package me.torrenor.mobilecg.views;

/**
 * Told how loading an image into a view goes: download progress in percent, success with the
 * display and image sizes, failure, and release of the image.
 */
public interface ImageStateCallback {

    void onProgress(int progress);

    void onSuccess(int displayWidth, int displayHeight, int imageWidth, int imageHeight);

    void onFailure();

    void onRelease();
}
