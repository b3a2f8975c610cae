/*
 * Declares message sending and its two outcomes, each keyed by message id, with the end outcome
 * also taking a sequence id, plus sending an unsupported-message text to a conversation.
 */
package me.torrenor.mobilecg.actions.interfaces;

import me.torrenor.mobilecg.database.entity.DuduMessage;

public interface IMessageSendActions {

    /**
     * 发送消息
     */
    public void sendMessage(DuduMessage message);

    /**
     * 消息发送失败
     */
    public void messageSendFail(final String messageId);

    /**
     * 消息发送成功
     */
    public void messageSendEnd(final String messageId, long sequenceId);

    public void sendUnsupportMessage(String conversationId, String messageContent);
}
