/*
 * Declares no-argument lock, unlock and waitLock methods, plus an available check returning a
 * boolean.
 */
package me.torrenor.mobilecg.handler.interfaces;

public interface IDevice {
    void lock();

    void unlock();

    void waitLock();

    boolean available();
}
