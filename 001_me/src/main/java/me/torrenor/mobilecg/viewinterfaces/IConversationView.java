/*
 * Declares two view operations: one takes a count of offline messages, the other returns the
 * messages currently shown.
 */
package me.torrenor.mobilecg.viewinterfaces;

import java.util.List;

import me.torrenor.mobilecg.database.entity.DuduMessage;

public interface IConversationView {
    void showOfOfflineMessages(int numOfMessage);
    List<DuduMessage> getShowingMessages();
}
