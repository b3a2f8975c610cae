/*
 * Five plain constants with no fields; declared order gives the ordinals SINGLE 0 through DEMO 4.
 */
package me.torrenor.mobilecg.constant;

/**
 * What ImagePreviewActivity shows (intent extra "preview_type"): one image, the images of a
 * conversation, an avatar, pictures picked from the device, or a list of image urls (DEMO,
 * paged like LOCAL but keeping the bottom bar).
 */
public enum PreviewType {
    SINGLE,
    TALK,
    AVATAR,
    LOCAL,
    DEMO
}
