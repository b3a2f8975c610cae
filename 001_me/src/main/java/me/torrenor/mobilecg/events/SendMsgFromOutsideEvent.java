/*
 * Holds a DuduMessage with its message type string and the current chat user string, all set once
 * by the constructor with no setters, whose parameter order is message, type, then chat user.
 */
package me.torrenor.mobilecg.events;

import me.torrenor.mobilecg.database.entity.DuduMessage;

public class SendMsgFromOutsideEvent {

    private DuduMessage msg;
    private String currentChatUser;
    private String msgType;

    public SendMsgFromOutsideEvent(DuduMessage msg, String msgType, String currentChatUser) {
        this.msg = msg;
        this.msgType = msgType;
        this.currentChatUser = currentChatUser;
    }

    public String getMsgType() {
        return msgType;
    }

    public DuduMessage getMsg() {
        return msg;
    }

    public String getCurrentChatUser() {
        return currentChatUser;
    }
}
