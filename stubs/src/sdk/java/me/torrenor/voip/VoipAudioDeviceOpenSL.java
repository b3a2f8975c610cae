// Stand-in for the media engine me.torrenor.voip (outside code, not available here): the backend
// VoipAudioDevice.getInstance picks for calls when config.audioDevice is 0. Without a native audio
// layer here it works as the Java backend does, under its own device type. Compiled with the SDK.
package me.torrenor.voip;

import me.torrenor.voip.VoipAudioIO.AUDIO_DEVICE_TYPE;

class VoipAudioDeviceOpenSL extends VoipAudioDeviceJava {

    @Override
    public AUDIO_DEVICE_TYPE getDeviceType() {
        return AUDIO_DEVICE_TYPE.OPENSL;
    }
}
