/*
 * Bundles a message uuid, a numeric status and the DuduMessage itself, all fixed in the
 * constructor. getMessage() returns the object that was passed in, and nothing checks that the
 * uuid matches that message.
 */
package me.torrenor.mobilecg.events;

import me.torrenor.mobilecg.database.entity.DuduMessage;

/**
 * A message changed status.
 */
public class MsgStatusChangeEvent {
    private String msgUuid;
    private long status;
    private DuduMessage message;

    public MsgStatusChangeEvent(String msgUuid, long status, DuduMessage message) {
        this.msgUuid = msgUuid;
        this.status = status;
        this.message = message;
    }

    public String getMsgUuid() {
        return msgUuid;
    }

    public long getStatus() {
        return status;
    }

    public DuduMessage getMessage() {
        return message;
    }
}
