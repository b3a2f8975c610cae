/*
 * A two-string bean filled from the push JSON through its setters under the keys "action" and
 * "sender". Either field stays null when its key is absent.
 */
package me.torrenor.mobilecg.model;

import me.torrenor.mobilecg.KeepAll;

/**
 * A push payload: "message_notice" (offline messages wait) or "call_notice" (a call from sender).
 */
@KeepAll
public class PushMessage {
    private String action;
    private String sender;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }
}
