/*
 * Chat UI callbacks: two enterChat overloads, the second adding a message object, plus exitChat
 * and a call click on a DuduMessage.
 */
package me.torrenor.mobilecg.activity.view.interfaces;

import android.view.View;

import me.torrenor.mobilecg.database.entity.DuduMessage;

/**
 * 聊天事件UI响应接口
 */
public interface IChatEvent {
    void enterChat(String from, String src);

    void exitChat(View clickedView, boolean needStartAnim, boolean returnToLive);

    void callClick(DuduMessage message);

    void enterChat(String from, String src, Object messageObj);
}
