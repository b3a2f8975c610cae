/*
 * Both events share one method, which passes the whole message together with the isMine flag.
 */
package me.torrenor.mobilecg.listener;

import me.torrenor.mobilecg.database.entity.DuduMessage;

/**
 * Events of the chat message list that the page handles: a voice message was tapped, or is the
 * next unread one to play on its own (isMine false).
 */
public interface ChatListEventListener {
    void onVoiceClick(DuduMessage message, boolean isMine);
}
