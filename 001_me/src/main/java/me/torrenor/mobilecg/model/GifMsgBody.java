/*
 * A two-string bean read and written as JSON under the keys "name" and "url". The no-argument
 * constructor serves deserialization, and the two-argument one serves building an outgoing
 * message.
 */
package me.torrenor.mobilecg.model;

import me.torrenor.mobilecg.KeepAll;

/**
 * Content of a gif message: the face's name (also the push text) and its url.
 */
@KeepAll
public class GifMsgBody {
    private String name;
    private String url;

    public GifMsgBody() {
    }

    public GifMsgBody(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
