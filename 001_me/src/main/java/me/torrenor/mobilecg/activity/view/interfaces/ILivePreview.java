/*
 * Live preview that adds switch-to-live and start-living callbacks to IAbstractLivePreview.
 */
package me.torrenor.mobilecg.activity.view.interfaces;

public interface ILivePreview extends IAbstractLivePreview {
    void switchToLive();
    void handleStartLiving();
}
