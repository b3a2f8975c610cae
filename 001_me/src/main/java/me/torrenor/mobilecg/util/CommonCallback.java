/*
 * Single-method callback that passes one result of type T back to the waiting code.
 */
package me.torrenor.mobilecg.util;

/**
 * Hands one result to the code that waits for it.
 */
public interface CommonCallback<T> {
    void callback(T result);
}
