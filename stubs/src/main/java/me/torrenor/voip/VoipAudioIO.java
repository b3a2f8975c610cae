// Stand-in for the media engine me.torrenor.voip (outside code, not available here): the audio IO
// and backend kinds that 003_torrenor's VoipAudioDevice.getInstance chooses between.
package me.torrenor.voip;

public final class VoipAudioIO {

    private VoipAudioIO() {
    }

    /** What the audio is for. */
    public enum AUDIO_IO_TYPE {
        NONE, VOIP, AUDIO_MESSAGE, VIDEO_MESSAGE, RINGTONE, MESSAGERECV, PLAYMUSIC
    }

    /** Which backend plays and records it. */
    public enum AUDIO_DEVICE_TYPE {
        NONE, JAVA, OPENSL, MEDIA_PLAYER
    }
}
