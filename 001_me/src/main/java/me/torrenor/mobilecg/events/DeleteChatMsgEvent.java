/*
 * Identifies the deleted message by its uuid, fixed at construction, for receivers to match.
 */
package me.torrenor.mobilecg.events;

/**
 * A chat message was deleted.
 */
public class DeleteChatMsgEvent {
    private String msgUuid;

    public DeleteChatMsgEvent(String msgUuid) {
        this.msgUuid = msgUuid;
    }

    public String getMsgUuid() {
        return msgUuid;
    }
}
