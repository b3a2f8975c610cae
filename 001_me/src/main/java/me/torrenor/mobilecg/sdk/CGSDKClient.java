package me.torrenor.mobilecg.sdk;

import android.content.Context;

import java.util.List;

import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.call.LiveState;
import me.torrenor.mobilecg.database.entity.DuduConversation;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.database.entity.LineHangupGenericMessage;
import me.torrenor.mobilecg.database.entity.LineResponseGenericMessage;
import me.torrenor.mobilecg.database.entity.PraiseGenericMessage;
import me.torrenor.mobilecg.database.entity.RequestGuestGenericMessage;
import me.torrenor.mobilecg.database.entity.TextGenericMessage;
import me.torrenor.mobilecg.handler.interfaces.VoipComplete;
import me.torrenor.mobilecg.model.CallInfo;
import me.torrenor.mobilecg.model.UserDefineMsgData;

import org.json.JSONObject;

/**
 * Public SDK entry point: configuration, login, listeners, messaging, calls and live shows.
 */
public interface CGSDKClient {

    /**
     * 初始化
     */
    void initialize(Context mContext, String cgAppId);

    // 设置地区
    void setRegion(Region region);

    // 获取地区
    Region getRegion();

    /**
     * ui逻辑接口
     *
     * 设置ui逻辑实现接口
     */
    void setUiLogicHandler(UILogicHandler uiLogicHandler);

    /**
     * 文件上传接口
     * 设置文件上传接口
     */
    void setFileUploadHandler(FileUploadHandler fileUploadHandler);

    /**
     * 聊天界面工具条功能菜单设置
     * 设置工具条上功能菜单相关的接口
     */
    void setFunctionMenuHandler(FunctionMenuHandler functionMenuHandler);

    /**
     * 消息列表 viewholder 设置
     * 设置聊天消息的viewholder
     */
    void setChatViewHolderHandler(ChatViewHolderHandler chatViewHolderHandler);

    /**
     * 表情分页设置
     * 设置小表情和动画表情
     */
    void setEmoticonHandler(EmoticonHandler emoticonHandler);

    /**
     * 登录接口
     * @param cgUserId  随聊用户id
     * @param session   会话 (session), 登录消息服务器时使用
     * @param nickName  昵称
     * @param avatarUrl 头像地址
     */
    void handleLoginFromThirdPartener(String cgUserId, String session, String nickName, String avatarUrl);

    /**
     * Call events go to this one listener. Message and system listeners are added instead of set.
     */
    void setCallListener(CallListener callListener);

    // 消息监听设置
    void addMessageListener(MessageListener messageListener);

    // 移除消息监听
    void removeMessageListener(MessageListener messageListener);

    // 启动消息服务
    void startMessageService();

    // 其它监听 （被踢下线等等）
    void addSystemListener(SystemListener systemListener);
    void removeSystemListener(SystemListener systemListener);

    // 聊天界面事件监听（单聊和群聊）
    void addChatViewEventListener(ChatViewEventListener chatViewEventListener);
    void removeChatViewEventListener(ChatViewEventListener chatViewEventListener);

    // 退出登陆
    void logout();

    /**
     * 打开聊天界面
     * 单聊
     */
    void enterSingleChat(String friendId);

    /**
     * 打开聊天界面
     * 群聊
     */
    void enterGroupChat(String groupId);

    // 停止心跳
    void stopHeartBeatAlarm();

    // 群发消息
    boolean batchSendMessage(String[] userDuduUidToSend, String[] groupDuduIdToSend, DuduMessage message);

    // 消息通道是否连上
    boolean isMessageServiceNetConnected();

    // 小米推送配置
    void configXiaomiPush(String appId, String appKey);

    // 获取当前正在聊天的人
    String getCurrentChattingUserId();
    // 获取当前正在聊天的群组
    String getCurrentChattingGroupId();

    // 设置铃声
    void setRingtone(int msg, int call);

    // 直播推送消息
    void sendLiveCustomMessage(JSONObject msgData);

    /**
     * The handler stored here is what getLiveShowUILogicHandler returns.
     */
    void setLiveShowUILogicHandler(LiveShowUILogicHandler liveShowStartHandler);
    LiveShowUILogicHandler getLiveShowUILogicHandler();


    /**
     * 直播消息监听
     */
    void setLiveShowListener(LiveShowListener listener);

    /**
     * 打开直播页面
     */
    public void startLiveShow(String liveType, @LiveState.Orientation int orientation);

    /**
     * 打开直播页面
     */
    public void startLiveShow(String liveType);
    /**
     * extend is passed as a plain string and is not parsed by this interface.
     */
    public void playLiveShow(String extend);

    /**
     * 发送自定义消息
     * @param toUserId       接收消息的人(对象)的id
     * @param msgType        消息类型 chattype
     * @param userDefineData 消息的数据对象
     */
    public void sendMessage(String toUserId, int msgType, UserDefineMsgData userDefineData, boolean needChatViewRefresh);

    // 获取sdk 版本号
    String getSdkVersion();

    // 获取所有会话
    List<DuduConversation> getConversations();

    // 获取单个会话
    DuduConversation getConversation(String userId);

    // 获取聊天记录，按时间跨度检索
    List<DuduMessage> getMessages(String chatId, long beginTime, long endTime);

    // 删除会话
    void clearConversation(String conversationId);

    // 设置推送配置名称
    void setPushConfigName(String chanelName);

    /** 主叫起视频 */
    public void startVideoCall(String cgUserId);

    /**
     * Takes both the conversation id and a token. acceptCall takes only a token.
     */
    public void call(String conversationId, String token);

    /**
     * callToken identifies which incoming call is accepted.
     */
    public void acceptCall(String callToken);
    public void rejectCall();
    public void hangup();
    public void liveClosed();
    public void rotateCamera();
    /**
     * speakerMute, microphoneMute and cameraOpenClose each take a single boolean switch.
     */
    public void speakerMute(boolean enable);
    public void microphoneMute(boolean enable);
    public void cameraOpenClose(boolean enable);
    /**
     * pushType is a string code, like the "7" XiaomiPushReceiver passes to
     * PushHandler.updateToken.
     */
    public void onToken(String pushType, String token);
    /**
     * payload is the raw push content as a string.
     */
    public void onPushMessage(String payload);
    public void closeLiveShow();

    /**
     * Names follow the call phase: CALL_* while calling out, INCOMING_* while being called,
     * LIVING_* during an established call.
     */
    public enum CallEvent {
        CALLING,            // 呼叫中
        INCOMING,           // 来电中
        CALL_HANGUP,        // 呼叫时挂断
        CALL_ACCEPTED,      // 呼叫时被接听
        INCOMING_HANGUP,    // 来电时挂断
        LIVING,             // 通话中
        CALL_BUSY,          // 呼叫时对方忙
        LIVING_HANGUP,      // 通话中对方挂断
        INCOMING_REJECT,
        INCOMING_ACCEPT,
        CALL_CANCEL,        // 呼叫时取消
        LIVING_USER_HANGUP, // 通话中用户挂断
        PEER_SILENCE,       // 对方静音
        BAD_CONNECTION,     // 网络状态不好
        CONNECTION_RECOVERED, // 网络状态恢复
        NETWORK_2G,           // 网络状态为2g
        MISSED_CALL           // 未接来电
    }

    /**
     * Each event carries both sides' CallInfo plus the peer id and conversation id.
     */
    public interface CallListener {
        // 当前call状态，本地call信息，对方call信息
        void onCallEvent(CallEvent event, CallInfo local, CallInfo remote, String fromDuduUid, String conversationId);
        void onLiveTime(long time);
    }

    /**
     * Line-mic requests go to the anchor, who answers through acceptLiveShowLineMicRequest or
     * rejectLiveShowLineMicRequest by user id.
     */
    public void requestLiveShowLineMic();

    public void exitLiveShowLineMic();

    /**
     * Text, praise and customized messages reach others through LiveShowListener's matching
     * receive callbacks.
     */
    public void sendLiveShowTextMessage(String message);

    public void sendLiveShowPraiseMessage();

    public void sendLiveShowCustomizedMessage(String message);

    /**
     * userId must be the requester reported in LiveShowListener.onRequestLineMessage.
     */
    public void acceptLiveShowLineMicRequest(String userId);

    public void rejectLiveShowLineMicRequest(String userId);

    /**
     * front chooses between the front and back camera.
     */
    public void openCamera(boolean front);
    /**
     * goBack is handed over with the close request as a VoipComplete.
     */
    public void closeCamera(VoipComplete goBack);
    public CallState.Status getCallStatus();

    /**
     * resId is an Android resource id. final on an interface parameter has no effect on callers or
     * implementations.
     */
    void playMusic(final int resId);

    void stopPlayMusic();

    /**
     * Three independent switches: console output, log output and server upload.
     */
    void logSetting(boolean print_to_console, boolean output_to_log, boolean output_to_server);

    /**
     * Tasks are keyed by conversationId, and callTaskOver takes the same id.
     */
    void addCallTask(Runnable task, String conversationId);

    void callTaskOver(String conversationId);

    // 直播SDK
    /**
     * 接收直播消息的回调
     */
    public interface LiveShowListener {
        /** 接收直播间文字消息 */
        void onReceiveTextMessage(String userId, String chatType, TextGenericMessage msg);
        /** 接收直播间点赞消息 */
        void onReceivePraiseMessage(String userId, PraiseGenericMessage msg);
        /** 接收直播间自定义消息 */
        void onReceiveCustomizedMessage(String userId, String msg);
        /** 接收直播间连麦请求 */
        void onRequestLineMessage(String userId, RequestGuestGenericMessage msg);
        /** 接收直播间连麦响应 */
        void onResponseLineMessage(String userId, LineResponseGenericMessage msg);

        /** 接收直播间副播挂断连麦 */
        void onGuestLineHangupMessage(String userId, LineHangupGenericMessage msg);
        /** 接收直播间主播挂断连麦消息 */
        void onAnchorLineHangupMessage(String userId, LineHangupGenericMessage msg);

        /** 直播间落地页创建失败 */
        void onLiveShowCreateFail();
    }

    /**
     * 消息监听
     *
     */
    public interface MessageListener {
        /**
         * receive new messages
         *
         * @param message
         */
        public void onReceiveMsg(DuduMessage message);

        /**
         * receive offline messages
         *
         * @param messages
         */
        public void onReceiveOfflineMsgs(DuduMessage[] messages);

        /**
         * forward message to receiver
         *
         * @param message
         */
        public void forwardMsg(DuduMessage message);

        /**
         * receive live show custom messages
         *
         * @param message
         */
        public void onLiveCustomMessage(JSONObject message);


        /**
         * call message received
         *
         * @param message
         */
        void onCallMessage(DuduMessage message);
    }

    /**
     * tcp 链接状态监听，被踢下线监听
     *
     */
    public interface SystemListener {
        /**
         * 被踢下线时被调
         *
         * @param isConflict true 代表另一端以同一用户登陆
         */
        void onKickOff(boolean isConflict);

        /**
         * tcp连接成功
         */
        void onMessageServiceNetConnected();

        /**
         * tcp断开
         */
        void onMessageServiceNetDisconnected();

        /**
         * tcp登录失败
         *
         * @param errorCode
         */
        void onMessageServiceLoginFailed(int errorCode);
    }

    /**
     * 消息发送监听
     */
    public interface MessageSendListener {

        /**
         * 消息发送开始
         *
         * @param message 消息
         */
        void onMessageSendStart(DuduMessage message);

        /**
         * 消息发送成功
         *
         * @param message 消息
         */
        void onMessageSendSuccess(DuduMessage message);

        /**
         * 消息发送失败
         *
         * @param message 消息
         */
        void onMessageSendFail(DuduMessage message);
    }

    /**
     * 添加消息发送监听
     *
     * @param messageSendListener 消息发送监听
     */
    void addMessageSendListener(MessageSendListener messageSendListener);

    /**
     * 移除消息发送监听
     *
     * @param messageSendListener 消息发送监听
     */
    void removeMessageSendListener(MessageSendListener messageSendListener);

    /**
     * 设置横竖屏自动切换
     */
    void setAutoOrientation(boolean autoOrientation);

    /**
     * 发送语音消息
     *
     * @param chatId  聊天对象id
     * @param voiceFilePath 语音文件本地路径
     * @param isGroupChat   是否是群聊
     * @param voiceDuration 语音时长
     */
    void sendAudioMessage(String chatId, String voiceFilePath, boolean isGroupChat, int voiceDuration);

    /**
     * 发送文字消息
     *
     * @param chatId  聊天对象id
     * @param text    文字
     * @param isGroupChat   是否是群聊
     */
    void sendTextMessage(String chatId, String text, boolean isGroupChat);

    /**
     * 发送图片消息
     *
     * @param chatId  聊天对象id
     * @param imageFilePath 图片文件本地路径
     * @param isGroupChat   是否是群聊
     */
    void sendImageMessage(String chatId, String imageFilePath, boolean isGroupChat);

    /**
     * 发送gif消息
     *
     * @param chatId  聊天对象id
     * @param gifImageUrl gif图片url
     * @param thumbnailImageUrl   缩略图url
     * @param isGroupChat   是否是群聊
     */
    void sendGifMessage(String chatId, String gifImageUrl, String thumbnailImageUrl, boolean isGroupChat);
}
