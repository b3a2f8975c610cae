/*
 * Camera preview built on IOpenGLView; its on, off, start, stop and listener setters return the
 * preview itself so that calls can chain.
 */
package me.torrenor.mobilecg.activity.view.interfaces;

public interface ICameraPreview extends IOpenGLView {
    ICameraPreview stopPreview();
    ICameraPreview turnOff();
    ICameraPreview turnOn();
    ICameraPreview setPreviewListener(ICameraPreviewData previewListener);
    ICameraPreview startPreview();
    void addView();
    void removeView();
    void destroy();
    void setVisibility(boolean visibility);
    void setVideoAlpha(float alpha);
}
