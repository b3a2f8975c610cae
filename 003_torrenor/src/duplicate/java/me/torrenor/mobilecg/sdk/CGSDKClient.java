package me.torrenor.mobilecg.sdk;

import android.content.Context;

import java.util.List;

import me.torrenor.mobilecg.call.LiveState;
import me.torrenor.mobilecg.database.entity.DuduConversation;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.model.UserDefineMsgData;

import org.json.JSONObject;

/**
 * Public SDK entry point for messaging, calls and live shows.
 */
public interface CGSDKClient {
    /**
     * Opens a video call to the user with targetId.
     */
    void startVideoCall(String targetId);

    /**
     * 添加消息监听器
     * @param messageListener
     */
    void addMessageListener(MessageListener messageListener);

    /**
     * 删除消息监听器
     * @param messageListener
     */
    void removeMessageListener(MessageListener messageListener);

    /**
     * 开启消息Service
     */
    void startMessageService();

    /**
     * 初始化SDK
     * @param appId
     */
    void initialize(Context context, String appId);

    /**
     * 注册底层与UI交互的处理类
     * @param uiLogicHandler
     */
    void setUiLogicHandler(UILogicHandler uiLogicHandler);

    /**
     * 注册界面文件上传类
     * @param fileUploadHandler
     */
    void setFileUploadHandler(FileUploadHandler fileUploadHandler);

    /**
     * 注册底层回调界面方法
     * @param functionMenuHandler
     */
    void setFunctionMenuHandler(FunctionMenuHandler functionMenuHandler);

    /**
     * 修改不同聊天消息的UI
     * @param chatViewHolderHandler
     */
    void setChatViewHolderHandler(ChatViewHolderHandler chatViewHolderHandler);

    /**
     * 设置表情资源类
     * @param emoticonHandler
     */
    void setEmoticonHandler(EmoticonHandler emoticonHandler);

    /**
     * 处理第三方登录信息
     *
     * @param partenerUserId
     * @param partenerUserName
     * @param partenerAvatar
     */
    void handleLoginFromThirdPartener(String partenerUserId, String partenerUserName, String partenerAvatar, String region);

    /**
     * 添加系统回调事件监听
     * @param systemListener
     */
    void addSystemListener(SystemListener systemListener);

    /**
     * 删除系统回调事件监听
     * @param systemListener
     */
    void removeSystemListener(SystemListener systemListener);


    /**
     * 添加ChatViewEventListener
     * @param chatViewEventListener
     */
    void addChatViewEventListener(ChatViewEventListener chatViewEventListener);

    /**
     * 删除ChatViewEventListener
     * @param chatViewEventListener
     */
    void removeChatViewEventListener(ChatViewEventListener chatViewEventListener);

    /**
     * 注销
     */
    void logout();

    /**
     * 进入与人聊天界面
     * @param targetId
     */
    void enterSingleChat(String targetId);

    /**
     * 进入群聊界面
     * @param targetId
     */
    void enterGroupChat(String targetId);

    /**
     * 停止心跳
     */
    void stopHeartBeatAlarm();

    /**
     * 批量发送消息
     * @param targetIds
     * @param groupIds
     * @param duduMessage
     * @return
     */
    boolean batchSendMessage(String[] targetIds,String[] groupIds,DuduMessage duduMessage);

    /**
     * 判断当前消息服务是否是连接状态
     * @return
     */
    boolean isMessageServiceNetConnected();

    /**
     * 配制小米推送
     * @param appId
     * @param appKey
     */
    void configXiaomiPush(String appId, String appKey);

    /**
     * 获取当前聊天
     * @return
     */
    String getCurrentChattingUserId();

    /**
     * 获取当前群组聊天
     * @return
     */
    String getCurrentChattingGroupId();

    /**
     * 设置提示音
     * @param type
     * @param ringtoneId
     */
    void setRingtone(int type,int ringtoneId);

    /**
     * 发送直播消息
     * @param jsonObject
     */
    void sendLiveCustomMessage(JSONObject jsonObject);

    /**
     * 设置直播UI处理类
     * @param liveShowUILogicHandler
     */
    void setLiveShowUILogicHandler(LiveShowUILogicHandler liveShowUILogicHandler);

    /**
     * 获取直播UI处理类
     */
    LiveShowUILogicHandler getLiveShowUILogicHandler();

    /**
     * 开始直播流程
     * @param userName
     * @param orientation
     */
    void startLiveShow(String userName, @LiveState.Orientation int orientation);

    /**
     * 播放房间流
     * @param playUrl
     */
    void playLiveShow(String playUrl);

    /**
     * Sets the name of the push configuration to use.
     */
    void setPushConfigName(String pushConfigName);

    /**
     * 发送消息
     * @param targetId
     * @param type
     * @param data
     * @param isGroup
     */
    void sendMessage(String targetId,int type, UserDefineMsgData data,boolean isGroup);
    /**
     * 获取sdkVersion
     * @return
     */
    String getSdkVersion();
    /**
     * 获取会话列表
     * @return
     */
    List<DuduConversation> getConversations();

    /**
     * 获取一个会话
     * @param targetId
     * @return
     */
    DuduConversation getConversation(String targetId);

    /**
     * 获取会话的聊天记录
     * @param targetId
     * @param endTime
     * @param count
     * @return
     */
    List<DuduMessage> getMessages(String targetId,long endTime,long count);

    /**
     * 清空会话的聊天记录
     * @param targetId
     */
    void clearConversation(String targetId);

    /**
     * Callbacks for incoming messages. onReceiveMsg delivers one live message.
     * onReceiveOfflineMsgs delivers the offline backlog as a single array. onLiveCustomMessage
     * carries the JSON of live-show custom messages, the counterpart of sendLiveCustomMessage.
     */
    interface MessageListener {
        void onReceiveMsg(DuduMessage msg);

        void onReceiveOfflineMsgs(DuduMessage[] msgs);

        void forwardMsg(DuduMessage forwardedMsg);

        void onLiveCustomMessage(JSONObject jsonObject);
    }

    /**
     * Callbacks for connection state. In onKickOff, byMyself tells whether the sign-out came from
     * this user's own action. The connect and disconnect callbacks track the message service link
     * that isMessageServiceNetConnected reports.
     */
    interface SystemListener {
        void onKickOff(boolean byMyself);

        void onMessageServiceNetConnected();

        void onMessageServiceNetDisconnected();
    }

}
