/*
 * Turns a group GIF system message into a group chat message. It takes a push MessageHandler for
 * group notices and fills it with the "info" content, the sender, the group id taken from to, both
 * message ids, type "gif" and the timestamp. handle() then processes it.
 */
package me.torrenor.mobilecg.util.notifyhandler;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.handler.message.MessageHandler;

import org.json.JSONObject;

/**
 * A GIF face sent to a group ("chat_user_gif_group", to = the group id), received as a group chat
 * message of type "gif".
 */
public class GifGroupChatMessageHandler implements NotifyMessageHandler {

    @Override
    public void handleNotifyMessage(String from, String to, long time, String body,
                                    JSONObject jsContentObj, long timestamp, String msg_uuid) throws Exception {
        // "info" carries the message body as a JSON string; it is stored as the raw message.
        MessageHandler messageHandler = MessageHandler.getPushMessageHandler(MainApp.getInstance(),
                "group_message_notice");
        messageHandler.setContent(jsContentObj.getString("info"));
        messageHandler.setSender(from);
        messageHandler.setGroupId(to);
        // The IM message id arrives in time, not as a clock value, and is set as the uuid.
        messageHandler.setUuid(time);
        messageHandler.setMsgUuid(msg_uuid);
        messageHandler.setType("gif");
        messageHandler.setTimestamp(timestamp);
        messageHandler.handle();
    }
}
