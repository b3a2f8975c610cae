/*
 * A plain two-string bean that JSON libraries fill through its no-argument constructor and
 * setters. The value has a setter, so the upload step can replace the path with the url without
 * rebuilding the pair.
 */
package me.torrenor.mobilecg.model;

import me.torrenor.mobilecg.KeepAll;

/**
 * A named file of a custom message: the value is a local path until FileSendManager uploads it
 * and puts the url in its place.
 */
@KeepAll
public class KeyValuePair {
    private String key;
    private String value;

    public KeyValuePair() {
    }

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
