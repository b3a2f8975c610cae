/*
 * View hooks for show, hide, camera status, state and proximity changes, exit and waitClose.
 */
package me.torrenor.mobilecg.activity.view.interfaces;

public interface IView {
    void show();
    void hide();
    void showCameraStatus(boolean cameraOn);
    void onStateChanged();
    void onPeerProximityChanged();
    void exit();
    void waitClose();
}
