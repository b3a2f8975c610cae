/*
 * Event with no payload. Its private constructor leaves getInstance() as the only factory, and
 * that factory returns a new object each call.
 */
package me.torrenor.mobilecg.events;

/**
 * The peer switched the live call to voice only.
 */
public class LivePeerSwitch2VoiceEvent {
    /**
     * Returns a new instance on every call.
     */
    public static LivePeerSwitch2VoiceEvent getInstance() {
        return new LivePeerSwitch2VoiceEvent();
    }

    private LivePeerSwitch2VoiceEvent() {
    }
}
