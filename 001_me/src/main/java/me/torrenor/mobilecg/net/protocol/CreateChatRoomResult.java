/*
 * Carries the created room's id on top of the result code; id is null when the answer has none.
 */
package me.torrenor.mobilecg.net.protocol;

import me.torrenor.mobilecg.KeepAll;

/**
 * Answer of the chat room creation: the new room's id.
 */
@KeepAll
public class CreateChatRoomResult extends BaseResult {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
