/*
 * Declares conversation operations; only getChatDatas returns data, a DuduMessage array selected
 * by a group flag, a target id, a maximum message id and a message count.
 */
package me.torrenor.mobilecg.actions.interfaces;

import me.torrenor.mobilecg.database.entity.DuduMessage;

public interface IConversationActions {
    void getOfflineMessages();
    DuduMessage[] getChatDatas(boolean isGroup, String targetId,
                                      long maxMessageId, int msgCount);

    void cleanConversationUnread(String conversationId);
    void cleanDestroyMsg();
    
}
