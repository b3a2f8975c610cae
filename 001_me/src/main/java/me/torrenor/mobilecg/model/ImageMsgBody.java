/*
 * A two-url bean kept as JSON under "origin_url" and "thumb_url". Both fields have setters, so the
 * same body can be rewritten in place once the upload finishes.
 */
package me.torrenor.mobilecg.model;

import com.alibaba.fastjson.annotation.JSONField;

import me.torrenor.mobilecg.KeepAll;

/**
 * Content of a picurl message: the picture (a local path before upload, a url after) and its
 * thumbnail url ("" until uploaded).
 */
@KeepAll
public class ImageMsgBody {
    @JSONField(name = "origin_url")
    private String originUrl;
    @JSONField(name = "thumb_url")
    private String thumbUrl;

    public ImageMsgBody() {
    }

    public ImageMsgBody(String originUrl, String thumbUrl) {
        this.originUrl = originUrl;
        this.thumbUrl = thumbUrl;
    }

    public String getOriginUrl() {
        return originUrl;
    }

    public void setOriginUrl(String originUrl) {
        this.originUrl = originUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    /**
     * True when the picture is already on the network ("http" or "https"), so it needs no upload.
     */
    public boolean checkIfNetUrl() {
        return originUrl != null && originUrl.startsWith("http");
    }
}
