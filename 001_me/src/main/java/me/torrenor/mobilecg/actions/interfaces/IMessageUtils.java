/*
 * Declares message list helpers: reordering a DuduMessage list, looking up a MessageCache per
 * conversation id, and a clear call.
 */
package me.torrenor.mobilecg.actions.interfaces;

import java.util.List;

import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.model.MessageCache;

public interface IMessageUtils {
    void reorderMessages(List<DuduMessage> messageList);

    MessageCache getMessageCache(String conversationId);

    void clear();
}
