/*
 * A five-field bean read and written as JSON under its field names. It has only the default
 * constructor and plain accessors, so a missing key leaves the field 0 or null.
 */
package me.torrenor.mobilecg.model;

import me.torrenor.mobilecg.KeepAll;

/**
 * Content of a group_video_praise message: who is praised (target), like (action 1) or dislike
 * (2), its type, the text shown and the push text.
 */
@KeepAll
public class PraiseVideoExtra {
    private String target;
    private int action;
    /**
     * type is stored as given; nothing in this class limits its range.
     */
    private int type;
    private String content;
    /**
     * push is kept apart from content, so the push text and the text shown can differ.
     */
    private String push;

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPush() {
        return push;
    }

    public void setPush(String push) {
        this.push = push;
    }
}
