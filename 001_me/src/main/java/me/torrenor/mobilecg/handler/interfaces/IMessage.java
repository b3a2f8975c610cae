/*
 * Pairs fitMessage, which decides whether an implementation handles a message, with
 * getNotifyMessage, which produces that message's notification text.
 */
package me.torrenor.mobilecg.handler.interfaces;

import me.torrenor.mobilecg.database.entity.DuduMessage;

/**
 * The notification text of a chat message, by type (see handler/message/types).
 */
public interface IMessage {

    boolean fitMessage(DuduMessage message);

    String getNotifyMessage(DuduMessage message);
}
