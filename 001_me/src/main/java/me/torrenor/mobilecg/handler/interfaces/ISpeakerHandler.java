/*
 * Declares switching audio output by a pickup flag, and a check for whether an earphone is on.
 */
package me.torrenor.mobilecg.handler.interfaces;

public interface ISpeakerHandler {
    void changeSpeaker(boolean isPickup);

    boolean isEarphoneOn();
}
