/*
 * Acts as the app-wide entry point of the messaging SDK. One lazily created shared object serves
 * both the public client interface and the internal one, so host code and SDK internals see the
 * same handlers and listener sets. The host registers handlers and listeners, calls
 * configXiaomiPush if it needs it, and then calls initialize, which binds the application context,
 * config and action singletons that most other methods depend on. Internal code reports events
 * through the notify methods, which fan out to every registered listener. Sending, history and
 * conversation calls are passed on to the message actions, the database handler or the call
 * service.
 */
package me.torrenor.mobilecg.sdk;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.galvanix.proxy.JsonProxy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.torrenor.mobilecg.IMService;
import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.MessageService;
import me.torrenor.mobilecg.actions.DuduMessageActions;
import me.torrenor.mobilecg.actions.FileSendManager;
import me.torrenor.mobilecg.actions.RegisterActions;
import me.torrenor.mobilecg.actions.interfaces.IDuduMessageActions;
import me.torrenor.mobilecg.actions.interfaces.IFileSendManager;
import me.torrenor.mobilecg.actions.interfaces.IRegisterActions;
import me.torrenor.mobilecg.call.CallService;
import me.torrenor.mobilecg.call.ICallService;
import me.torrenor.mobilecg.call.LiveState;
import me.torrenor.mobilecg.constant.Constant;
import me.torrenor.mobilecg.database.entity.BaseContact;
import me.torrenor.mobilecg.database.entity.ConversationType;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduConversation;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.SystemStatus;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.ISystemStatus;
import me.torrenor.mobilecg.model.UserDefineMsgData;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.CallUtils;
import me.torrenor.mobilecg.util.SequenceGenerator;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.ICallUtils;
import me.torrenor.mobilecg.util.interfaces.ISequenceGenerator;

import org.json.JSONObject;

/**
 * Implements both interfaces on one object. The protected constructor limits creation to this
 * package and subclasses, and the static getters hand out the single instance.
 */
public class CGSDKClientImpl implements CGSDKClient, CGSDKInternal {

    private static final String SDK_VERSION = "2.0-a1";

    /**
     * Created on the first call to either static getter. Both getters are synchronized, so two
     * threads cannot build two copies.
     */
    private static CGSDKClientImpl instance;
    private MainApp mainApp;
    private IConfig configHandler;
    private Context context;
    private ISystemStatus systemStatus;

    /**
     * Returns the same object as getInternalInstance, typed here as the public client interface.
     */
    public static synchronized CGSDKClient getInstance() {
        if (instance == null) {
            instance = new CGSDKClientImpl();
        }

        return instance;
    }

    /**
     * Returns the same instance as getInstance, typed for SDK-internal callers that need the
     * notify methods and the handler getters.
     */
    public static synchronized CGSDKInternal getInternalInstance() {
        if (instance == null) {
            instance = new CGSDKClientImpl();
        }

        return instance;
    }

    protected CGSDKClientImpl() {

    }

    private boolean initialized = false;

    /**
     * Must run before any method that uses context, configHandler, mainApp, registerActions,
     * messageActions, eventSender or systemStatus, because those fields stay null until this
     * point. Only the application context is kept, so the singleton never holds on to an Activity.
     */
    @Override
    public void initialize(Context ctx, String appKey) {
        initialized = true;
        context = ctx.getApplicationContext();
        configHandler = ConfigHandler.getInstance_(context);
        configHandler.setAppId(appKey);
        // Xiaomi push settings must be given via configXiaomiPush before initialize
        configHandler.setXiaomiAppId(xiaomiAppId);
        configHandler.setXiaomiAppKey(xiaomiAppKey);


        // MainApp receives the context exactly as passed in. The shared MainApp instance is then
        // read back for later calls such as stopHeartBeatAlarm.
        MainApp.makeInstance(ctx);
        mainApp = MainApp.getInstance();
        registerActions = RegisterActions.getInstance_(context);
        // The message actions get a reference to this client so they can call back into it. Every
        // other dependency comes from its own singleton getter.
        messageActions = DuduMessageActions.getInstance_(context, this);
        eventSender = EventSender.getInstance_();
        systemStatus = SystemStatus.getInstance_();
    }

    private IRegisterActions registerActions;
    private IEventSender eventSender;

    IDuduMessageActions messageActions;

    /**
     * Listeners are kept in HashSets, so adding the same listener twice keeps only one entry, and
     * the order of notification is not defined. The add and remove methods ignore null.
     */
    private Set<MessageListener> messageListeners = new HashSet<MessageListener>();
    private Set<SystemListener> systemListeners = new HashSet<SystemListener>();
    private Set<ChatViewEventListener> chatViewEventListeners = new HashSet<ChatViewEventListener>();

    private UILogicHandler uiLogicHandler;
    private FileUploadHandler fileUploadHandler;
    private LiveShowUILogicHandler liveShowUILogicHandler;

    private FunctionMenuHandler functionMenuHandler;
    private ChatViewHolderHandler chatViewHolderHandler;
    private EmoticonHandler emoticonHandler;
    /**
     * These two values are held only until initialize copies them into the config handler. Setting
     * them after initialize does not change that config.
     */
    private String xiaomiAppId;
    private String xiaomiAppKey;

    @Override
    public void setUiLogicHandler(UILogicHandler uiLogicHandler) {
        this.uiLogicHandler = uiLogicHandler;
    }

    @Override
    public UILogicHandler getUiLogicHandler() {

        // After the warning it returns null instead of failing, so callers must check the result.
        if (uiLogicHandler == null) {
            Log.w("TorreNor", "uiLogicHandler is not set!");
        }
        return uiLogicHandler;
    }

    @Override
    public void setFileUploadHandler(FileUploadHandler fileUploadHandler) {
        this.fileUploadHandler = fileUploadHandler;
    }

    @Override
    public FileUploadHandler getFileUploadHandler() {
        if (fileUploadHandler == null) {
            Log.w("TorreNor", "fileUploadHandler is not set!");
        }
        return fileUploadHandler;
    }

    @Override
    public void setFunctionMenuHandler(FunctionMenuHandler functionMenuHandler) {
        this.functionMenuHandler = functionMenuHandler;
    }

    @Override
    public FunctionMenuHandler getFunctionMenuHandler() {
        return functionMenuHandler;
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
        return chatViewHolderHandler;
    }

    @Override
    public void handleLoginFromThirdPartener(String thirdUserId, String sessionId, String nickname, String avatar) {
        registerActions.handleLoginFromThirdPartener(thirdUserId, sessionId, nickname, avatar);
    }

    @Override
    public void enterSingleChat(String contactId) {
        // If no UI handler is registered, the call does nothing and reports nothing.
        if (uiLogicHandler != null) {
            uiLogicHandler.showSingleChatPage(contactId);
        }
    }

    @Override
    public void stopHeartBeatAlarm() {
        mainApp.stopHeartBeatAlarm();
    }

    @Override
    public void enterGroupChat(String groupId) {
        if (uiLogicHandler != null) {
            uiLogicHandler.showGroupChatPage(groupId);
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
    public void notifyChatViewTitleClick(boolean group, String id, Context c) {
        // Each listener receives exactly one callback: the group variant when group is true,
        // otherwise the single-chat variant.
        for (ChatViewEventListener listener : chatViewEventListeners) {
            if (group) {
                listener.onGroupChatTitleClick(id, c);
            } else {
                listener.onSingleChatTitleClick(id, c);
            }
        }
    }

    @Override
    public void notifyChatViewAvatarClick(boolean group, String contactIdOfAvatar, String cid, Context c) {
        for (ChatViewEventListener listener : chatViewEventListeners) {
            if (group) {
                listener.onGroupChatAvatarClick(contactIdOfAvatar, cid, c);
            } else {
                listener.onSingleChatAvatarClick(contactIdOfAvatar, cid, c);
            }
        }
    }

    @Override
    public void notifyMessageReceived(DuduMessage message) {
        for (MessageListener messageListener : messageListeners) {
            messageListener.onReceiveMsg(message);
        }
    }

    @Override
    public void notifyOfflineMessagesReceived(DuduMessage[] messages) {
        for (MessageListener messageListener : messageListeners) {
            messageListener.onReceiveOfflineMsgs(messages);
        }
    }

    @Override
    public void notifyKickedOff(boolean showAlertDialog) {
        for (SystemListener systemListener : systemListeners) {
            systemListener.onKickOff(showAlertDialog);
        }
    }

    @Override
    public void notifyTcpConnection(boolean connected) {
        // The state is logged before dispatch, and each listener then gets the connected or the
        // disconnected callback.
        Utils.debugFormat("notifyTcpConnection: %s", connected);
        for (SystemListener systemListener : systemListeners) {
            if (connected) {
                systemListener.onMessageServiceNetConnected();
            } else {
                systemListener.onMessageServiceNetDisconnected();
            }

        }
    }

    @Override
    public void notifyForwardMsg(DuduMessage message) {
        for (MessageListener messageListener : messageListeners) {
            messageListener.forwardMsg(message);
        }
    }

    @Override
    public void logout() {
        // First logs out from the message server, then clears the stored last-user info. The call
        // service is told only when CallService.getInstance returns one.
        IMService.getInstance_(context).logoutFromMessageServer();
        Utils.clearLastUserInfo();
        ICallService callService = CallService.getInstance();
        if (callService != null) {
            callService.onLogout();
        }
    }

    @Override
    public void startMessageService() {
        // Uses the stored application context, so initialize must have run first.
        Intent intent = new Intent(context, MessageService.class);
        context.startService(intent);
    }

    @Override
    public void startVideoCall(String contactId) {
        ICallUtils callUtils = CallUtils.getInstance_(context);
        callUtils.requestCallFromOtherActivity(contactId);
    }

    @Override
    public boolean batchSendMessage(String[] contactIdArray, String[] groupIdArray, DuduMessage message) {
        // Rejects the call when there is no target at all (both arrays null or empty) or no
        // message. One non-empty array is enough to proceed.
        if ((contactIdArray == null || contactIdArray.length == 0) && (groupIdArray == null || groupIdArray.length == 0)) {
            return false;
        }

        if (message == null) {
            return false;
        }

        // Contacts are added before groups. For example, contacts {a, b} and groups {g} give the
        // list [contact a, contact b, group g]. Only the id is set on each entity.
        List<BaseContact> sendEntities = new ArrayList<BaseContact>();

        if (contactIdArray != null) {
            for (String cId : contactIdArray) {
                DuduContact contact = new DuduContact();
                contact.setDuduUid(cId);
                sendEntities.add(contact);
            }
        }

        if (groupIdArray != null) {
            for (String gId : groupIdArray) {
                DuduGroup group = new DuduGroup();
                group.setGroupId(gId);
                sendEntities.add(group);
            }
        }

        // The chat id passed along is the open single chat when one is set, otherwise the open
        // group chat, which may itself be empty.
        SystemStatus systemStatus = SystemStatus.getInstance_();
        String currentChattingId = systemStatus.getChatting();
        if (TextUtils.isEmpty(currentChattingId)) {
            currentChattingId = systemStatus.getChattingGroup();
        }

        BaseContact[] sendContacts = new BaseContact[sendEntities.size()];
        // The array is sized to the list, so toArray fills it in place. The actions return the
        // message used for the current user, and that message goes into the event below.
        DuduMessage curUserMsg = messageActions.batchSendMessageToTarget(
                sendEntities.toArray(sendContacts),
                message,
                currentChattingId);

        // The event carries the returned message together with the type of the caller's message.
        // The method returns true once the batch has been handed over; the outcome of sending is
        // not checked.
        eventSender.sendSendMsgFromOutsideEvent(curUserMsg, message.getMsgType(), currentChattingId);

        return true;
    }

    @Override
    public boolean isMessageServiceNetConnected() {
        // Reads the systemStatus field set in initialize.
        return systemStatus.isTcpConnected();
    }

    @Override
    public void configXiaomiPush(String appId, String appKey) {
        this.xiaomiAppId = appId;
        this.xiaomiAppKey = appKey;
    }

    @Override
    public String getCurrentChattingUserId() {
        return systemStatus.getChatting();
    }

    @Override
    public String getCurrentChattingGroupId() {
        return systemStatus.getChattingGroup();
    }

    @Override
    public void setRingtone(int incomingRingtoneRes, int outgoingRingtoneRes) {
        // Writes global static fields, so the ringtones apply to every later call and are not tied
        // to this instance.
        Constant.INCOMING_RINGTONE = incomingRingtoneRes;
        Constant.OUTGOING_RINGTONE = outgoingRingtoneRes;
    }

    @Override
    public void notifyReceivCustomeLiveMessage(JSONObject jsonObject) {
        for (MessageListener messageListener : messageListeners) {
            messageListener.onLiveCustomMessage(jsonObject);
        }
    }

    @Override
    public void sendLiveCustomMessage(JSONObject value) {

        // Custom live commands are dropped when no call service exists.
        ICallService callService = CallService.getInstance();

        if (callService != null) {
            callService.sendCustomCommand(value);
        }


    }


    @Override
    public LiveShowUILogicHandler getLiveShowUILogicHandler() {
        return liveShowUILogicHandler;
    }

    @Override
    public void setLiveShowUILogicHandler(LiveShowUILogicHandler liveShowUILogicHandler) {
        this.liveShowUILogicHandler = liveShowUILogicHandler;
    }

    @Override
    public void startLiveShow(@NonNull String chatRoomId, @LiveState.Orientation int orientation) {
        // Like the chat entry points, this does nothing when no live show handler is registered.
        if (liveShowUILogicHandler != null) {
            liveShowUILogicHandler.startLiveShow(chatRoomId, orientation);
        }
    }

    @Override
    public void playLiveShow(@NonNull String chatRoomId) {
        if (liveShowUILogicHandler != null) {
            liveShowUILogicHandler.playLiveShow(chatRoomId);
        }
    }

    @Override
    public void sendMessage(String toUserId, int msgType, UserDefineMsgData msgData, boolean isGroup) {
        // Returns at once. The message is built, stored and queued on an IO background thread, so
        // it may not be in the database yet when this method returns.
        BackgroundExecutor.execute(() -> {
            sendMessage_(toUserId, msgType, msgData, isGroup);
        }, BackgroundExecutor.ThreadType.IO);
    }

    /**
     * Builds a user-defined message from the caller's payload, stores it, queues it with the file
     * send manager and announces it as a new message.
     */
    private void sendMessage_(String toUserId, int msgType, UserDefineMsgData msgData, boolean isGroup) {
        ISequenceGenerator sequenceGenerator = SequenceGenerator.getInstance_();
        IDBHandler dbHandler = DBHandler.getInstance_(context);
        IFileSendManager fileSendManager = FileSendManager.getInstance_(context);

        // A null payload is replaced by an empty one so the type can still be recorded. A non-null
        // payload is modified in place by setMsgType.
        if (msgData == null) {
            msgData = new UserDefineMsgData();
        }

        msgData.setMsgType(msgType);

        // The message id is taken from the shared sequence generator.
        long startId = sequenceGenerator.getSequence();
        // Every message built here has the fixed type user_defined; the caller's msgType exists
        // only inside the JSON payload serialized by JsonProxy. Sender, nickname and avatar are
        // read from the config handler, and the status starts at -1.
        DuduMessage message = new DuduMessage()
                .setNickname(configHandler.getNickname())
                .setAvatarUrl(configHandler.getAvatarUrl())
                .setConversationId(toUserId)
                .setSender(configHandler.getUid())
                .setMsgType("user_defined")
                .setMsgRaw(JsonProxy.toJson(msgData))
                .setMsgUUID(Utils.getUUID())
                .setSendTime(System.currentTimeMillis())
                .setConversationType(isGroup ? ConversationType.GROUP : ConversationType.USER)
                .setMsgStatus(-1)
                .setMsgId(startId);

        // The message is stored first, then queued with the file send manager, and finally
        // announced to listeners as a one-element array through the event sender.
        dbHandler.addDuduMessage(message, 0);

        fileSendManager.addMessage(message);

        DuduMessage[] messages = {message};
        eventSender.newMessages(messages, false);
    }

    /**
     * Declared final so subclasses cannot report a different version.
     */
    @Override
    public final String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * Conversation and history queries run synchronously on the caller's thread and go straight to
     * the database handler.
     */
    @Override
    public List<DuduConversation> getConversations() {
        return DBHandler.getInstance_(context).getDuduConversations();
    }

    @Override
    public DuduConversation getConversation(String userId) {
        return DBHandler.getInstance_(context).getDuduConversation(userId);
    }

    @Override
    public List<DuduMessage> getMessages(String conversationId, long maxMessageId, long size) {
        return DBHandler.getInstance_(context).getDuduMessages(conversationId, maxMessageId, size);
    }

    @Override
    public void clearConversation(String conversationId) {
        // Deletes the stored messages of the given conversation through the database handler.
        DBHandler.getInstance_(context).deleteConversationMessages(conversationId);
    }

    /**
     * Exposed both as a public field and through the getter and setter. The value is only stored
     * here and is read by SDK internals through CGSDKInternal.
     */
    public String pushConfigName;

    @Override
    public String getPushConfigName() {
        return pushConfigName;
    }

    @Override
    public void setPushConfigName(String pushConfigName) {
        this.pushConfigName = pushConfigName;
    }
}
