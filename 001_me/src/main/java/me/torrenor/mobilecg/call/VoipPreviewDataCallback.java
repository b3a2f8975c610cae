/*
 * Implements GLFlipAnimation.CallBack for a captured CallService. Each angleChanged report, with
 * its float angle and two long values, goes to onPreviewFlipAngleChanged unchanged.
 * ShowVoipDecodedDataCallback targets onPeerFlipAngleChanged instead.
 */
package me.torrenor.mobilecg.call;

import me.torrenor.mobilecg.gameengine.opengl.GLFlipAnimation;

final /* synthetic */ class VoipPreviewDataCallback implements GLFlipAnimation.CallBack {
    private final /* synthetic */ CallService service;

    private /* synthetic */ VoipPreviewDataCallback(CallService service) {
        this.service = service;
    }

    private static /* synthetic */ GLFlipAnimation.CallBack getLambda(CallService service) {
        return new VoipPreviewDataCallback(service);
    }

    public void angleChanged(float angle, long firstValue, long secondValue) {
        this.service.onPreviewFlipAngleChanged(angle, firstValue, secondValue);
    }

    public static GLFlipAnimation.CallBack lambdaFactory$(CallService service) {
        return getLambda(service);
    }
}
