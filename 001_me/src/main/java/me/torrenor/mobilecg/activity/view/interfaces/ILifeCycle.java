/*
 * Five no-argument hooks that objects registered with ILifeCycleManager implement.
 */
package me.torrenor.mobilecg.activity.view.interfaces;

/**
 * activity life cycle callbacks
 */
public interface ILifeCycle {
    void onStart();
    void onStop();
    void onResume();
    void onPause();
    void onDestroy();
}
