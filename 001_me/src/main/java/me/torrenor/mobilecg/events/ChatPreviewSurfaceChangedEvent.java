/*
 * Immutable holder of the new width and height, copied without checks, so zero or negative sizes
 * pass through.
 */
package me.torrenor.mobilecg.events;

/**
 * The call preview surface got a new size.
 */
public class ChatPreviewSurfaceChangedEvent {
    private int width;
    private int height;

    public ChatPreviewSurfaceChangedEvent(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
