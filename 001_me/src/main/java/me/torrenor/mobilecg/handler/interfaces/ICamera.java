/*
 * Declares camera control for calls. startCamera takes string parameters, a soft-codec flag and a
 * front-camera flag, and stopCamera reports completion through VoipComplete, with or without that
 * flag. Frame data goes to ICameraVoipDataCallback listeners and audio conditions go to
 * IAudioWindCallback listeners; each kind has its own add and remove pair. The remaining methods
 * switch preview, set face-beauty levels and templates, start and stop a call, delay or cancel
 * camera shutdown, and pause or resume.
 */
package me.torrenor.mobilecg.handler.interfaces;

import java.util.Map;

public interface ICamera {
    void startCamera(Map<String, String> params, boolean useSoftCodec, boolean front);

    void stopCamera(VoipComplete complete, boolean useSoftCodec);

    void stopCamera(VoipComplete complete);

    void addListener(ICameraVoipDataCallback callback);

    void removeListener(ICameraVoipDataCallback callback);

    void addAudioListenser(IAudioWindCallback callback);

    void removeAudioListener(IAudioWindCallback callback);

    void switchPreview();

    void switchFaceBeauty(boolean enable);

    void setScreen(int screen);

    boolean isActive();

    boolean isBeautyOn();

    void startCall();

    void stopCall();

    void setFaceBeautySmooth(int level);

    void setFaceBeautyTemplate(int index, int value);

    int getBeautyTemplateStrength(int index);

    Map<String, Integer> getBeautyTemplateMap();

    void setFaceBeautyColorAndLight(int colorLevel, int lightLevel);

    void setUpVoip();

    void delayStopCamera();

    void cancelStopCamera();

    void handleVideoPause();

    void resume();

    void pause();

    boolean isRunning();
}
