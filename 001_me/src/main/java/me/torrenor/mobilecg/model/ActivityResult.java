/*
 * A bean with one string field and plain accessors, so a JSON library can read and write it; the
 * one-argument constructor is for code that builds a record directly.
 */
package me.torrenor.mobilecg.model;

import me.torrenor.mobilecg.KeepAll;

/**
 * One activity held during a call (id "-1" is a shared image), kept in the call record's JSON.
 */
@KeepAll
public class ActivityResult {
    private String id;

    /**
     * For fastjson, which builds the object before setting its fields.
     */
    public ActivityResult() {
    }

    public ActivityResult(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
