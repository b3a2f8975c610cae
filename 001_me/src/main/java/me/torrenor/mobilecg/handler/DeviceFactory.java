/*
 * Hands out one of three DeviceHandler instances built once at class load, keyed by a name
 * constant, so every caller asking for the same name shares one object.
 */
package me.torrenor.mobilecg.handler;

import me.torrenor.mobilecg.handler.interfaces.IDevice;

public class DeviceFactory {
    private static IDevice audioRecordDevice = new DeviceHandler();
    private static IDevice audioPlayDevice = new DeviceHandler();
    private static IDevice viberateDevice = new DeviceHandler();
    public static final String DEVICE_AUDIO_PLAY = "audio_play";
    public static final String DEVICE_AUDIO_RECORD = "audio_record";
    public static final String DEVICE_VIBERATE = "viberate";

    /**
     * Matching is exact and case-sensitive; unknown names return null, and a null name throws
     * NullPointerException.
     */
    public static IDevice getDevice(String name) {
        if (name.equals(DEVICE_AUDIO_RECORD)) {
            return audioRecordDevice;
        }
        if (name.equals(DEVICE_AUDIO_PLAY)) {
            return audioPlayDevice;
        }
        return name.equals(DEVICE_VIBERATE) ? viberateDevice : null;
    }
}
