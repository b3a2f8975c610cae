/*
 * Creates chat messages on the device itself for group events, contact events and group video
 * events. It stores them through dbHandler, raises unread counts, and announces them through
 * eventSender. Some paths also post a notification or pass the message to the SDK client's
 * notifyMessageReceived. Most paths meet in refreshChatListAndConversation, which stores the
 * message and decides whether the unread count is raised. Every message id comes from the shared
 * sequenceGenerator. The helpers are set up in a fixed order: init_ must assign app before init()
 * runs, because init() hands app to ConfigHandler and MessageSendActions.
 */
package me.torrenor.mobilecg.util;

import android.content.Context;
import android.text.TextUtils;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.actions.MessageSendActions;
import me.torrenor.mobilecg.actions.interfaces.IMessageSendActions;
import me.torrenor.mobilecg.database.entity.ConversationType;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.database.entity.GroupContactRecord;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.SystemStatus;
import me.torrenor.mobilecg.handler.UserHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.ISystemStatus;
import me.torrenor.mobilecg.handler.interfaces.IUserHandler;
import me.torrenor.mobilecg.richedit.TagAt;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.util.interfaces.ILocalMessageUtils;
import me.torrenor.mobilecg.util.interfaces.INotifyUtils;
import me.torrenor.mobilecg.util.interfaces.ISequenceGenerator;

public class LocalMessageUtils implements ILocalMessageUtils {

    MainApp app;
    Context context;
    IUserHandler userHandler;
    IDBHandler dbHandler;
    ISequenceGenerator sequenceGenerator;
    IEventSender eventSender;
    ISystemStatus systemStatus;
    IConfig config;
    INotifyUtils notifyUtils;
    IMessageSendActions messageSendActions;

    /**
     * Private, so instances come only from getInstance_, which passes the application context
     * rather than the caller's context.
     */
    private LocalMessageUtils(final Context context) {
        this.context = context;
        init_();
    }

    @SuppressWarnings("unused")
    public static LocalMessageUtils getInstance_(Context context) {
        return new LocalMessageUtils(context.getApplicationContext());
    }

    @SuppressWarnings("unchecked")
    private void init_() {
        app = MainApp.getInstance();
        userHandler = UserHandler.getInstance_(context);
        dbHandler = DBHandler.getInstance_(context);
        init();
    }

    void init() {
        config = ConfigHandler.getInstance_(app);
        messageSendActions = MessageSendActions.getInstance_(app);
        systemStatus = SystemStatus.getInstance_();
        eventSender = EventSender.getInstance_();
        sequenceGenerator = SequenceGenerator.getInstance_();
        notifyUtils = NotifyUtils.getInstance_(context);
    }

    /**
     * This method and the three after it fill a localized string with the group name, and
     * sometimes a contact name, then post the result through sendMessageToSecretary.
     */
    @Override
    public void removeMeFromGroupMessage(String groupName) {
        String content = String.format(app.getString(R.string
                .solrofen_group_contact_remove_by_owner), groupName);
        sendMessageToSecretary(content);
    }

    @Override
    public void groupDismissByOwnerMessage(String groupName, boolean isOwner) {
        String content = String.format(app.getString(isOwner ? R.string
                        .solrofen_group_dismiss_by_me : R.string.solrofen_group_dismiss_by_owner),
            groupName);
        sendMessageToSecretary(content);
    }

    @Override
    public void contactQuitGroupMessage(String groupName) {
        String content = String.format(app.getString(R.string
                .solrofen_group_contact_quit), groupName);
        sendMessageToSecretary(content);
    }

    @Override
    public void contactQuitGroupMessage(String groupName, String contactName) {
        String content = String.format(app.getString(R.string
                .solrofen_group_contact_quit_with_name), groupName, contactName);
        sendMessageToSecretary(content);
    }

    /**
     * Posts a text message into the conversation with the fixed id. That id is also used as the
     * sender and as the contact whose nickname, avatar and setting go on the message. Unlike the
     * group paths, this one always raises the unread count and always fires the conversation
     * update, whether or not that chat is open.
     */
    private void sendMessageToSecretary(String content) {
        DuduContact contact = userHandler.getUserInfo("88888888888888888888888888888888");


        DuduMessage data = new DuduMessage()
                .setMsgType("text")
                .setSendTime(System.currentTimeMillis())
                .setConversationId("88888888888888888888888888888888")
                .setSender("88888888888888888888888888888888")
                .setNickname(contact.getDuduNickname())
                .setMsgRaw(content)
                .setAvatarUrl(contact.getAvatarUrl())
                .setMsgId(sequenceGenerator.getSequence());

        // The message is stored first, using the contact's setting, and then the unread count for
        // its conversation is raised by 1 under the type "text".
        dbHandler.addDuduMessage(data, contact.getSetting());
        dbHandler.unReadSumPlus(data.getConversationId(), 1, data.getMsgType());

        // Listeners are told about the new message and about the conversation list change only
        // after both database writes are done.
        eventSender.newMessages(new DuduMessage[]{data}, true);
        eventSender.conversationUpdate();

        // A notification is posted only when notifyUtils allows one for this conversation.
        if (notifyUtils.needSendNotification("88888888888888888888888888888888")) {
            notifyUtils.sendNewMessageNotification(context, contact, data);
        }

    }

    @Override
    public void sendMyInviteContactMessage(String contactName, DuduGroup targetToGroup) {
        String msgContent = String.format(app.getString(R.string
                .solrofen_group_add_contact_success_by_me), contactName);
        DuduMessage data = sendGroupSystemMessage(targetToGroup, msgContent, System
                .currentTimeMillis());

        notifyUtils.sendNewGroupMessageNotification(context, targetToGroup, data);
    }

    @Override
    public void sendDeleteContactMessageByOwner(String contactName, DuduGroup targetToGroup) {
        String msgContent = String.format(app.getString(R.string
                .solrofen_group_owner_remove_contact), contactName);

        DuduMessage data = sendGroupSystemMessage(targetToGroup, msgContent, System
                .currentTimeMillis());

        notifyUtils.sendNewGroupMessageNotification(context, targetToGroup, data);
    }

    @Override
    public void sendInviteMeJoinGroupMessage(String inviter, DuduGroup group) {
        final long pid = sequenceGenerator.getSequence();
        String msgContent;

        // An empty inviter skips the user lookup. An unknown inviter also leaves inviteContact
        // null. Both cases fall back to the text that names "you" instead of an inviter.
        DuduContact inviteContact = TextUtils.isEmpty(inviter) ? null : userHandler.getUserInfo(inviter);
        if (inviteContact != null) {
            msgContent = String.format(app.getString(R.string
                    .solrofen_group_invite_me_join_group), inviteContact.getShowName());
        } else {
            msgContent = String.format(app.getString(R.string
                    .solrofen_group_invite_request_without_inviter_result), app.getString(R.string
                    .solrofen_group_showname_you));
        }

        // The group stands as sender, nickname and avatar, with status 3.
        DuduMessage data = new DuduMessage()
                .setMsgUUID(Utils.getUUID())
                .setSendTime(System.currentTimeMillis())
                .setMsgType("system_notify")
                .setSender(group.getGroupId())
                .setConversationId(group.getGroupId())
                .setMsgRaw(msgContent)
                .setMsgId(pid)
                .setConversationType(ConversationType.GROUP)
                .setMsgStatus(3)
                .setNickname(group.getGroupName())
                .setAvatarUrl(group.getAvatarUrl());

        // The SDK client is told about the message before it is stored and before the chat list is
        // refreshed.
        CGSDKClientImpl.getInternalInstance().notifyMessageReceived(data);
        refreshChatListAndConversation(group.getGroupId(), data, group.getSetting());
    }

    @Override
    public void sendApproveSuccessMessage(GroupContactRecord groupContactRecord) {
        sequenceGenerator.getSequence();
        DuduContact inviteContact = userHandler.getUserInfo(groupContactRecord.getInviter());
        String msgContent;

        // Without inviter info, the text names only the contact who joined.
        if (inviteContact != null) {
            msgContent = String.format(app.getString(R.string
                    .solrofen_group_invite_request), inviteContact.getShowName(),groupContactRecord.getContact()
                    .getShowName());
        } else {
            msgContent = String.format(app.getString(R.string
                    .solrofen_group_invite_request_without_inviter_result), groupContactRecord.getContact()
                    .getShowName());
        }

        // The group is loaded from the database by the id in the record, and the system message is
        // posted into it.
        DuduGroup group = dbHandler.getDuduGroup(groupContactRecord.getGroupId());
        sendGroupSystemMessage(group, msgContent, System.currentTimeMillis());
    }

    @Override
    public void sendAddContactIntoGroupSuccessMessage(DuduGroup group, String contactsName) {
        // The id is drawn before the owner check, so a number is used up even when nothing is
        // posted.
        final long pid = sequenceGenerator.getSequence();
        DuduContact groupOwner = userHandler.getUserInfo(group.getGroupCreator());

        // Nothing is stored or announced when the group creator cannot be resolved; only a debug
        // line is logged.
        if (groupOwner != null) {
            String msgContent = String.format(app.getString(R.string
                    .solrofen_group_add_contact_success), groupOwner.getShowName(), contactsName);
            DuduMessage data = new DuduMessage()
                    .setMsgUUID(Utils.getUUID())
                    .setSendTime(System.currentTimeMillis())
                    .setMsgType("system_notify")
                    .setSender(group.getGroupId())
                    .setConversationId(group.getGroupId())
                    .setMsgRaw(msgContent)
                    .setMsgId(pid)
                    .setConversationType(ConversationType.GROUP)
                    .setMsgStatus(3)
                    .setNickname(group.getGroupName())
                    .setAvatarUrl(group.getAvatarUrl());

            // Here the notification is posted before the message is stored.
            notifyUtils.sendNewGroupMessageNotification(context, group, data);
            refreshChatListAndConversation(group.getGroupId(), data, group.getSetting());
        } else {
            Utils.debug("sendAddContactIntoGroupSuccessMessage cannot get group owner info");
        }
    }

    @Override
    public void sendGroupReminderMessage(DuduGroup group) {
        final long pid = sequenceGenerator.getSequence();
        DuduContact groupOwner = userHandler.getUserInfo(group.getGroupCreator());
        String msgContent;

        // When the current user created the group, the fixed owner text needs no name lookup.
        // Otherwise the creator's info is required, and without it the method returns without
        // posting anything.
        if (config.getUid().equals(group.getGroupCreator())) {
            msgContent = app.getString(R.string
                    .solrofen_create_group_success_by_owner);
        } else {
            if (groupOwner != null) {
                msgContent = String.format(app.getString(R.string
                        .solrofen_create_group_success_hint), groupOwner.getShowName());
            } else {
                return;
            }
        }

        DuduMessage data = new DuduMessage()
                .setMsgUUID(Utils.getUUID())
                .setSendTime(System.currentTimeMillis())
                .setMsgType("system_notify")
                .setSender(group.getGroupId())
                .setConversationId(group.getGroupId())
                .setMsgRaw(msgContent)
                .setMsgId(pid)
                .setConversationType(ConversationType.GROUP)
                .setMsgStatus(3)
                .setNickname(group.getGroupName())
                .setAvatarUrl(group.getAvatarUrl());

        // The message goes to the SDK client, then to the notification, and only then is it stored
        // and the lists refreshed.
        CGSDKClientImpl.getInternalInstance().notifyMessageReceived(data);
        notifyUtils.sendNewGroupMessageNotification(context, group, data);
        refreshChatListAndConversation(group.getGroupId(), data, group.getSetting());
    }

    @Override
    public void sendAddContactReminderMessage(DuduContact contact, boolean isFromLocal) {
        final long pid = sequenceGenerator.getSequence();
        String msgContent;

        if (isFromLocal) {
            msgContent = app.getString(R.string
                    .solrofen_add_contact_success_fron_local_hint);
        } else {
            msgContent = app.getString(R.string
                    .solrofen_add_contact_success_hint);
        }

        DuduMessage data = new DuduMessage()
                .setMsgUUID(Utils.getUUID())
                .setSendTime(System.currentTimeMillis())
                .setMsgType("system_notify")
                .setSender(contact.getDuduUid())
                .setConversationId(contact.getDuduUid())
                .setMsgRaw(msgContent)
                .setMsgId(pid)
                .setConversationType(ConversationType.USER)
                .setMsgStatus(3)
                .setNickname(contact.getShowName())
                .setAvatarUrl(contact.getAvatarUrl());

        notifyUtils.sendNewMessageNotification(context, contact, data);
        refreshChatListAndConversation(contact.getDuduUid(), data, contact.getSetting());
    }

    @Override
    public void sendGroupVideoCreateMessage(DuduGroup group, DuduContact speaker, boolean isSuccess, long sendTime) {
        if (group == null) {
            return;
        }

        DuduMessage data;
        // Success is shown as a text message from the speaker. Failure is shown as a group system
        // message. Both use the given sendTime, and both are then passed to the SDK client.
        if (isSuccess) {
            if (speaker == null) {
                return;
            }

            String msgContent = app.getString(R.string
                    .solrofen_group_video_create_success);

            data = sendGroupTextMessage(group, speaker, msgContent,
                    false, sendTime);

        } else {

            String msgContent = app.getString(R.string
                    .solrofen_group_video_create_fail);
            data = sendGroupSystemMessage(group, msgContent, sendTime);
        }

        CGSDKClientImpl.getInternalInstance().notifyMessageReceived(data);
    }

    @Override
    public void sendPraiseShortVideoTextMessage(DuduGroup group, DuduContact praiser, DuduContact
            target, long sendTime) {
        if (group == null) {
            return;
        }

        // The message body is the XML of an at-tag for the target contact.
        StringBuffer msgContent = new StringBuffer(new TagAt().setContact(target).getXml());
        // When the tag points at the current user, sendGroupTextMessage also raises the group's
        // at-mention unread count.
        boolean isTargetMyself = config.getUid().equals(target.getDuduUid());

        DuduMessage data = sendGroupTextMessage(group, praiser, msgContent.toString(),
                isTargetMyself, sendTime);

        data.setExtraType(1);
        CGSDKClientImpl.getInternalInstance().notifyMessageReceived(data);
    }

    /**
     * Builds a text message from the speaker into the group with the given sendTime. It stores the
     * message and refreshes the lists, then returns it so callers can add to it or forward it.
     */
    private DuduMessage sendGroupTextMessage(DuduGroup group, DuduContact speaker, String msgContent,
                                             boolean isTargetMyself, long sendTime) {
        final long pid = sequenceGenerator.getSequence();
        DuduMessage data = new DuduMessage()
                .setMsgUUID(Utils.getUUID())
                .setSendTime(sendTime)
                .setMsgType("text")
                .setSender(speaker.getDuduUid())
                .setAvatarUrl(speaker.getAvatarUrl())
                .setNickname(speaker.getShowName())
                .setConversationId(group.getGroupId())
                .setMsgRaw(msgContent)
                .setMsgId(pid)
                .setConversationType(ConversationType.GROUP);

        // Messages spoken by the current user get status 1, and all others get status 3.
        if (config.getUid().equals(speaker.getDuduUid())) {
            data.setMsgStatus(1);
        } else {
            data.setMsgStatus(3);
        }

        if (isTargetMyself && !TextUtils.equals(group.getGroupId(),
                systemStatus.getChattingGroup())) {
            dbHandler.unReadSumPlus(group.getGroupId(), 1, "group_msg_text_at");
        }

        refreshChatListAndConversation(group.getGroupId(), data, group.getSetting());
        return data;
    }

    @Override
    public void sendGroupVideoExceedLimit(DuduGroup group, boolean isSpeaker) {
        String msgContent;
        if (isSpeaker) {
            msgContent = app.getString(R.string
                    .solrofen_group_video_actor_exceed_limit);
        } else {
            msgContent = app.getString(R.string
                    .solrofen_group_video_exceed_limit);
        }

        DuduMessage data = sendGroupSystemMessage(group, msgContent, System
                .currentTimeMillis());

        notifyUtils.sendNewGroupMessageNotification(context, group, data);
    }

    @Override
    public void sendGroupVideoJoinFail(DuduGroup group, boolean isSpeaker) {
        String msgContent;
        if (isSpeaker) {
            msgContent = app.getString(R.string
                    .solrofen_group_call_join_connect_failed);
        } else {
            msgContent = app.getString(R.string
                    .solrofen_group_call_watch_connect_failed);
        }

        DuduMessage data = sendGroupSystemMessage(group, msgContent, System
                .currentTimeMillis());

        notifyUtils.sendNewGroupMessageNotification(context, group, data);
    }

    @Override
    public DuduMessage sendGroupSystemMessage(DuduGroup group, String msgContent, long sendTime) {
        final long pid = sequenceGenerator.getSequence();
        DuduMessage data = new DuduMessage()
                .setMsgUUID(Utils.getUUID())
                .setSendTime(sendTime)
                .setMsgType("system_notify")
                .setSender(group.getGroupId())
                .setConversationId(group.getGroupId())
                .setMsgRaw(msgContent)
                .setMsgId(pid)
                .setConversationType(ConversationType.GROUP)
                .setMsgStatus(3);

        refreshChatListAndConversation(group.getGroupId(), data, group.getSetting());
        return data;
    }

    /**
     * Short form that always asks for the unread raise.
     */
    private void refreshChatListAndConversation(String from, DuduMessage data, int setting) {
        refreshChatListAndConversation(from, data, setting, true);
    }

    /**
     * The message is always stored and always sent through eventSender.newMessages. The unread
     * raise and the conversation update happen only when needPlus is true and app.isChating(from)
     * is false. For example, with group G open, a new message in G is stored and announced, but
     * G's unread count does not change.
     */
    private void refreshChatListAndConversation(String from, DuduMessage data, int setting, boolean needPlus) {
        dbHandler.addDuduMessage(data, setting);

        if (!app.isChating(from) && needPlus) {

            dbHandler.unReadSumPlus(from, 1, data.getMsgType());
            eventSender.conversationUpdate();
        }

        // The needPlus flag is passed on to newMessages, so listeners get the same flag that
        // controlled the unread count.
        eventSender.newMessages(new DuduMessage[]{data}, needPlus);
    }

}
