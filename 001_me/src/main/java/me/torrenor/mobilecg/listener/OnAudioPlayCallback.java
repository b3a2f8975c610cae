/*
 * Reports a DuduMessage's playback start, stop, progress as a double, and UI refresh requests.
 */
package me.torrenor.mobilecg.listener;

import me.torrenor.mobilecg.database.entity.DuduMessage;

public interface OnAudioPlayCallback
{
    void playStarted(DuduMessage msg);

    void playStopped(DuduMessage msg);

    void onProgress(DuduMessage msg, double progress);

    void updateUi(DuduMessage msg);
}
