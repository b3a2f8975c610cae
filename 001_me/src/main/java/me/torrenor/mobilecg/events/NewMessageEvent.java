/*
 * Holds the DuduMessage array that was passed in, not a copy. Changes made to that array after
 * posting are therefore seen through getMessages(). The plusTotalUnRead flag is stored unchanged
 * beside it.
 */
package me.torrenor.mobilecg.events;

import me.torrenor.mobilecg.database.entity.DuduMessage;

/**
 * New messages arrived; plusTotalUnRead says whether they add to the total unread count.
 */
public class NewMessageEvent {
    private DuduMessage[] messages;
    private boolean plusTotalUnRead;

    public NewMessageEvent(DuduMessage[] messages, boolean plusTotalUnRead) {
        this.messages = messages;
        this.plusTotalUnRead = plusTotalUnRead;
    }

    public DuduMessage[] getMessages() {
        return messages;
    }

    public boolean isPlusTotalUnRead() {
        return plusTotalUnRead;
    }
}
