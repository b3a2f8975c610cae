/*
 * Tracks one busy flag under the object's monitor: lock sets it without waiting, unlock clears it
 * and wakes every thread in waitLock, and waitLock loops until the flag is clear.
 */
package me.torrenor.mobilecg.handler;

import me.torrenor.mobilecg.handler.interfaces.IDevice;

/**
 * A lock over one shared device (audio play, audio record, vibrator): lock() takes it,
 * unlock() gives it back, waitLock() blocks until it is free (the caller then takes it).
 */
public class DeviceHandler implements IDevice {

    private boolean locked = false;

    @Override
    public synchronized void lock() {
        locked = true;
    }

    @Override
    public synchronized void unlock() {
        locked = false;
        notifyAll();
    }

    @Override
    public synchronized void waitLock() {
        while (locked) {
            try {
                wait();
            } catch (InterruptedException e) {
                // On interrupt the thread's interrupt flag is restored and waitLock returns at
                // once, possibly while the device is still locked.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @Override
    public synchronized boolean available() {
        return !locked;
    }
}
