/*
 * A mutable wrapper: getMap returns null until setMap is called, and the same map object is handed
 * back rather than a copy.
 */
package me.torrenor.mobilecg.model;

import java.io.Serializable;
import java.util.Map;

/**
 * Carries a string map in a Bundle ("dialog_content" of the permission dialog). The map itself
 * must be serializable, as HashMap is.
 */
public class SerializableMap implements Serializable {
    private Map<String, String> map;

    public Map<String, String> getMap() {
        return map;
    }

    public void setMap(Map<String, String> map) {
        this.map = map;
    }
}
