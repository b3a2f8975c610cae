/*
 * A one-method callback that hands each preview image over as a VoipImage.
 */
package me.torrenor.mobilecg.activity.view.interfaces;

import me.torrenor.voip.VoipImage;

/**
 * Receives the camera preview frames of an ICameraPreview.
 */
public interface ICameraPreviewData {
    void onPreviewFrame(VoipImage out);
}
