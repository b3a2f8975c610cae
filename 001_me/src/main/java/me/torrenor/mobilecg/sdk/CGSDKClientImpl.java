/*
 * Acts as the process-wide SDK entry point: one lazily created instance serves both the public
 * client interface and the internal interface. initialize() builds the collaborators (config,
 * message actions, event sender, call service, push, VoIP, camera), so almost every other method
 * needs it to have run first. Any Xiaomi push settings have to be stored before then, because
 * initialize() copies them into the config. Incoming events fan out to the registered listener
 * sets, and outgoing chat is handed to the message actions. Live-show traffic is wrapped in typed
 * generic messages and sent to the current chat room, and received ones are dispatched by their
 * type string.
 */
package me.torrenor.mobilecg.sdk;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.galvanix.proxy.JsonProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.torrenor.mobilecg.IMService;
import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.MessageService;
import me.torrenor.mobilecg.actions.DuduMessageActions;
import me.torrenor.mobilecg.actions.FileSendManager;
import me.torrenor.mobilecg.actions.InitializeAction;
import me.torrenor.mobilecg.actions.LiveVideoActions;
import me.torrenor.mobilecg.actions.RegisterActions;
import me.torrenor.mobilecg.actions.SystemActions;
import me.torrenor.mobilecg.actions.interfaces.IDuduMessageActions;
import me.torrenor.mobilecg.actions.interfaces.IFileSendManager;
import me.torrenor.mobilecg.actions.interfaces.ILiveVideoActions;
import me.torrenor.mobilecg.actions.interfaces.IRegisterActions;
import me.torrenor.mobilecg.actions.interfaces.ISystemActions;
import me.torrenor.mobilecg.call.CallEventQueue;
import me.torrenor.mobilecg.call.CallService;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.call.ICallService;
import me.torrenor.mobilecg.call.LiveState;
import me.torrenor.mobilecg.constant.Constant;
import me.torrenor.mobilecg.database.entity.BaseContact;
import me.torrenor.mobilecg.database.entity.ConversationType;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduConversation;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.database.entity.GenericMessage;
import me.torrenor.mobilecg.database.entity.LineHangupGenericMessage;
import me.torrenor.mobilecg.database.entity.LineResponseGenericMessage;
import me.torrenor.mobilecg.database.entity.PraiseGenericMessage;
import me.torrenor.mobilecg.database.entity.RequestGuestGenericMessage;
import me.torrenor.mobilecg.database.entity.TextGenericMessage;
import me.torrenor.mobilecg.handler.CallServiceHandler;
import me.torrenor.mobilecg.handler.CameraHandler;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.DeviceFactory;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.JsonHandler;
import me.torrenor.mobilecg.handler.PushHandler;
import me.torrenor.mobilecg.handler.SystemStatus;
import me.torrenor.mobilecg.handler.VoipAndroidManager;
import me.torrenor.mobilecg.handler.interfaces.ICamera;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.IPushHandler;
import me.torrenor.mobilecg.handler.interfaces.ISystemStatus;
import me.torrenor.mobilecg.handler.interfaces.IVoipAndroidManager;
import me.torrenor.mobilecg.handler.interfaces.VoipComplete;
import me.torrenor.mobilecg.model.PushMessage;
import me.torrenor.mobilecg.model.UserDefineMsgData;
import me.torrenor.mobilecg.net.protocol.LiveVideoInfo;
import me.torrenor.mobilecg.tug.db.TugDbHelper;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.CallUtils;
import me.torrenor.mobilecg.util.NotifyUtils;
import me.torrenor.mobilecg.util.SequenceGenerator;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.ICallUtils;
import me.torrenor.mobilecg.util.interfaces.ISequenceGenerator;
import me.torrenor.voip.VoipAndroid;

import org.json.JSONObject;

/**
 * Implements both CGSDKClient and CGSDKInternal, so callers holding either interface reach the
 * same object and the same listener sets and handlers.
 */
public class CGSDKClientImpl implements CGSDKClient, CGSDKInternal {
    private static final String SDK_VERSION = "1.4";
    /**
     * Shared by getInstance() and getInternalInstance(). Both are static synchronized and lock the
     * class, so only one instance is ever created.
     */
    private static CGSDKClientImpl instance;
    private boolean initialized = false;
    private CallListener callListener;
    // 地区
    private Region region = Region.CHINA;
    private IRegisterActions registerActions;
    private IConfig configHandler;
    private IEventSender eventSender;
    private ISystemStatus systemStatus;
    private Context context;
    private ICallUtils callUtils;
    private ICallService callService;

    // 小米推送需要的配置
    private String xiaomiAppId;
    private String xiaomiAppKey;

    /**
     * Public and also exposed through getPushConfigName/setPushConfigName, so it can be changed
     * either way.
     */
    public String pushConfigName;

    /**
     * Duplicates are ignored and notification order is not defined. The notify loops iterate the
     * set directly, so a listener must not add or remove listeners from inside a callback, or the
     * iterator throws ConcurrentModificationException.
     */
    private Set<MessageListener> messageListeners = new HashSet<>();

    private Set<SystemListener> systemListeners = new HashSet<>();

    private Set<MessageSendListener> messageSendListeners = new HashSet<>();

    private Set<ChatViewEventListener> chatViewEventListeners = new HashSet<>();

    /**
     * Only one live-show listener is held. Each dispatch path checks it for null before calling
     * it.
     */
    private LiveShowListener liveShowListener;

    /**
     * mainApp and the collaborator fields below stay null until initialize() runs. Methods that
     * dereference them before then throw NullPointerException.
     */
    private MainApp mainApp;
    /**
     * Supplied by the host app. It may stay null, in which case the navigation methods quietly do
     * nothing.
     */
    private UILogicHandler uiLogicHandler;
    private FileUploadHandler fileUploadHandler;
    private LiveShowUILogicHandler liveShowUILogicHandler;
    private FunctionMenuHandler functionMenuHandler;
    private ChatViewHolderHandler chatViewHolderHandler;

    IPushHandler pushHandler;

    IDuduMessageActions messageActions;

    ISystemActions systemActions;

    private EmoticonHandler emoticonHandler;

    IVoipAndroidManager voipAndroidManager;

    ICamera cameraHandler;

    /**
     * Creates the instance on first use. The constructor does no setup, so initialize() must still
     * be called.
     */
    public static synchronized CGSDKClient getInstance() {
        if (instance == null) {
            instance = new CGSDKClientImpl();
        }
        return instance;
    }

    /**
     * Returns the same object as getInstance(), typed for internal SDK callers such as
     * onPushMessage.
     */
    public synchronized static CGSDKInternal getInternalInstance() {
        if (instance == null) {
            instance = new CGSDKClientImpl();
        }
        return instance;
    }

    /**
     * Protected so other code goes through the static accessors and keeps the single-instance
     * rule.
     */
    protected CGSDKClientImpl() {
    }

    /**
     * Order matters. The config handler is created first and receives the app id and any Xiaomi
     * values stored earlier by configXiaomiPush. MainApp is created before the message and system
     * actions, which receive this client as a parameter. checkConfigUpdate runs only after every
     * handler it could need has been assigned.
     */
    @Override
    public void initialize(Context context, String appId) {
        this.initialized = true;
        // Keeps the application context rather than an Activity, so later broadcasts and service
        // starts don't hold a short-lived screen.
        this.context = context.getApplicationContext();
        this.configHandler = ConfigHandler.getInstance_(this.context);
        this.configHandler.setAppId(appId);
        this.configHandler.setXiaomiAppId(this.xiaomiAppId);
        this.configHandler.setXiaomiAppKey(this.xiaomiAppKey);
        // MainApp gets the context exactly as passed in, while every other handler here gets the
        // application context.
        MainApp.makeInstance(context);
        this.mainApp = MainApp.getInstance();
        this.registerActions = RegisterActions.getInstance_(this.context);
        this.messageActions = DuduMessageActions.getInstance_(this.context, this);
        this.eventSender = EventSender.getInstance_();
        this.systemStatus = SystemStatus.getInstance_();
        this.callUtils = CallUtils.getInstance_(this.context);
        this.pushHandler = PushHandler.getInstance_(this.context);
        this.callService = CallServiceHandler.getInstance_();
        this.voipAndroidManager = VoipAndroidManager.getInstance_(this.context);
        this.systemActions = SystemActions.getInstance_(this.context, this);
        this.systemActions.checkConfigUpdate();

        this.cameraHandler = CameraHandler.getInstance_(this.context);
        // 其余启动步骤: 表情包解压与加载、会话、IM 属性、CPU 等级、美颜默认值; tug 的下载任务表
        InitializeAction.getInstance_(this.context).initializeAfterInject();
        // Set after the other startup steps, so the tug database helper is available to anything
        // that runs after initialize() returns.
        TugDbHelper.setInstance(new TugDbHelper(this.context));

    }

    @Override
    public void setRegion(Region region) {
        // Region defaults to CHINA when this is never called.
        this.region = region;
    }

    @Override
    public Region getRegion() {
        return this.region;
    }

    @Override
    public void setUiLogicHandler(UILogicHandler uiLogicHandler) {
        this.uiLogicHandler = uiLogicHandler;
    }

    @Override
    public UILogicHandler getUiLogicHandler() {
        if (this.uiLogicHandler == null) {
            Log.w("TorreNor", "uiLogicHandler is not set!");
        }
        return this.uiLogicHandler;
    }

    @Override
    public void setFileUploadHandler(FileUploadHandler fileUploadHandler) {
        this.fileUploadHandler = fileUploadHandler;
    }

    @Override
    public FileUploadHandler getFileUploadHandler() {
        if (this.fileUploadHandler == null) {
            Log.w("TorreNor", "fileUploadHandler is not set!");
        }
        return this.fileUploadHandler;
    }

    @Override
    public void setFunctionMenuHandler(FunctionMenuHandler functionMenuHandler) {
        this.functionMenuHandler = functionMenuHandler;
    }

    @Override
    public FunctionMenuHandler getFunctionMenuHandler() {
        return this.functionMenuHandler;
    }

    @Override
    public void setChatViewHolderHandler(ChatViewHolderHandler chatViewHolderHandler) {
        this.chatViewHolderHandler = chatViewHolderHandler;
    }

    @Override
    public void setEmoticonHandler(EmoticonHandler emoticonHandler) {
        this.emoticonHandler = emoticonHandler;
    }

    @Override
    public EmoticonHandler getEmoticonHandler() {
        return emoticonHandler;
    }

    @Override
    public ChatViewHolderHandler getChatViewHolderHandler() {
        return this.chatViewHolderHandler;
    }

    @Override
    public void handleLoginFromThirdPartener(String thirdPartenerUserId, String thirdPartenerSession, String nickName, String avatarUrl) {
        this.mainApp.isLogout = false;
        this.registerActions.handleLoginFromThirdPartener(thirdPartenerUserId, thirdPartenerSession, nickName, avatarUrl);
    }

    @Override
    public void enterSingleChat(String userId) {
        if (this.uiLogicHandler != null) {
            this.uiLogicHandler.showSingleChatPage(userId);
        }
    }

    @Override
    public void stopHeartBeatAlarm() {
        mainApp.stopHeartBeatAlarm();
    }

    @Override
    public void enterGroupChat(String groupId) {
        if (this.uiLogicHandler != null) {
            this.uiLogicHandler.showGroupChatPage(groupId);
        }
    }

    @Override
    public void addMessageListener(MessageListener listener) {
        if (listener != null) {
            this.messageListeners.add(listener);
        }
    }

    @Override
    public void removeMessageListener(MessageListener listener) {
        if (listener != null) {
            this.messageListeners.remove(listener);
        }
    }

    @Override
    public void addSystemListener(SystemListener listener) {
        if (listener != null) {
            this.systemListeners.add(listener);
        }
    }

    @Override
    public void removeSystemListener(SystemListener listener) {
        if (listener != null) {
            this.systemListeners.remove(listener);
        }
    }

    @Override
    public void addChatViewEventListener(ChatViewEventListener listener) {
        if (listener != null) {
            this.chatViewEventListeners.add(listener);
        }
    }

    @Override
    public void removeChatViewEventListener(ChatViewEventListener listener) {
        if (listener != null) {
            this.chatViewEventListeners.remove(listener);
        }
    }

    @Override
    public void notifyChatViewTitleClick(boolean isGroupChat, String id, Context context) {
        for (ChatViewEventListener listener : this.chatViewEventListeners) {
            if (isGroupChat) {
                listener.onGroupChatTitleClick(id, context);
            } else {
                listener.onSingleChatTitleClick(id, context);
            }
        }
    }

    @Override
    public void notifyChatViewAvatarClick(boolean isGroupChat, String contactIdOfAvatar, String conversationId, Context context) {
        for (ChatViewEventListener listener : this.chatViewEventListeners) {
            if (isGroupChat) {
                listener.onGroupChatAvatarClick(contactIdOfAvatar, conversationId, context);
            } else {
                listener.onSingleChatAvatarClick(contactIdOfAvatar, conversationId, context);
            }
        }
    }

    @Override
    public void notifyMessageReceived(DuduMessage msg) {
        for (MessageListener listener : this.messageListeners) {
            listener.onReceiveMsg(msg);
        }
    }

    @Override
    public void notifyOfflineMessagesReceived(DuduMessage[] messages) {
        for (MessageListener listener : this.messageListeners) {
            listener.onReceiveOfflineMsgs(messages);
        }
    }

    @Override
    public void notifyKickedOff(boolean showAlertDialog) {
        for (SystemListener listener : this.systemListeners) {
            listener.onKickOff(showAlertDialog);
        }
    }

    @Override
    public void notifyTcpConnection(boolean connected) {
        Utils.debugFormat("notifyTcpConnection: %s", connected);
        for (SystemListener listener : this.systemListeners) {
            if (connected) {
                listener.onMessageServiceNetConnected();
            } else {
                listener.onMessageServiceNetDisconnected();
            }
        }
    }

    @Override
    public void notifyTcpLogin(boolean success, int reason) {
        for (SystemListener listener : this.systemListeners) {
            if (!success) {
                listener.onMessageServiceLoginFailed(reason);
            }
        }
    }

    @Override
    public void notifyForwardMsg(DuduMessage msg) {
        for (MessageListener listener : this.messageListeners) {
            listener.forwardMsg(msg);
        }
    }

    @Override
    public void logout() {
        this.mainApp.isLogout = true;
        IMService.getInstance_(this.context).logoutFromMessageServer();
        Utils.clearLastUserInfo();

        ICallService callService = CallService.getInstance();
        if (callService != null) {
            callService.onLogout();
        }
    }

    @Override
    public void startMessageService() {
        Intent intent = new Intent(this.context, MessageService.class);
        this.context.startService(intent);
    }

    @Override
    public void startVideoCall(String targetContactId) {
        call(targetContactId, null);
    }

    @Override
    public boolean batchSendMessage(String[] targetUserIdArray,
                                    String[] targetGroupIdArray, DuduMessage message) {
        if ((targetUserIdArray == null || targetUserIdArray.length == 0)
                && (targetGroupIdArray == null || targetGroupIdArray.length == 0)) {
            return false;
        }

        if (message == null) {
            return false;
        }

        List<BaseContact> sendEntities = new ArrayList<>();

        if (targetUserIdArray != null) {
            for (String userId : targetUserIdArray) {
                // Placeholder contacts carry only their id, which is all the batch send is given
                // to address each target.
                DuduContact contact = new DuduContact();
                contact.setDuduUid(userId);
                sendEntities.add(contact);
            }
        }

        if (targetGroupIdArray != null) {
            for (String groupId : targetGroupIdArray) {
                DuduGroup group = new DuduGroup();
                group.setGroupId(groupId);
                sendEntities.add(group);
            }
        }
        // The current single-chat user is preferred; the chatting group is used only when the user
        // id is empty or null. The result is passed to the batch send and to the event.
        String curChattingTarget = null;
        SystemStatus systemStatus = SystemStatus.getInstance_();
        curChattingTarget = systemStatus.getChatting();
        if (TextUtils.isEmpty(curChattingTarget)) {
            curChattingTarget = systemStatus.getChattingGroup();
        }

        // The array is sized exactly, so toArray fills it in place instead of allocating a new
        // one.
        BaseContact[] arr = new BaseContact[sendEntities.size()];

        DuduMessage curUserMsg = this.messageActions.batchSendMessageToTarget(
                        sendEntities.toArray(arr), message,
                        curChattingTarget);

        // The event carries the message returned by the batch send, plus the original message
        // type.
        eventSender.sendSendMsgFromOutsideEvent(curUserMsg, message.getMsgType(), curChattingTarget);

        return true;
    }

    @Override
    public boolean isMessageServiceNetConnected() {
        return this.systemStatus.isTcpConnected();
    }

    /**
     * 注意此方法必须要在CGSDKClient.initialize()之前调用
     *
     * @param appId   小米推送申请的appId
     * @param appKey  小米推送申请的appKey
     */
    @Override
    public void configXiaomiPush(String appId, String appKey) {
        // The values are only kept in fields. initialize() copies them into the config, so calling
        // this after initialize() no longer reaches the config handler.
        this.xiaomiAppId = appId;
        this.xiaomiAppKey = appKey;
    }

    @Override
    public String getCurrentChattingUserId() {
        return this.systemStatus.getChatting();
    }

    @Override
    public String getCurrentChattingGroupId() {
        return this.systemStatus.getChattingGroup();
    }

    @Override
    public void setRingtone(int inResId, int outResId) {
        Constant.INCOMING_RINGTONE = inResId;
        Constant.OUTGOING_RINGTONE = outResId;
    }

    @Override
    public void notifyReceivCustomeLiveMessage(final JSONObject msg) {
        for (MessageListener listener : this.messageListeners) {
            listener.onLiveCustomMessage(msg);
        }
    }

    @Override
    public void sendLiveCustomMessage(JSONObject msg) {
        ICallService callService = CallService.getInstance();
        if (callService != null) {
            callService.sendCustomCommand(msg);
        }
    }

    @Override
    public LiveShowUILogicHandler getLiveShowUILogicHandler() {
        return this.liveShowUILogicHandler;
    }

    @Override
    public void setLiveShowUILogicHandler(
            LiveShowUILogicHandler liveShowUILogicHandler) {
        this.liveShowUILogicHandler = liveShowUILogicHandler;

    }

    @Override
    public void startLiveShow(@NonNull String chatRoomId, @LiveState.Orientation int orientation) {
        if (this.liveShowUILogicHandler != null) {
            liveShowUILogicHandler.startLiveShow(chatRoomId, orientation);
        }
    }

    @Override
    public void startLiveShow(String chatRoomId) {
        startLiveShow(chatRoomId, 1);
    }

    @Override
    public void playLiveShow(@NonNull String roomId) {
        if (this.liveShowUILogicHandler != null) {
            liveShowUILogicHandler.playLiveShow(roomId);
        }
    }

    /**
     * 在后台线程发送自定义消息
     */
    @Override
    public void sendMessage(final String toUserId, final int msgType, final UserDefineMsgData msgData, final boolean isGroup) {
        // Returns at once; storing, notifying and queueing happen later on an IO background
        // thread, so the caller gets no result or error.
        BackgroundExecutor.execute(() -> sendMessage_(toUserId, msgType, msgData, isGroup), BackgroundExecutor.ThreadType.IO);
    }

    /**
     * Builds a "user_defined" message whose raw body is msgData serialized as JSON, with the
     * numeric type written into msgData first. A null msgData becomes an empty one, and a non-null
     * one is changed in place. The message starts with status -1 and an id from the sequence
     * generator.
     */
    private void sendMessage_(final String toUserId, final int msgType, UserDefineMsgData msgData, final boolean isGroup) {
        ISequenceGenerator sequenceGeneratorInstance = SequenceGenerator.getInstance_();
        IDBHandler dbHandler = DBHandler.getInstance_(this.context);
        IFileSendManager fileSendManager = FileSendManager.getInstance_(this.context);

        if (msgData == null) {
            msgData = new UserDefineMsgData();
        }

        msgData.setMsgType(msgType);

        long startId = sequenceGeneratorInstance.getSequence();

        final DuduMessage message = new DuduMessage()
                .setNickname(configHandler.getNickname())
                .setAvatarUrl(configHandler.getAvatarUrl())
                .setConversationId(toUserId)
                .setSender(configHandler.getUid())
                .setMsgType("user_defined")
                .setMsgRaw(JsonProxy.toJson(msgData))
                .setMsgUUID(Utils.getUUID())
                .setSendTime(System.currentTimeMillis())
                .setConversationType(isGroup ? ConversationType.GROUP : ConversationType.USER).setMsgStatus(-1).setMsgId(startId);
        // Stored before anything is announced, so listeners and the send queue can rely on the row
        // already existing.
        dbHandler.addDuduMessage(message, 0);
        // Send listeners hear about the start before the message is queued for delivery.
        notifyMessageSendStart(message);
        fileSendManager.addMessage(message);

        DuduMessage[] messages = {message};
        // Wrapped in a one-element array because the event sender takes a batch.
        eventSender.newMessages(messages, false);
    }

    @Override
    public final String getSdkVersion() {
        return SDK_VERSION;
    }

    @Override
    public List<DuduConversation> getConversations() {
        IDBHandler dbHandler = DBHandler.getInstance_(this.context);
        return dbHandler.getDuduConversations();
    }

    @Override
    public DuduConversation getConversation(String conversationId) {
        IDBHandler dbHandler = DBHandler.getInstance_(this.context);
        return dbHandler.getDuduConversation(conversationId);
    }

    @Override
    public List<DuduMessage> getMessages(String chattingUserId, long beginTime, long endTime) {
        IDBHandler dbHandler = DBHandler.getInstance_(this.context);
        List<DuduMessage> messages = dbHandler.getDuduMessages(chattingUserId, Integer.MAX_VALUE, Long.MAX_VALUE);
        if (messages != null) {
            // removeIf changes the returned list itself, so the database handler must return a
            // modifiable list.
            messages.removeIf(message -> message.getSendTime() < beginTime || message.getSendTime() > endTime);
        }
        return messages;
    }

    @Override
    public void clearConversation(String chattingUserId) {
        IDBHandler dbHandler = DBHandler.getInstance_(this.context);
        dbHandler.deleteConversationMessages(chattingUserId);
    }

    @Override
    public String getPushConfigName() {
        return this.pushConfigName;
    }

    @Override
    public void setPushConfigName(String name) {
        this.pushConfigName = name;
    }

    @Override
    public CallListener getCallListener() {
        return callListener;
    }

    @Override
    public void notifyCallMessage(DuduMessage data) {
        for (MessageListener listener : this.messageListeners) {
            listener.onCallMessage(data);
        }
    }

    @Override
    public void setCallListener(CallListener listener) {
        this.callListener = listener;
    }

    @Override
    public void setLiveShowListener(LiveShowListener listener) {
        this.liveShowListener = listener;
    }

    @Override
    public LiveShowListener getLiveShowListener() {
        return this.liveShowListener;
    }

    @Override
    public void acceptCall(String extra) {
        Intent accptIntent = new Intent("live_accpet");
        accptIntent.putExtra("extra", extra);
        LocalBroadcastManager.getInstance(context).sendBroadcast(accptIntent);
    }

    @Override
    public void rejectCall() {
        CallService.getInstance().onUserReject();
    }

    @Override
    public void hangup() {
        CallService.getInstance().onReceiveHungup();
    }

    @Override
    public void liveClosed() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("live.ui.closed"));
    }

    @Override
    public void call(String targetContactId, String extra) {
        this.callUtils.requestCall(targetContactId, extra);
    }

    @Override
    public void onToken(String type, String token) {
        this.pushHandler.updateToken(type, token);
    }

    @Override
    public void onPushMessage(String paramString) {
        Utils.debugFormat("HuaweiPush onPushMsg ");

        PushMessage pushMessage = null;
        pushMessage = JsonProxy.fromJson(paramString,
                PushMessage.class);

        Utils.debugFormat("HuaweiPush onPushMsg  action:%s", pushMessage != null ? pushMessage.getAction() : null);
        if (pushMessage != null
                && "message_notice"
                .equals(pushMessage.getAction())) {
            NotifyUtils.getInstance_(context).sendOfflineMsgDoneNotification(
                    context);

        } else if (pushMessage != null
                && "call_notice".equals(pushMessage
                .getAction())) {
            // 显示来电通知
            NotifyUtils.getInstance_(context).sendIncomingNotification(
                    pushMessage.getSender());

            UILogicHandler uiLogicHandler = getInternalInstance().getUiLogicHandler();
            if (uiLogicHandler != null) {
                uiLogicHandler.showVideoIncomingPage(true);
            }
        }

        Intent hwMessageintent = new Intent(context, MessageService.class);
        context.startService(hwMessageintent);

    }

    @Override
    public void closeLiveShow() {
        this.callService.doLiveVideoHangup();
        this.eventSender.sendDelayCloseLiveVideoEvent();
    }

    @Override
    public void requestLiveShowLineMic() {
        callService.requestLineMicro();
    }

    @Override
    public void exitLiveShowLineMic() {
        this.callService.exitLineMicro();
    }

    @Override
    public void sendLiveShowTextMessage(String message) {
        TextGenericMessage textGenericMessage = new TextGenericMessage().setMessage(message)
                .setLevel(configHandler.getLiveLevel()).setName(configHandler.getNickname());
        GenericMessage genericMessage = new GenericMessage().setType("text")
                .setData(textGenericMessage.toJson());
        ILiveVideoActions liveVideoActions = LiveVideoActions.getInstance(context);
        liveVideoActions.sendMessage(genericMessage, LiveState.getInstance().getChatRoomId());
    }

    @Override
    public void sendLiveShowPraiseMessage() {
        PraiseGenericMessage praiseGenericMessage = new PraiseGenericMessage();
        praiseGenericMessage.setLevel(configHandler.getLiveLevel());
        praiseGenericMessage.setPraiseUserId(configHandler.getUid());
        praiseGenericMessage.setPraiseUsername(configHandler.getNickname());

        GenericMessage genericMessage = new GenericMessage();
        genericMessage.setType("live_praise");
        genericMessage.setData(praiseGenericMessage.toJson());
        ILiveVideoActions liveVideoActions = LiveVideoActions.getInstance(context);
        liveVideoActions.sendMessage(genericMessage, LiveState.getInstance().getChatRoomId());
    }

    @Override
    public void sendLiveShowCustomizedMessage(String customerMessage) {
        GenericMessage genericMessage = new GenericMessage().setType("customized")
                .setData(customerMessage);
        ILiveVideoActions liveVideoActions = LiveVideoActions.getInstance(context);
        liveVideoActions.sendMessage(genericMessage, LiveState.getInstance().getChatRoomId());
    }

    @Override
    public void rotateCamera() {
        CallService.getInstance().rotateCamera(true);
    }

    @Override
    public void speakerMute(boolean mute) {
        if (mute) {
            voipAndroidManager.muteSpeaker();
        } else {
            voipAndroidManager.unmuteSpeaker();
        }
    }

    @Override
    public void microphoneMute(boolean mute) {
        if (mute) {
            voipAndroidManager.muteMicrophone();
        } else {
            voipAndroidManager.unmuteMicrophone();
        }
    }

    @Override
    public void cameraOpenClose(boolean open) {
        ICallService callService = CallService.getInstance();
        if (callService != null) {
            if (open) {
                CallService.getInstance().openCamera();
            } else {
                CallService.getInstance().closeCamera();
            }
        }
    }

    @Override
    public void notifyLiveShowMessageReceived(GenericMessage message) {
        Utils.debugFormat("notifyLiveShowMessageReceived: %s", message);


        final String type = message.getType();
        final String data = message.getData();
        final String roomId = message.getRoomId();
        final String senderId = message.getSenderId();

        switch (type) {
            case "text": {
                TextGenericMessage textGenericMessage = JsonHandler.getInstance().fromJson(data, TextGenericMessage.class);
                if (liveShowListener != null) {
                    liveShowListener.onReceiveTextMessage(senderId, roomId, textGenericMessage);
                }
            }
            break;
            case "live_praise": {
                PraiseGenericMessage praiseGenericMessage = JsonHandler.getInstance().fromJson(data, PraiseGenericMessage.class);
                if (liveShowListener != null) {
                    liveShowListener.onReceivePraiseMessage(roomId, praiseGenericMessage);
                }
            }
            break;
            case "request_line": {
                if (LiveState.getInstance().getRole() != 5) {
                    // Returning here has the same effect as break, since nothing follows the
                    // switch.
                    return;
                }
                RequestGuestGenericMessage requestGuestGenericMessage = RequestGuestGenericMessage.fromJson(data);
                if (liveShowListener != null) {
                    liveShowListener.onRequestLineMessage(roomId, requestGuestGenericMessage);
                }
            }
            break;
            case "response_line": {
                handleLineResponse(data, roomId);
            }
            break;
            case "line_hangup": {
                LineHangupGenericMessage lineHangupGenericMessage = LineHangupGenericMessage.fromJson(data);
                if (liveShowListener != null) {
                    if (LiveState.getInstance().getRole() == 5) {
                        liveShowListener.onGuestLineHangupMessage(roomId, lineHangupGenericMessage);
                    } else if (LiveState.getInstance().getRole() == 6
                            && TextUtils.equals(lineHangupGenericMessage.getStopLinkUserId(), configHandler.getUid())) {
                        // The role changes only when a listener is registered, because this branch
                        // sits inside the listener null check.
                        LiveState.getInstance().setRole(1);
                        liveShowListener.onAnchorLineHangupMessage(roomId, lineHangupGenericMessage);
                    }
                }
                callService.hangupOnLine(lineHangupGenericMessage.getUserId(),
                        lineHangupGenericMessage.getInnerId(), lineHangupGenericMessage.getStopLinkUserId());
            }
            break;
            case "anchor_resume": {
                int state = LiveState.getInstance().getState();
                // The live-start event is re-sent only when the live state is 5 or 6; in any other
                // state the resume is ignored.
                if (state == 5 ||
                        state == 6) {
                    eventSender.sendLiveStartEvent();
                }
            }
            break;
            case "customized": {
                if (liveShowListener != null) {
                    liveShowListener.onReceiveCustomizedMessage(roomId, message.getData());
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Skipped entirely in role 5, and acted on only when the response is addressed to this uid. A
     * result of 1 stores the video info and anchor id in LiveState before starting the line video.
     * Any other result, such as the 5 sent by rejectLiveShowLineMicRequest, rejects the request.
     * The listener is told in both cases.
     */
    private void handleLineResponse(String data, String roomId) {
        if (LiveState.getInstance().getRole() == 5) {
            return;
        }
        LineResponseGenericMessage message = LineResponseGenericMessage.fromJson(data);
        if (TextUtils.equals(message.getUserId(), configHandler.getUid())) {
            int result = message.getResult();
            switch (result) {
                case 1:
                    LiveVideoInfo liveVideoInfo = message.getLiveVideoInfo();
                    LiveState.getInstance().setLiveVideoInfo(liveVideoInfo);
                    LiveState.getInstance().setAnchorId(message.getAnchorId());
                    eventSender.sendLineVideoStartEvent();
                    callService.startLineVideo(liveVideoInfo);
                    break;
                default:
                    callService.rejectLineMicroRequest();
                    break;
            }
            if (liveShowListener != null) {
                liveShowListener.onResponseLineMessage(roomId, message);
            }
        }
    }

    @Override
    public void acceptLiveShowLineMicRequest(String userId) {
        callService.startLineMicro(LiveState.getInstance().getChatRoomId(), userId);
    }

    @Override
    public void rejectLiveShowLineMicRequest(String userId) {
        LineResponseGenericMessage lineResponseGenericMessage = new LineResponseGenericMessage();
        lineResponseGenericMessage.setResult(5);
        lineResponseGenericMessage.setUserId(userId);

        GenericMessage messageResponse = new GenericMessage();
        messageResponse.setType("response_line");
        messageResponse.setData(lineResponseGenericMessage.toJson());
        ILiveVideoActions liveVideoActions = LiveVideoActions.getInstance(context);
        liveVideoActions.sendMessage(messageResponse, LiveState.getInstance().getChatRoomId());
    }

    @Override
    public CallState.Status getCallStatus() {
        return CallState.getInstance().getStatus();
    }


    @Override
    public void openCamera(boolean isFront) {
        cameraHandler.startCamera(this.getParamsMap(isFront, 256, 1820, this.configHandler.getCpuCapacity()), false, true);
    }

    @Override
    public void closeCamera(VoipComplete voipComplete) {
        cameraHandler.stopCamera(voipComplete);
    }

    /**
     * All values are stored as strings. For example, isFront true, bitrate 256, aspect 1820 and
     * cpuCapacity 2 give camera_position "front", codec_bitrate "256", codec_aspect "1820" and
     * cpu_capacity "2".
     */
    public Map<String, String> getParamsMap(boolean isFront, int bitrate, int aspect, int cpuCapacity) {
        Map<String, String> params = new HashMap<>();

        params.put("camera_position", isFront ? "front" : "back");
        params.put("codec_bitrate", String.valueOf(bitrate));
        params.put("codec_aspect", String.valueOf(aspect));
        params.put("cpu_capacity", String.valueOf(cpuCapacity));

        return params;
    }

    @Override
    public void playMusic(int raw) {
        voipAndroidManager.stopAllMp3Files();
        voipAndroidManager.playMp3File(raw, true, true, false, VoipAndroid.MP3_TYPE.MUSIC);
        DeviceFactory.getDevice("audio_play").lock();
    }

    @Override
    public void stopPlayMusic() {
        voipAndroidManager.stopAllMp3Files();
        DeviceFactory.getDevice("audio_play").unlock();
    }

    @Override
    public void logSetting(boolean sdk, boolean voip, boolean network) {
        Constant.DEBUG_LOG = sdk;
        if (voip) {
            VoipAndroid.setLogLevel(3);
        } else {
            VoipAndroid.setLogLevel(-1);
        }
        IMService.getInstance_(context).setLogEnable(network);
    }

    @Override
    public void addCallTask(Runnable runnable, String task) {
        CallEventQueue.getInstance().addTask(runnable, task, false);
    }

    @Override
    public void callTaskOver(String data) {
        CallEventQueue.getInstance().lastSyncTaskOver(data);
    }

    @Override
    public void setAutoOrientation(boolean autoOrientation) {
        ConfigHandler.getInstance_(context).setAutoOrientation(autoOrientation);
    }

    @Override
    public void sendAudioMessage(String target, String audioPath, boolean isGroup, int duration) {
        messageActions.sendAudioMessage(audioPath, target, isGroup, 0, duration);
    }

    @Override
    public void sendTextMessage(String target, String textMessage, boolean isGroup) {
        messageActions.sendTextMessage(textMessage, target, isGroup, 0);
    }

    @Override
    public void sendImageMessage(String target, String imagePath, boolean isGroup) {
        messageActions.sendImageMessage((new String[]{imagePath}), target, isGroup, 0);
    }

    @Override
    public void sendGifMessage(String target, String gifImageUrl, String thumbnailImageUrl, boolean isGroup) {
        messageActions.sendGifMessage(new EmoticonHandler.GifEmotionData("", thumbnailImageUrl, gifImageUrl), target, isGroup, 0);
    }

    @Override
    public void addMessageSendListener(MessageSendListener messageSendListener) {
        messageSendListeners.add(messageSendListener);
    }

    @Override
    public void removeMessageSendListener(MessageSendListener messageSendListener) {
        messageSendListeners.remove(messageSendListener);
    }

    @Override
    public void notifyMessageSendStart(DuduMessage message) {
        for (MessageSendListener listener : messageSendListeners) {
            listener.onMessageSendStart(message);
        }
    }

    @Override
    public void notifyMessageSendEnd(DuduMessage message) {
        boolean success = message.getMsgStatus() == 1;
        for (MessageSendListener listener : messageSendListeners) {
            if (success) {
                listener.onMessageSendSuccess(message);
            } else {
                listener.onMessageSendFail(message);
            }
        }
    }
}
