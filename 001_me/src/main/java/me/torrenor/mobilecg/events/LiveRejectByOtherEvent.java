/*
 * Carries the who string given at construction unchanged. The class never checks it for null.
 */
package me.torrenor.mobilecg.events;

/**
 * The live call was rejected by someone else.
 */
public class LiveRejectByOtherEvent {
    private String who;

    public LiveRejectByOtherEvent(String who) {
        this.who = who;
    }

    public String getWho() {
        return who;
    }
}
