/*
 * Carries one flag, closePeer, set in the constructor and read through isClosePeer(). The class
 * adds no logic around it.
 */
package me.torrenor.mobilecg.events;

/**
 * The peer's camera of the live call opened or closed.
 */
public class LivePeerCameraChangeEvent {
    private boolean closePeer;

    public LivePeerCameraChangeEvent(boolean closePeer) {
        this.closePeer = closePeer;
    }

    public boolean isClosePeer() {
        return closePeer;
    }
}
