/*
 * Implements GLFlipAnimation.CallBack for a captured CallService. Each angleChanged report, with
 * its float angle and two long values, goes to onPeerFlipAngleChanged unchanged.
 * VoipPreviewDataCallback does the same thing but targets onPreviewFlipAngleChanged.
 */
package me.torrenor.mobilecg.call;

import me.torrenor.mobilecg.gameengine.opengl.GLFlipAnimation;

final /* synthetic */ class ShowVoipDecodedDataCallback implements GLFlipAnimation.CallBack {
    private final /* synthetic */ CallService service;

    private /* synthetic */ ShowVoipDecodedDataCallback(CallService service) {
        this.service = service;
    }

    private static /* synthetic */ GLFlipAnimation.CallBack getLambda(CallService service) {
        return new ShowVoipDecodedDataCallback(service);
    }

    public void angleChanged(float angle, long firstValue, long secondValue) {
        this.service.onPeerFlipAngleChanged(angle, firstValue, secondValue);
    }

    public static GLFlipAnimation.CallBack lambdaFactory$(CallService service) {
        return getLambda(service);
    }
}
