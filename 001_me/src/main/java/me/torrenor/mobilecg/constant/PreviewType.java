package me.torrenor.mobilecg.constant;

/**
 * What ImagePreviewActivity shows (intent extra "preview_type"): one image, the images of a
 * conversation, an avatar, or pictures picked from the device.
 */
public enum PreviewType {
    SINGLE,
    TALK,
    AVATAR,
    LOCAL
}
