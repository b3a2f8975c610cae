/*
 * Declares recording a chat ID and asking whether one is a duplicate.
 */
package me.torrenor.mobilecg.handler.interfaces;

public interface IRecentMessageHandler {
    public void putNewMessage(long nChatID);

    public boolean isMessageDuplicate(long nChatID);
}
