/*
 * Describes a video message: a snapshot URL, either a remote video URL or a local video path, and
 * a VideoMessageExtra. The annotations set the JSON keys.
 */
package me.torrenor.mobilecg.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.galvanix.proxy.JsonProxy;

import me.torrenor.mobilecg.KeepAll;

@KeepAll
public class VideoMessageData {
    @JSONField(name = "snap_url")
    private String snapUrl;
    @JSONField(name = "video_url")
    private String videoUrl;
    @JSONField(name = "local_video")
    private String localVideo;
    @JSONField(name = "extra_data")
    private VideoMessageExtra extra;

    /**
     * A null videoUrl throws NullPointerException. A value starting with http, which includes
     * https, goes to videoUrl; anything else, such as /storage/v.mp4, goes to localVideo. This
     * constructor leaves the other of the two null.
     */
    public VideoMessageData(String snapUrl, String videoUrl, VideoMessageExtra extra) {
        this.snapUrl = snapUrl;
        if (videoUrl.startsWith("http")) {
            this.videoUrl = videoUrl;
        } else {
            this.localVideo = videoUrl;
        }

        this.extra = extra;
    }

    public VideoMessageData() {
    }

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

    public String getLocalVideo() {
        return localVideo;
    }

    public void setLocalVideo(String localVideo) {
        this.localVideo = localVideo;
    }

    /**
     * Leaves localVideo out of the text, so for a local video this shows videoUrl as null.
     */
    @Override
    public String toString() {
        return "VideoMessageData{" +
                "snapUrl='" + snapUrl + '\'' +
                ", videoUrl='" + videoUrl + '\'' +
                ", extra=" + extra +
                '}';
    }

    public String toJsonString() {
        return JsonProxy.toJson(this);
    }
}
