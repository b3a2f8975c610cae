/*
 * Declares one query that returns this device's processor capacity as an int.
 */
package me.torrenor.mobilecg.handler.interfaces;

public interface IPhoneHandler {
    int getLocalCpuCapacity();
}
