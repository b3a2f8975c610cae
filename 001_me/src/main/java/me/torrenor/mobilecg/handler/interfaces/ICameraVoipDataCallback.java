/*
 * Declares receivers for VoipImage frames, one for preview frames and one for decoded frames, plus
 * a flag that reports when the remote side's video turns on or off.
 */
package me.torrenor.mobilecg.handler.interfaces;

import me.torrenor.voip.VoipImage;

public interface ICameraVoipDataCallback {
    void onVoipPreviewDataCallback(VoipImage image);

    void onVoipDecodedDataCallback(VoipImage image);

    void remoteVideoChanged(boolean isVideoOn);
}
