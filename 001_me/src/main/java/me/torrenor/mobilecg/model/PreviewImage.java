/*
 * A constructor-only holder. Of its six values only path and msg_uuid have getters, so the rest
 * are stored but cannot be read from outside.
 */
package me.torrenor.mobilecg.model;

/**
 * One page of ImagePreviewActivity: the image path or url and, for a chat image, the message's
 * uuid. The other values are kept as the callers pass them (all pass false, true, a time and -1).
 */
public class PreviewImage {
    private String path;
    private boolean local;
    private boolean downloadable;
    private long time;
    private int position;
    private String msg_uuid;

    /**
     * Six positional parameters, with two adjacent booleans and two adjacent numbers, so swapped
     * arguments still compile.
     */
    public PreviewImage(String path, boolean local, boolean downloadable, long time, int position, String msg_uuid) {
        this.path = path;
        this.local = local;
        this.downloadable = downloadable;
        this.time = time;
        this.position = position;
        this.msg_uuid = msg_uuid;
    }

    public String getPath() {
        return path;
    }

    public String getMsg_uuid() {
        return msg_uuid;
    }
}
