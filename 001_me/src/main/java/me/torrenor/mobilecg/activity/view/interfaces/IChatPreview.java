/*
 * Chat live preview that adds redraw and connection-change callbacks to IAbstractLivePreview.
 */
package me.torrenor.mobilecg.activity.view.interfaces;

public interface IChatPreview extends IAbstractLivePreview {
    void invalidate();
    void handleConnectionChanged(boolean received);
}
