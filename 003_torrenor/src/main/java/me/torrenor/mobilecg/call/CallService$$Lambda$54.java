/*
 * Lets a GLFlipAnimation report angle changes to onPeerFlipAngleChanged on one bound CallService,
 * serving as the animation's CallBack.
 */
package me.torrenor.mobilecg.call;

import me.torrenor.mobilecg.gameengine.opengl.GLFlipAnimation;

/**
 * Flip-animation callback that hands each angle update and its two long values straight to
 * onPeerFlipAngleChanged.
 */
final class CallService$$Lambda$54 implements GLFlipAnimation.CallBack {
    private final CallService callService;

    private CallService$$Lambda$54(CallService callService) {
        this.callService = callService;
    }

    private static GLFlipAnimation.CallBack get$Lambda(CallService callService) {
        return new CallService$$Lambda$54(callService);
    }

    public static GLFlipAnimation.CallBack lambdaFactory$(CallService callService) {
        return new CallService$$Lambda$54(callService);
    }

    @Override
    public void angleChanged(float angle, long firstValue, long secondValue) {
        // Each update is forwarded synchronously with its angle and both long values untouched, so
        // the handler sees them in the order they arrive.
        this.callService.onPeerFlipAngleChanged(angle, firstValue, secondValue);
    }
}
