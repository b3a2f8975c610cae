/*
 * Internal face of the SDK singleton. SDK code reads host-registered handlers through it and
 * reports chat clicks, incoming or offline messages, kick-offs, connection changes, forwards and
 * custom live messages, which are passed on to listeners.
 */
package me.torrenor.mobilecg.sdk;

import android.content.Context;

import me.torrenor.mobilecg.database.entity.DuduMessage;

import org.json.JSONObject;

public interface CGSDKInternal {
    UILogicHandler getUiLogicHandler();

    FileUploadHandler getFileUploadHandler();

    FunctionMenuHandler getFunctionMenuHandler();

    EmoticonHandler getEmoticonHandler();

    ChatViewHolderHandler getChatViewHolderHandler();

    void notifyChatViewTitleClick(boolean group, String cid, Context c);

    void notifyChatViewAvatarClick(boolean group, String contactIdOfAvatar, String cid, Context c);

    void notifyMessageReceived(DuduMessage message);

    void notifyOfflineMessagesReceived(DuduMessage[] messages);

    void notifyKickedOff(boolean showAlertDialog);

    void notifyTcpConnection(boolean connected);

    void notifyForwardMsg(DuduMessage message);

    void notifyReceivCustomeLiveMessage(JSONObject jsonObject);

    String getPushConfigName();
}
