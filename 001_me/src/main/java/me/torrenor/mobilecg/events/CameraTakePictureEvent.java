/*
 * The private constructor makes getInstance the only way to create the event, and each call
 * allocates a fresh one.
 */
package me.torrenor.mobilecg.events;

/**
 * The camera is asked to take a picture.
 */
public class CameraTakePictureEvent {
    /**
     * Returns a new instance on every call.
     */
    public static CameraTakePictureEvent getInstance() {
        return new CameraTakePictureEvent();
    }

    private CameraTakePictureEvent() {
    }
}
