/*
 * One page of offline messages parsed straight into DuduMessage entities; messages is null, not
 * empty, when the key is missing.
 */
package me.torrenor.mobilecg.net.protocol;

import me.torrenor.mobilecg.KeepAll;
import me.torrenor.mobilecg.database.entity.DuduMessage;

/**
 * Answer of the offline message pull (/api/user/message/msg_snap): the next messages; an empty
 * array means none are left.
 */
@KeepAll
public class MessagesRetrieveResult extends BaseResult {
    private DuduMessage[] messages;

    public DuduMessage[] getMessages() {
        return messages;
    }

    public void setMessages(DuduMessage[] messages) {
        this.messages = messages;
    }
}
