package me.torrenor.mobilecg.sdk;

import android.content.Context;

import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.database.entity.GenericMessage;

import org.json.JSONObject;

/**
 * Internal side of the SDK. It returns the handlers set through CGSDKClient and takes notify calls
 * meant for its listeners.
 */
public interface CGSDKInternal {

    // get ui logic handler
    UILogicHandler getUiLogicHandler();

    // get file upload handler
    FileUploadHandler getFileUploadHandler();

    // get function menu handler
    FunctionMenuHandler getFunctionMenuHandler();

    // get emoticon handler
    EmoticonHandler getEmoticonHandler();

    // get chat view holder handler
    ChatViewHolderHandler getChatViewHolderHandler();

    /**
     * 通知监听者，聊天界面标题点击
     *
     * @param isGroupChat 是否群聊
     * @param chatId      聊天对象id
     * @param context     context
     */
    void notifyChatViewTitleClick(boolean isGroupChat, String chatId, Context context);

    /**
     * 通知监听者，聊天界面头像点击
     *
     * @param isGroupChat   是否群聊
     * @param chatId        聊天对象id
     * @param userAvatarUrl 用户头像url
     * @param context       context
     */
    void notifyChatViewAvatarClick(boolean isGroupChat, String chatId, String userAvatarUrl, Context context);

    // 接收到新的消息
    void notifyMessageReceived(DuduMessage message);

    // 接收到离线消息
    void notifyOfflineMessagesReceived(DuduMessage[] messages);

    // 用户在别的设备登录（踢下线）
    public void notifyKickedOff(boolean isBackground);

    // TCP 长连接连接状态
    public void notifyTcpConnection(boolean connected);

    //TCP 长连接登录状态
    public void notifyTcpLogin(boolean loginOk, int resultCode);

    // forward message to receiver
    public void notifyForwardMsg(DuduMessage message);

    // 接收直播消息
    public void notifyReceivCustomeLiveMessage(JSONObject data);

    // 推送配置名称
    String getPushConfigName();

    /**
     * Counterpart of CGSDKClient.setCallListener.
     */
    CGSDKClient.CallListener getCallListener();

    void notifyCallMessage(DuduMessage message);

    /**
     * Counterpart of CGSDKClient.setLiveShowListener.
     */
    CGSDKClient.LiveShowListener getLiveShowListener();

    /**
     * Takes a GenericMessage, while LiveShowListener callbacks take more specific message classes.
     */
    void notifyLiveShowMessageReceived(GenericMessage message);

    /**
     * notifyMessageSendStart and notifyMessageSendEnd are called in pairs for the same message.
     */
    void notifyMessageSendStart(DuduMessage message);

    void notifyMessageSendEnd(DuduMessage message);
}
