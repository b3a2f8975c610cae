/*
 * Pairs a message string with an int count. Both are set once in the constructor and returned by
 * getters without any check.
 */
package me.torrenor.mobilecg.events;

/**
 * No live video is on, with a message and a count.
 */
public class NoLiveVideoEvent {
    private String message;
    private int count;

    public NoLiveVideoEvent(String message, int count) {
        this.message = message;
        this.count = count;
    }

    public String getMessage() {
        return message;
    }

    public int getCount() {
        return count;
    }
}
