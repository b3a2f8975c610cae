/*
 * Outcome callback with two paths: onComplete when the operation succeeds, or onError with an int
 * code.
 */
package me.torrenor.mobilecg.handler.interfaces;

/**
 * Result of an asynchronous media-engine operation (stop camera, stop preview, close camera).
 */
public interface VoipComplete {
    void onComplete();

    void onError(int code);
}
