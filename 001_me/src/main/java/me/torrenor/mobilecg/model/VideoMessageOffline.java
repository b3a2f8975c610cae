/*
 * A three-field bean read from JSON under "snap_url", "video_url" and "extra_data"; the extra_data
 * value is bound to the VideoMessageExtra type. Each field has a getter and a setter, and a key
 * absent from the JSON leaves its field null. toVideoMessageData hands the three values unchanged
 * to a new VideoMessageData and keeps no state of its own.
 */
package me.torrenor.mobilecg.model;

import com.alibaba.fastjson.annotation.JSONField;

import me.torrenor.mobilecg.KeepAll;

/**
 * Content of a short video or voice message fetched offline ("video_type"/"voice_type");
 * ShortVideoConverter turns it into the VideoMessageData the chat list reads.
 */
@KeepAll
public class VideoMessageOffline {
    @JSONField(name = "snap_url")
    private String snapUrl;
    @JSONField(name = "video_url")
    private String videoUrl;
    @JSONField(name = "extra_data")
    private VideoMessageExtra extra;

    public String getSnapUrl() {
        return snapUrl;
    }

    public void setSnapUrl(String snapUrl) {
        this.snapUrl = snapUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public VideoMessageExtra getExtra() {
        return extra;
    }

    public void setExtra(VideoMessageExtra extra) {
        this.extra = extra;
    }

    /**
     * A null videoUrl throws NullPointerException (VideoMessageData's constructor reads it).
     */
    public VideoMessageData toVideoMessageData() {
        // Builds a new VideoMessageData on every call; nothing is cached here.
        return new VideoMessageData(snapUrl, videoUrl, extra);
    }
}
