/*
 * A generic single-method callback, so it can be passed as a lambda where a value arrives later.
 */
package me.torrenor.mobilecg.handler;

/**
 * Callback that receives a value produced later or on another thread.
 */
public interface ObjectGetter<T> {
    void getter(T value);
}
