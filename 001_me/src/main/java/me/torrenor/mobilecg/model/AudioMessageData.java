/*
 * A one-field bean for a message body. The path stage and the url stage share one JSON key, so a
 * body looks the same before and after upload.
 */
package me.torrenor.mobilecg.model;

import com.alibaba.fastjson.annotation.JSONField;

import me.torrenor.mobilecg.KeepAll;

/**
 * Content of an audio_sm message: the recording's local path until it is uploaded, then its url.
 */
@KeepAll
public class AudioMessageData {
    /**
     * Every stored or received body uses this key, so renaming it stops older bodies from being
     * read.
     */
    @JSONField(name = "audio_url")
    private String audioUrl;

    public AudioMessageData() {
    }

    public AudioMessageData(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }
}
