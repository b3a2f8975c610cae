/*
 * Receives instant-message events and routes them by kind. Incoming user and group messages go to
 * a push MessageHandler. Send confirmations update message status in the database and notify the
 * send actions. Forwarded byte commands become local broadcasts or CallService calls. Generic
 * chat-room messages are parsed and dispatched to CallService by service path. init_ gathers the
 * collaborators, but only setIMService sets mIMService and registers this object as listener, so
 * the receive methods that call mIMService need it first. The handle and confirm steps are
 * synchronized on the instance.
 */
package me.torrenor.mobilecg.handler;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrofen.im.MessageStatus;
import com.solrofen.im.generic.BytesMessageListener;
import com.solrofen.im.generic.MapMessageListener;
import com.solrofen.im.generic.MessageHead;
import com.galvanix.proxy.JsonProxy;

import java.nio.charset.Charset;
import java.util.Map;

import me.torrenor.mobilecg.IMService;
import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.actions.MessageSendActions;
import me.torrenor.mobilecg.actions.interfaces.IMessageSendActions;
import me.torrenor.mobilecg.call.CallService;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.database.entity.GenericMessage;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IMessageManager;
import me.torrenor.mobilecg.handler.message.MessageHandler;
import me.torrenor.mobilecg.handler.interfaces.ISystemStatus;
import me.torrenor.mobilecg.model.VideoMessageData;
import me.torrenor.mobilecg.model.VideoMessageExtra;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.JsonUtils;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IJsonUtils;

import org.json.JSONObject;

public class MessageManager implements IMessageManager, BytesMessageListener, MapMessageListener {

    MainApp app;

    IJsonUtils jsonUtils;
    IDBHandler dbHandler;
    ISystemStatus systemStatus;
    IMessageSendActions messageHandler;
    /**
     * Null until setIMService runs. userMessageReceive, imageReceive, audioMessageReceive and both
     * handle methods dereference it.
     */
    private IMService mIMService;

    private static MessageManager instance_;

    /**
     * Service paths of the replies and pushes dispatched in doReceiveMessage.
     * RESPONSE_RECEIVE_MESSAGE has the same value as SERVICE_MESSAGE.
     */
    public static final String RESPONSE_JOIN_CHATROOM = "/v5/live/join-response";
    public static final String RESPONSE_SEND_MESSAGE = "/v5/live/message-response";
    public static final String RESPONSE_LEAVE_CHATROOM = "/v5/live/leave-response";
    public static final String RESPONSE_RECEIVE_MESSAGE = "/v5/live/message";
    public static final String RESPONSE_RECEIVE_SYS_MESSAGE = "/v5/live/sysmessage";

    /**
     * Request paths that getResponseServer maps to their reply paths.
     */
    public static final String SERVICE_JOIN = "/v5/live/join";
    public static final String SERVICE_LEAVE = "/v5/live/leave";
    public static final String SERVICE_MESSAGE = "/v5/live/message";

    public static final String MESSAGE_OVER_TIME_THREAD_ID = "delay_response_send_message";

    /**
     * Paths registered for generic callbacks in setIMService. SERVICE_MESSAGE carries the same
     * string as RESPONSE_RECEIVE_MESSAGE, so incoming chat-room messages reach doReceiveMessage
     * through that entry.
     */
    private static final String[] GENERIC_MESSAGES = new String[]{
            SERVICE_MESSAGE,
            RESPONSE_JOIN_CHATROOM,
            RESPONSE_SEND_MESSAGE,
            RESPONSE_LEAVE_CHATROOM,
            RESPONSE_RECEIVE_SYS_MESSAGE,
    };

    private MessageManager() {
    }

    /**
     * Synchronized, so concurrent first calls build and initialize only one instance.
     */
    public static synchronized
    MessageManager newInstance_() {
        if (instance_ == null) {
            instance_ = new MessageManager();
            instance_.init_();
        }
        return instance_;
    }

    /**
     * Looks up the app-wide collaborators once. mIMService is not among them and is set later.
     */
    private void init_() {
        app = MainApp.getInstance();
        messageHandler = MessageSendActions.getInstance_(app);
        jsonUtils = JsonUtils.getInstance_();
        systemStatus = SystemStatus.getInstance_();
        dbHandler = DBHandler.getInstance_(app);
    }

    public static MessageManager getInstance_() {
        if (instance_ == null) {
            return newInstance_();
        }
        return instance_;
    }

    public void contactReceive(long uuid, String nameMd5, boolean hasDecrypted, String cardNameMd5, long timestamp, String msg_uuid) {
    }

    /**
     * If the first byte is 0xFF, read as a signed byte -1, the raw bytes go straight to
     * CallService and are not parsed. Otherwise the bytes are decoded as UTF-8 JSON, and its
     * "type" picks the handler. A parse failure is only printed and leaves obj null.
     */
    public void forwardReceive(long uuid, String nameMd5, boolean hasDecrypted, byte[] data, long timestamp, String msg_uuid) {
        if (null == data)
            return;
        if (data[0] == (byte) 255) {
            // Call Service

            CallService.getInstance().onReceiveCommandByteArray(data);

            Utils.debugFormat("forwardReceive paint type: %s, length: %s", data[1], data.length);
            return;
        }
        JSONObject obj = null;
        String changeStr = new String(data, Charset.forName("UTF-8"));
            try {
                obj = new JSONObject(changeStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int m_type = jsonUtils.getInt(obj, "type");
        Utils.debugFormat("forwardReceive : %s, %s", m_type, changeStr);
        switch (m_type) {
            // Camera status: "value" 0 means the camera is closed. Type 7 is both broadcast and
            // passed to CallService.
            case 7: {
                boolean value = jsonUtils.getInt(obj, "value") == 0;
                processCameraStatus(value);
                // camera status is also passed on to the call service
                CallService.getInstance().onReceiveCommand(m_type, obj);
            }
            break;
            // Here "value" holds a nested JSON string, which processGameBubbleCmd parses on its
            // own.
            case 10: // 弹词玩法转发的二级类型
            {
                String value = jsonUtils.getString(obj, "value");
                processGameBubbleCmd(value);
            }
            break;
            case 11:
            {
                processSecretaryInfoCmd(obj);
            }
            break;
            // Every other type goes to CallService unchanged.
            default:
                CallService.getInstance().onReceiveCommand(m_type, obj);
                break;
        }
    }

    /**
     * Local broadcast inside the app process only. The extra is true when the camera was reported
     * closed.
     */
    private void processCameraStatus(boolean isClose) {
        Intent intent = new Intent("me.torrenor.open_camera_change");
        intent.putExtra("value", isClose);
        LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
    }

    private void processCommandMessage(int type, int value, String roomId, String groupId, int seq) {
        Intent intent = new Intent("me.torrenor.open_command_message");
        intent.putExtra("type", type);
        intent.putExtra("value", value);
        intent.putExtra("room_id", roomId);
        intent.putExtra("group_id", groupId);
        intent.putExtra("seq", seq);
        LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * getString throws when "address" or "deviceid" is missing. The catch then prints it, and no
     * broadcast is sent. The device id travels in the extra named "description".
     */
    private void processSecretaryInfoCmd(JSONObject obj) {
        try {
            String address = obj.getString("address");
            String description = obj.getString("deviceid");
            Intent intent = new Intent("me.torrenor.open_torrenor_secretary_information");
            intent.putExtra("address", address);
            intent.putExtra("description", description);
            LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "type" and "value" are required, and if either is missing nothing is broadcast. The other
     * three keys are optional, each in its own try. For example, {"type":1,"value":2} broadcasts
     * master 0 with a null room and a null bubble id.
     */
    private void processGameBubbleCmd(String values) {
        try {
            JSONObject jsonObject = new JSONObject(values);
            final int type              = jsonObject.getInt("type");
            final int value             = jsonObject.getInt("value");
                      int    master     = 0;
                      String roomId     = null;
                      String bubbleUuid = null;
            try { master = jsonObject.getInt("master"); } catch (Exception igored) {}
            try { roomId = jsonObject.getString("callRoomId"); } catch (Exception ingored) {}
            try { bubbleUuid = jsonObject.getString("bubbleUUID"); } catch (Exception ingored) {}
            Intent intent = new Intent("me.torrenor.open_command_message_bubble_game");
            intent.putExtra("type", type);
            intent.putExtra("value", value);
            intent.putExtra("master", master);
            intent.putExtra("room_id", roomId);
            intent.putExtra("bubble_game_uuid", bubbleUuid);
            LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dropped while the app is loading offline messages. The text body is stored with content type
     * "text".
     */
    public void groupMessageReceive(long uuid, String groupId, String nameMd5,
                                    String content, long timestamp, String msg_uuid, int extraType) {
        if (app.isLoadingOfflineMsg()) return;
        handleGroupMessage(uuid, groupId, nameMd5, content, "text", timestamp, msg_uuid, extraType);
    }

    public void groupImageReceive(long uuid, String groupId, String nameMd5,
                                  String url, long timestamp, String msg_uuid, int extraType) {
        if (app.isLoadingOfflineMsg()) return;
        handleGroupMessage(uuid, groupId, nameMd5, url, "picurl", timestamp, msg_uuid, extraType);
    }

    /**
     * An undecrypted message still goes to handleUserMessage. A session key request for the sender
     * is sent first, with a fresh request UUID.
     */
    public void userMessageReceive(long uuid, String nameMd5,
                                   boolean hasDecrypted, String content, long timestamp, String msg_uuid) {
        if (app.isLoadingOfflineMsg()) return;
        if (!hasDecrypted)
            mIMService.requestForSessionkey(nameMd5, Utils.getUUID());
        handleUserMessage(uuid, nameMd5, content, "text", timestamp, msg_uuid);
    }

    public void imageReceive(long uuid, String nameMd5, boolean hasDecrypted,
                             String content, long timestamp, String msg_uuid) {
        if (app.isLoadingOfflineMsg()) return;
        if (!hasDecrypted)
            mIMService.requestForSessionkey(nameMd5, Utils.getUUID());
        handleUserMessage(uuid, nameMd5, content, "picurl", timestamp, msg_uuid);
    }

    public void messageResponse(String msg_uuid, long uuid, MessageStatus status, long timestamp) {
        Utils.debugFormat("MessageManager messageResponse msg_uuid : %s, uuid : %s, status : %s, timestamp : %s", msg_uuid, uuid, status, timestamp);
        handleMessageConfirm(msg_uuid, uuid, status, timestamp);
    }

    /**
     * extraData is parsed into VideoMessageExtra, with read status and praise reset to 0. It is
     * then packed with the two URLs into one JSON string of type "video_sm". If parsing yields
     * null, the data is built with a null extra.
     */
    public void videoMessageReceive(long uuid, String nameMd5, boolean hasDecrypted,
                                    String extraData, String snapUrl, String videoUrl, long timestamp, String msg_uuid) {
        if (app.isLoadingOfflineMsg()) return;
        Utils.debug("debug:videoMessageReceive videoUrl = " + videoUrl + ", extraData = " + extraData + ", snapUrl = " + snapUrl);
        VideoMessageExtra extra = JsonProxy.fromJson(extraData, VideoMessageExtra.class);
        if (extra != null) {
            extra.setReadStatus(0);
            extra.setPraise(0);
        }
        VideoMessageData data = new VideoMessageData(snapUrl, videoUrl, extra);
        handleUserMessage(uuid, nameMd5, data.toJsonString(), "video_sm", timestamp, msg_uuid);
    }

    public void groupVideoMessageReceive(long uuid, String groupId, String nameMd5,
                                         String extraData, String snapUrl, String videoUrl, long timestamp, String msg_uuid, int extraType) {
        if (app.isLoadingOfflineMsg()) return;
        Utils.debug("debug:groupVideoMessageReceive videoUrl = " + videoUrl + ", extraData = " + extraData + ", snapUrl = " + snapUrl);
        VideoMessageExtra extra = JsonProxy.fromJson(extraData, VideoMessageExtra.class);
        if (extra != null) {
            extra.setReadStatus(0);
            extra.setPraise(0);
        }
        VideoMessageData data = new VideoMessageData(snapUrl, videoUrl, extra);
        handleGroupMessage(uuid, groupId, nameMd5, data.toJsonString(), "video_sm", timestamp, msg_uuid, extraType);
    }

    public void audioMessageReceive(long uuid, String nameMd5, boolean hasDecrypted,
                                    String url, long timestamp, String msg_uuid) {
        if (app.isLoadingOfflineMsg()) return;
        if (!hasDecrypted)
            mIMService.requestForSessionkey(nameMd5, Utils.getUUID());
        handleUserMessage(uuid, nameMd5, url, "audio_sm", timestamp, msg_uuid);
    }

    public void groupAudioMessageReceive(long uuid, String groupId,
                                         String nameMd5, String url, long timestamp, String msg_uuid, int extraType) {
        if (app.isLoadingOfflineMsg()) return;
        handleGroupMessage(uuid, groupId, nameMd5, url, "audio_sm", timestamp, msg_uuid, extraType);
    }

    /**
     * Fills a push handler for "message_notice" with the message fields, runs it, then reports
     * uuid to the IM service. handleGroupMessage below does the same for "group_message_notice",
     * adding the group id and extraType.
     */
    private synchronized void handleUserMessage(final long uuid, final String nameMd5,
                                                final String content, final String type, final long timestamp, String msg_uuid) {
        Utils.debug("GetMessage online " + timestamp);
        Utils.debug("debug:handleUserMessage msg_uuid = " + msg_uuid);
        MessageHandler messageHandler = MessageHandler
                .getPushMessageHandler(app.getApplicationContext(), "message_notice");
        messageHandler.setContent(content);
        messageHandler.setSender(nameMd5);
        messageHandler.setUuid(uuid);
        messageHandler.setMsgUuid(msg_uuid);
        messageHandler.setType(type);
        messageHandler.setTimestamp(timestamp);
        messageHandler.handle();

        mIMService.messageReceived(uuid);
    }

    private synchronized void handleGroupMessage(final long uuid, final String groupId, final String nameMd5,
                                                 final String content, final String type, final long timestamp, final String msgUuid, final int extraType) {

        Utils.debug("GetMessage online " + timestamp);
        Utils.debugFormat("===== [MessageReceive] debug:handleGroupMessage uuid: %d msg_uuid: %s", uuid, msgUuid);
        MessageHandler messageHandler = MessageHandler
                .getPushMessageHandler(app.getApplicationContext(),
                        "group_message_notice");
        messageHandler.setContent(content);
        messageHandler.setSender(nameMd5);
        messageHandler.setGroupId(groupId);
        messageHandler.setUuid(uuid);
        messageHandler.setMsgUuid(msgUuid);
        messageHandler.setType(type);
        messageHandler.setTimestamp(timestamp);
        messageHandler.setExtraType(extraType);
        messageHandler.handle();

        mIMService.messageReceived(uuid);
    }

    private synchronized void handleMessageConfirm(final String msg_uuid, final long uuid, final MessageStatus status, final long time) {
        changeMsgStatus(status, msg_uuid, uuid, time);
    }

    /**
     * SERVER_RECEIVED and PEER_RECEIVED store status 1, and PEER_READ stores 2; both end the send.
     * Any other status marks the send failed unless isSendSuccess finds the stored message already
     * at 1.
     */
    private void changeMsgStatus(final MessageStatus mStatus, final String msg_uuid,
                                 final long uuid, final long time) {
        int status = -1;
        switch (mStatus) {
            case SERVER_RECEIVED:
            case PEER_RECEIVED:
                dbHandler.updateMessageIdAndStatus(msg_uuid, uuid, time, 1);
                Utils.debug("SendMessage ok " + uuid);
                messageHandler.messageSendEnd(msg_uuid, uuid);
                break;
            case PEER_READ:
                dbHandler.updateMessageIdAndStatus(msg_uuid, uuid, time, 2);
                Utils.debug("SendMessage ok " + uuid);
                messageHandler.messageSendEnd(msg_uuid, uuid);
                break;
            default:
                status = 4;
                Utils.debug("SendMessage fail " + uuid + "msg_uuid " + msg_uuid);
                if (isSendSuccess(msg_uuid, uuid))
                    return;
                messageHandler.messageSendFail(msg_uuid);
                break;
        }
    }

    /**
     * 如果已经收到pc_receive(1)确认消息就不管发送fail
     */
    private boolean isSendSuccess(String msg_uuid, long uuid) {
        DuduMessage duduMessage;
        // uuid 0 means no server id yet, so the lookup uses msg_uuid. Only status 1 suppresses the
        // failure.
        if (uuid == 0)
            duduMessage = dbHandler.getDuduMessageByMsgUUID(msg_uuid);
        else
            duduMessage = dbHandler.getDuduMessageByMsgId(uuid);
        if (null != duduMessage && duduMessage.getMsgStatus() == 1) {
            Utils.debug("debug:dudumessage uuid = " + uuid + " send success,ignore error confirm...");
            return true;
        }
        return false;
    }

    /**
     * Must run before any receive callback that touches mIMService. Registers this object for the
     * plain message callbacks and once for each of the five generic paths.
     */
    @Override
    public void setIMService(IMService imService) {
        mIMService = imService;
        mIMService.setMessageListener(this);
        for (String messageName : GENERIC_MESSAGES) {
            mIMService.registerGenericMessageListener(messageName, this);
        }
    }

    /**
     * Cancels any background tasks queued under this message ID, without interrupting running
     * ones, before dispatching. onOverTimeResponse skips this step.
     */
    public boolean onMessage(MessageHead messageHead, byte[] bytes) {
        Utils.debugFormat("CallService onMessage message head service : %s,id : %s,message : %s",
                messageHead.getService(), messageHead.getMessageID(), new String(bytes));

        String id = messageHead.getMessageID();
        if (id != null) {
			BackgroundExecutor.cancelAll(messageHead.getMessageID(), false);
		}

        return doReceiveMessage(messageHead, bytes);
    }

    /**
     * Map payloads go to CallService unparsed, and the method always returns true.
     */
    public boolean onMessage(MessageHead messageHead, Map map) {
        CallService.getInstance().onGenericMessage(messageHead, map);
        return true;
    }

    /**
     * Unknown services map to the empty string. For example, SERVICE_JOIN maps to
     * RESPONSE_JOIN_CHATROOM.
     */
    @Override
    public String getResponseServer(String service) {
        switch (service) {
            case MessageManager.SERVICE_JOIN:
                return MessageManager.RESPONSE_JOIN_CHATROOM;
            case MessageManager.SERVICE_LEAVE:
                return MessageManager.RESPONSE_LEAVE_CHATROOM;
            case MessageManager.SERVICE_MESSAGE:
                return MessageManager.RESPONSE_SEND_MESSAGE;
        }
        return "";
    }

    @Override
    public void onOverTimeResponse(MessageHead head, byte[] bytes) {
        Utils.debugFormat("CallService onOverTimeResponse message head : %s", head.getService());
        doReceiveMessage(head, bytes);
    }

    /**
     * The bytes are decoded with the platform default charset. A parse result of null is logged
     * and still reported as handled, and so is a service path with no case, so every path returns
     * true. The head's to and from fill the room and sender ids.
     */
    private boolean doReceiveMessage(MessageHead head, byte[] bytes) {
        String message = new String(bytes);

        GenericMessage msg = JsonHandler.getInstance().fromJson(message, GenericMessage.class);
        if (msg == null) {
            Utils.debugFormat("CallService onMessage message is null");
            return true;
        }

        Utils.debugFormat("CallService doReceiveMessage message id : %s", head.getMessageID());


        msg.setId(head.getMessageID());
        msg.setRoomId(head.getTo());
        msg.setSenderId(head.getFrom());
        switch (head.getService()) {
            case MessageManager.RESPONSE_JOIN_CHATROOM:
                CallService.getInstance().onJoinChatRoomResponse(msg);
                break;
            case MessageManager.RESPONSE_SEND_MESSAGE:
                CallService.getInstance().onSendMessageResponse(msg);
                break;
            case MessageManager.RESPONSE_RECEIVE_MESSAGE:
                CallService.getInstance().onReceiveMessage(msg);
                break;
            case MessageManager.RESPONSE_LEAVE_CHATROOM:
                CallService.getInstance().onLeaveChatRoomResponse(msg);
                break;
            case MessageManager.RESPONSE_RECEIVE_SYS_MESSAGE:
                CallService.getInstance().onReceiveSystemMessage(msg);
                break;
        }
        return true;
    }

}
