/*
 * Declares one method that passes the tapped view and the point as two floats.
 */
package me.torrenor.mobilecg.listener;

import android.view.View;

/**
 * A single tap on a photo view, with the tapped point in image coordinates.
 */
public interface OnPhotoTapListener {
    void onPhotoTap(View view, float x, float y);
}
