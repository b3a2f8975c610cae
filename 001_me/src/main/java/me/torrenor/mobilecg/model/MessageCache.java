/*
 * Collects the messages for one contact along with the last sequence number seen. It also tests
 * whether an incoming sequence number follows on from that one; sequence numbers wrap back to 0
 * after 9999.
 */
package me.torrenor.mobilecg.model;

import java.util.ArrayList;
import java.util.List;

import me.torrenor.mobilecg.KeepAll;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.util.Utils;

@KeepAll
public class MessageCache {
    private int lastSeq = 0;
    private List<DuduMessage> messages = new ArrayList<>();
    private String contactUid;

    public int getLastSeq() {
        return lastSeq;
    }

    public void setLastSeq(int lastSeq) {
        this.lastSeq = lastSeq;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes show up in size and clear.
     */
    public List<DuduMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<DuduMessage> messages) {
        this.messages = messages;
    }

    public void add(DuduMessage data) {
        messages.add(data);
    }

    public int size() {
        return messages.size();
    }

    public void clear() {
        messages.clear();
    }

    /**
     * Example: lastSeq 41 gives 42; lastSeq 9999 gives 10000, which is over the cap and becomes 0.
     */
    private int getNextSeq() {
        int ret = lastSeq + 1;
        if (ret > 9999) {
            ret = 0;
        }

        return ret;
    }

    public boolean isContinue(int seq) {
        // 条件1:序列号是连续的
        // 条件2:lastSeq不为0
        // 或者:序列号小于0
        Utils.debugFormat("isContinue:%d %d==%d", seq, getNextSeq(), getLastSeq());
        // Because lastSeq starts at 0, the first positive seq never counts as continuous. With
        // lastSeq 41, seq 42 passes and 43 fails, and any negative seq passes.
        return seq < 0 || (seq == getNextSeq() && getLastSeq() != 0);
    }

    public String getContactUid() {
        return contactUid;
    }

    public void setContactUid(String contactUid) {
        this.contactUid = contactUid;
    }
}
