/*
 * Each factory call builds a fresh object, so instances share no state. A push instance carries
 * the received message in mutable fields that the setters fill and handle() reads once, so every
 * setter must run before handle(). getNotifyMessage tries the three per-type handlers in a fixed
 * order, builds them only on first use, and then falls back to rules for gif and user_defined
 * messages before a generic text. handle() gets its helper singletons, drops duplicates and builds
 * one DuduMessage. It then stores the message, updates the unread count, sends events and the SDK
 * callback, and last posts a notification.
 */
package me.torrenor.mobilecg.handler.message;

import android.content.Context;

import com.galvanix.proxy.JsonProxy;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.database.entity.ConversationType;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.UserHandler;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.IMessage;
import me.torrenor.mobilecg.handler.interfaces.IUserHandler;
import me.torrenor.mobilecg.handler.message.types.CallMessageHandler;
import me.torrenor.mobilecg.handler.message.types.NotifyMessageHandler;
import me.torrenor.mobilecg.handler.message.types.TextMessageHandler;
import me.torrenor.mobilecg.model.UserDefineMsgData;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.util.NotifyUtils;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.INotifyUtils;

/**
 * Chat messages, in two roles:
 * - getInstance_: the notification text of a message, from the first of the per-type handlers
 *   (handler/message/types) that fits it, else a text by type.
 * - getPushMessageHandler: one received chat message ("message_notice" from a user,
 *   "group_message_notice" in a group). The receiver fills in its fields and calls handle(), which
 *   stores it, counts it unread, tells the chat list, the SDK's listeners and the notification bar.
 */
public class MessageHandler implements IMessage {

    /**
     * handle() compares notice with this value; a groupId that Utils.isNull does not reject also
     * makes a message a group one.
     */
    public static final String NOTICE_GROUP = "group_message_notice";

    private final Context context_;
    /**
     * Stays null until typeHandlers() first builds it.
     */
    private IMessage[] typeHandlers;

    /**
     * Set only by getPushMessageHandler; objects from getInstance_ leave it null.
     */
    private String notice;
    private String content;
    private String sender;
    private String groupId;
    /**
     * Stored as the message's msgId, while msgUuid below is the key used to detect duplicates.
     */
    private long uuid;
    private String msgUuid;
    private String type;
    private long timestamp;
    private int extraType;

    /**
     * Private, so objects come only from the two factories, which differ only in whether notice is
     * set.
     */
    private MessageHandler(Context context) {
        context_ = context;
    }

    /**
     * Returns a new object on every call, so each caller builds its own handler array.
     */
    public static MessageHandler getInstance_(Context context) {
        return new MessageHandler(context);
    }

    public static MessageHandler getPushMessageHandler(Context context, String notice) {
        MessageHandler handler = new MessageHandler(context);
        handler.notice = notice;
        return handler;
    }

    /**
     * The order matters because getNotifyMessage uses the first handler that fits, so an earlier
     * handler shadows the later ones. The lazy build is not synchronized.
     */
    private IMessage[] typeHandlers() {
        if (typeHandlers == null) {
            typeHandlers = new IMessage[]{TextMessageHandler.getInstance_(context_),
                    CallMessageHandler.getInstance_(context_), NotifyMessageHandler.getInstance_(context_)};
        }
        return typeHandlers;
    }

    @Override
    public boolean fitMessage(DuduMessage message) {
        // Accepts any non-null message that has a type, so this object claims every typed message.
        return message != null && message.getMsgType() != null;
    }

    @Override
    public String getNotifyMessage(DuduMessage message) {
        // The first fitting type handler wins; the gif and user_defined cases below are reached
        // only when none of the three fits.
        for (IMessage handler : typeHandlers()) {
            if (handler.fitMessage(message)) {
                return handler.getNotifyMessage(message);
            }
        }
        // The message is dereferenced here, so a null message that reaches this point throws
        // NullPointerException.
        if ("gif".equals(message.getMsgType())) {
            return context_.getString(R.string.solrofen_animation_emoticon);
        }
        if ("user_defined".equals(message.getMsgType())) {
            // The raw body is parsed as JSON. A null result, or a push text that Utils.isNull
            // rejects, falls through to the generic text.
            UserDefineMsgData data = JsonProxy.fromJson(message.getMsgRaw(), UserDefineMsgData.class);
            if (data != null && !Utils.isNull(data.getPushText())) {
                return data.getPushText();
            }
        }
        // Used for every other type, including a user_defined message that has no usable push
        // text.
        return context_.getString(R.string.solrofen_notify_new_message);
    }

    /**
     * The setters fill the fields that handle() reads; any field left unset keeps its Java default
     * (null or 0).
     */
    public void setContent(String content) {
        this.content = content;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setUuid(long uuid) {
        this.uuid = uuid;
    }

    public void setMsgUuid(String msgUuid) {
        this.msgUuid = msgUuid;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setExtraType(int extraType) {
        this.extraType = extraType;
    }

    /**
     * A message already stored under the same msgUuid (a redelivery) is dropped.
     */
    public void handle() {
        IDBHandler dbHandler = DBHandler.getInstance_(context_);
        IUserHandler userHandler = UserHandler.getInstance_(context_);
        IEventSender eventSender = EventSender.getInstance_();
        INotifyUtils notifyUtils = NotifyUtils.getInstance_(context_);
        MainApp app = MainApp.getInstance();

        // Duplicates can be caught only when msgUuid is non-null. Without one a fresh UUID is
        // generated below, so a repeated delivery is stored again.
        if (msgUuid != null && dbHandler.getDuduMessageByMsgUUID(msgUuid) != null) {
            Utils.debug("MessageHandler duplicate " + msgUuid);
            return;
        }
        // For example, notice "message_notice" with groupId "g1" still counts as a group message,
        // and conversationId becomes "g1".
        boolean isGroup = NOTICE_GROUP.equals(notice) || !Utils.isNull(groupId);
        String conversationId = isGroup ? groupId : sender;
        // The sender's contact is looked up even in groups, to fill nickname and avatar. It may be
        // null, and then those two are left unset.
        DuduContact contact = userHandler.getUserInfo(sender);
        // A missing msgUuid is replaced with a new random one, so the stored row still has a key.
        DuduMessage message = new DuduMessage()
                .setMsgUUID(msgUuid == null ? Utils.getUUID() : msgUuid)
                .setMsgId(uuid)
                .setSendTime(timestamp)
                .setMsgType(type)
                .setSender(sender)
                .setConversationId(conversationId)
                .setConversationType(isGroup ? ConversationType.GROUP : ConversationType.USER)
                .setMsgRaw(content)
                .setMsgStatus(3)
                .setExtraType(extraType);
        if (contact != null) {
            message.setNickname(contact.getShowName()).setAvatarUrl(contact.getAvatarUrl());
        }

        // The contact's setting is passed as 0 when the sender is unknown.
        dbHandler.addDuduMessage(message, contact == null ? 0 : contact.getSetting());
        // The unread count and list refresh are skipped while this conversation is open. A null
        // app object counts as not open, so the message is counted unread.
        if (app == null || !app.isChating(conversationId)) {
            dbHandler.unReadSumPlus(conversationId, 1, type);
            eventSender.conversationUpdate();
        }
        // The new-message event and the SDK callback fire whether or not the conversation is open.
        eventSender.newMessages(new DuduMessage[]{message}, true);
        CGSDKClientImpl.getInternalInstance().notifyMessageReceived(message);

        // No notification is posted when the group or contact info is not found.
        if (isGroup) {
            DuduGroup group = userHandler.getGroupInfo(groupId);
            if (group != null) {
                notifyUtils.sendNewGroupMessageNotification(context_, group, message);
            }
        } else if (contact != null) {
            notifyUtils.sendNewMessageNotification(context_, contact, message);
        }
    }
}
