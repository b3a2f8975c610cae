// Stand-in for the media engine me.torrenor.voip (outside code, not available here): the engine
// settings. VoipAndroid fills them from the JSON config the SDK hands it (snake_case keys, like the
// "cpu_level" the SDK puts in); keys that are absent keep their value.
package me.torrenor.voip;

import android.os.Build;

import java.util.Map;

public class VoipConfig {

    public int cpuLevel = 2;
    public int videoWidth = 320;
    public int videoHeight = 240;
    /** Rotation of front and back camera frames, in quarter turns. */
    public int videoAngle;
    public int videoAngleBack;
    /** 0 selects the OpenSL backend for calls, anything else the Java one. */
    public int audioDevice;
    public int audioRecordingPreset = 1;
    public int audioStreamType;
    /** The device model, as VoipAudioDevice compares it. */
    public String product = Build.MODEL == null ? "" : Build.MODEL;

    public void update(Map<String, Object> json) {
        if (json == null) {
            return;
        }
        cpuLevel = read(json, "cpu_level", cpuLevel);
        videoWidth = read(json, "video_width", videoWidth);
        videoHeight = read(json, "video_height", videoHeight);
        videoAngle = read(json, "video_angle", videoAngle);
        videoAngleBack = read(json, "video_angle_back", videoAngleBack);
        audioDevice = read(json, "audio_device", audioDevice);
        audioRecordingPreset = read(json, "audio_recording_preset", audioRecordingPreset);
        audioStreamType = read(json, "audio_stream_type", audioStreamType);
    }

    private static int read(Map<String, Object> json, String key, int old) {
        Object value = json.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? old : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return old;
        }
    }
}
