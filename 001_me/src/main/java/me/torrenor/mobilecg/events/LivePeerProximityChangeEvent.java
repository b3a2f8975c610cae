/*
 * A stateless event whose getInstance builds a new object on every call.
 */
package me.torrenor.mobilecg.events;

public class LivePeerProximityChangeEvent {

    public static LivePeerProximityChangeEvent getInstance() {
        return new LivePeerProximityChangeEvent();
    }
}
