/*
 * Adds a single description string to the result code; it is null when the server sends no
 * description.
 */
package me.torrenor.mobilecg.net.protocol;

import me.torrenor.mobilecg.KeepAll;

/**
 * Answer of the device traversing request: a description CallService hands to the call state.
 */
@KeepAll
public class DeviceTraversingResult extends BaseResult {
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
