/*
 * Receives server system notifications as JSON text and turns each one into local changes: group
 * membership and metadata, group video calls and call scenes, friend requests, session keys, and
 * synthetic chat messages. handleSystemNotifyMessage is the entry point. It parses the content,
 * rejects repeated message ids through the recent-message handler, and routes on the "type" field,
 * first to the pluggable handlers in notifyMessageHandlerMap and then to the private handlers in
 * its if-chain. Those handlers write through the database handler and caches, then announce
 * changes through the event sender and local broadcasts. The single instance must come from
 * newInstance_ or getInstance_, which wire every dependency in init() before the handler map is
 * used. mapDeletedGroupContacts is state shared between handleRemoveUserFromGroup, which fills it,
 * and updateContactRole, which reads it.
 */
package me.torrenor.mobilecg.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.galvanix.proxy.JsonProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.torrenor.mobilecg.IMService;
import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.actions.ContactsActions;
import me.torrenor.mobilecg.actions.GroupActions;
import me.torrenor.mobilecg.actions.MessageSendActions;
import me.torrenor.mobilecg.actions.MessageUtils;
import me.torrenor.mobilecg.actions.interfaces.IContactsActions;
import me.torrenor.mobilecg.actions.interfaces.IGroupActions;
import me.torrenor.mobilecg.actions.interfaces.IMessageSendActions;
import me.torrenor.mobilecg.actions.interfaces.IMessageUtils;
import me.torrenor.mobilecg.call.CallService;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.database.entity.ContactType;
import me.torrenor.mobilecg.database.entity.ConversationType;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.database.entity.DuduGroupContact;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.database.entity.Gender;
import me.torrenor.mobilecg.database.entity.GroupContactRecord;
import me.torrenor.mobilecg.database.entity.GroupContactType;
import me.torrenor.mobilecg.events.GroupCallCommand;
import me.torrenor.mobilecg.events.GroupDismissEvent;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.GroupVideoContactsHandler;
import me.torrenor.mobilecg.handler.GroupVideoManager;
import me.torrenor.mobilecg.handler.JsonHandler;
import me.torrenor.mobilecg.handler.message.MessageHandler;
import me.torrenor.mobilecg.handler.RecentMessageHandler;
import me.torrenor.mobilecg.handler.SlideSceneHandler;
import me.torrenor.mobilecg.handler.StringHandler;
import me.torrenor.mobilecg.handler.SystemStatus;
import me.torrenor.mobilecg.handler.UserHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.IGroupVideoContactsHandler;
import me.torrenor.mobilecg.handler.interfaces.IGroupVideoManager;
import me.torrenor.mobilecg.handler.interfaces.IJsonHandler;
import me.torrenor.mobilecg.handler.interfaces.IRecentMessageHandler;
import me.torrenor.mobilecg.handler.interfaces.ISlideSceneHandler;
import me.torrenor.mobilecg.handler.interfaces.IStringHandler;
import me.torrenor.mobilecg.handler.interfaces.ISystemStatus;
import me.torrenor.mobilecg.handler.interfaces.IUserHandler;
import me.torrenor.mobilecg.net.protocol.ContactResult;
import me.torrenor.mobilecg.net.protocol.GroupResult;
import me.torrenor.mobilecg.net.protocol.GroupVideoResult;
import me.torrenor.mobilecg.net.protocol.VideoSceneInfo;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.sdk.CGSDKInternal;
import me.torrenor.mobilecg.util.interfaces.ICallUtils;
import me.torrenor.mobilecg.util.interfaces.IContactCacheManager;
import me.torrenor.mobilecg.util.interfaces.IGroupCacheManager;
import me.torrenor.mobilecg.util.interfaces.IJsonUtils;
import me.torrenor.mobilecg.util.interfaces.ILanguageUtils;
import me.torrenor.mobilecg.util.interfaces.ILocalMessageUtils;
import me.torrenor.mobilecg.util.interfaces.INotifyMessageUtils;
import me.torrenor.mobilecg.util.interfaces.INotifyUtils;
import me.torrenor.mobilecg.util.interfaces.ISequenceGenerator;
import me.torrenor.mobilecg.util.notifyhandler.GifGroupChatMessageHandler;
import me.torrenor.mobilecg.util.notifyhandler.GifSingleChatMessageHandler;
import me.torrenor.mobilecg.util.notifyhandler.NotifyMessageHandler;
import me.torrenor.mobilecg.util.notifyhandler.UserDefinedGroupChatMessageHandler;
import me.torrenor.mobilecg.util.notifyhandler.UserDefinedSingleChatMessageHandler;
import me.torrenor.mobilecg.util.notifyhandler.UserUpdateMessageHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance is meant to exist: the constructor is private, and the static factories create
 * the instance and run init_ on it.
 */
public class NotifyMessageUtils implements INotifyMessageUtils {

    /**
     * Group contacts removed from the database are kept here under a "groupId-userId" key, so a
     * role change that arrives after the removal can still find the contact. WeakHashMap holds its
     * keys weakly, and the key strings are built fresh by getGroupContactKey, so an entry can
     * disappear after garbage collection; updateContactRole already handles a lookup that finds
     * nothing.
     */
    private Map<String, DuduGroupContact> mapDeletedGroupContacts =
            new WeakHashMap<String, DuduGroupContact>();

    /**
     * Template for the key of mapDeletedGroupContacts, for example group "g7" and user "u3" give
     * "g7-u3".
     */
    private static final String GROUP_CONTACT_KEY_FORMAT = "%s-%s";

    /**
     * Returns true only when a pluggable handler or one of the named types in the if-chain took
     * the message. It returns false for a duplicate id, for "unsupport", for the "chat_" fallback,
     * for any unknown type and for any exception. Whatever the outcome, the finally block records
     * uuid as seen.
     */
    @Override
    public Boolean handleSystemNotifyMessage(long uuid, String from, String to, String content,
            long timestamp, String msg_uuid) {


        try {
            // Parsing comes before the duplicate check, so malformed content throws into the catch
            // below; the finally block still records the uuid, and a redelivery is then dropped as
            // a duplicate.
            JSONObject jsObj = new JSONObject(content);

            String type = jsonUtils.getString(jsObj, "type");
            Utils.debugFormat("handleSystemNotifyMessage uuid:%d,msg_uuid:%s,type:%s",
                    uuid, msg_uuid, type);
            // A uuid that has already been processed is ignored. The finally block puts it again,
            // which is harmless because it is already recorded.
            if (recentMessageHandler.isMessageDuplicate(uuid)) {
                Utils.debug("handleSystemNotifyMessage duplicate");
                return false;
            }
            // Registered handlers are looked up before the if-chain, so a type that is in the map,
            // such as "user_update" or the "chat_user_gif_*" types, never reaches the built-in
            // branches or the "chat_" prefix fallback.
            NotifyMessageHandler handler = notifyMessageHandlerMap.get(type);
            if (handler != null) {
                handler.handleNotifyMessage(from, to, uuid, content, jsObj, timestamp, msg_uuid);
                return true;
            } else if (type.equals("group_create")) {
                // true asks the user handler to show the group-created message. The refresh event
                // carries no specific group id.
                handleGroupCreateMessage(jsObj.getJSONObject("info"), true);
                eventSender.sendGroupRefreshEvent("");
                return true;
            } else if (type.equals("group_update")) {
                handleGroupUpdate(jsObj.getJSONObject("info"));
                return true;
            } else if (type.equals("group_exit")) {
                processQuitGroup(jsObj.getJSONObject("info"));
                eventSender.sendGroupRefreshEvent("");
                return true;
            } else if (type.equals("group_dismiss")) {
                processDismissGroup(jsObj.getJSONObject("info"));
                return true;
            } else if (type.equals("group_adduser")) {
                // group_adduser reads the inviter from the "from" field (needFrom = true).
                // group_apply_adduser leaves the inviter null, which later selects the join text
                // that has no inviter.
                handleAddedToGroup(jsObj.getJSONObject("info"), false, true);
                return true;
            } else if (type.equals("group_apply_adduser")) {
                handleAddedToGroup(jsObj.getJSONObject("info"), false, false);
                return true;
            } else if (type.equals("group_removeuser")) {
                handleRemoveUserFromGroup(jsObj.getJSONObject("info"));
                return true;
            } else if (type.equals("group_call_apply")) {
                Utils.debug("GroupVideoTest type " + type);
                // Command code 0 is the start path in handleGroupCallCommand: it posts a
                // call-created message and stores the room info.
                handleGroupCallCommand(jsObj.getJSONObject("info"), 0,
                        timestamp);
                return true;
            } else if (type.equals("group_call_speak_apply")) {
                Utils.debug("GroupVideoDebug type " + type);
                handleGroupVideoActorApply(jsObj.getJSONObject("info"));
                return true;
            } else if (type.equals("group_call_accept")) {
                Utils.debug("GroupVideoDebug type " + type);
                handleGroupVideoActorConfirm(jsObj.getJSONObject("info"));
                return true;
            } else if (type.equals("group_call_exit")) {
                Utils.debug("GroupVideoTest type " + type);
                // A call exit is handled exactly like a role change. The server sends the user's
                // new role, which is 0 when they have left entirely.
                handleGroupCallRoleChange(jsObj.getJSONObject("info"));
                return true;
            } else if (type.equals("group_call_role_change")) {
                Utils.debug("GroupVideoTest type " + type);
                handleGroupCallRoleChange(jsObj.getJSONObject("info"));
                return true;
            } else if (type.equals("group_call_close")) {
                Utils.debug("GroupVideoTest type " + type);
                // Command code 4 clears all video state for the group and fires a call-close
                // event.
                handleGroupCallCommand(jsObj.getJSONObject("info"), 4,
                        timestamp);
                return true;
            } else if (type.equals("call_scene_apply")) {
                Utils.debug("CallSceneDebug call scene apply");
                // Scene code 1 stores or applies the scene; code 2 below ends it.
                handleCallSceneChange(jsObj.getJSONObject("info"), 1);
                return true;
            } else if (type.equals("call_scene_end")) {
                Utils.debug("CallSceneDebug call scene end");
                handleCallSceneChange(jsObj.getJSONObject("info"), 2);
                return true;
            } else if (type.equals("group_apply")) {
                handleGroupApply(jsObj.getJSONObject("info"));
                return true;
            } else if (type.equals("apply_join_group")) {
                handleApplyJoinGroup(jsObj.getJSONObject("info"));
                return true;
            } else if (type.equals("secretary_notify")) {
                handleSecretaryNotify(jsObj, timestamp, uuid);
                return true;
            } else if (type.equals("get_session_key")) {
                processGetSessionKeyMsg(jsObj);
                return true;
            } else if (type.equals("update_session_key")) {
                processUpdateSessionKeyMsg(jsObj);
                return true;
            } else if (type.equals("notify_find_radar")) {
                processLoactionRadarAddMsg(jsObj);
                return true;
            } else if (type.equals("contact_request")) {
                newFriendRequest(jsObj);
                return true;
            } else if (type.equals("contact_request_success")) {
                addContactSuccess(jsObj);
                return true;
            } else if (type.equals("instance_call")) {
                handleInstanceCall(jsObj, timestamp);
                return true;
            } else if (type.equals("group_comment")) {
                // Unlike the other branches, "info" is read as a string that holds JSON text, so
                // it is parsed a second time here. If it cannot be parsed, the exception goes to
                // the catch below.
                handlePraiseVideo(new JSONObject(jsObj.optString("info")), timestamp, true);
                return true;
            } else if (type.equals("video_share_interactive")) {
                handleVideoShareInteractive(jsObj.getJSONObject("info"));
                return true;
            } else if (type.equals("video_share_comment")) {
                handleVideoShareComment(jsObj.getJSONObject("info"));
                return true;
            } else if (type.equals("unsupport")) {
                Utils.debug("NotSupport message " + jsonUtils.getString(jsObj, "info"));
                // This type is only logged and reported as not handled.
                return false;
            } else if (type.startsWith("chat_")) {
                // unknown chat message types are shown as unsupported messages
                handleUnsupport(jsObj, timestamp, uuid);
            }
        } catch (Exception e) {
            // Any exception from a handler, including runtime ones such as a missing contact, is
            // swallowed here, and the method then returns false.
            Utils.debug("handleSystemNotifyMessage : " + e.toString());
            e.printStackTrace();
        } finally {
            // This runs on every path, including early returns and failures, so a later delivery
            // with the same uuid is always treated as a duplicate.
            recentMessageHandler.putNewMessage(uuid);
        }
        return false;
    }

    /**
     * Handles the dismissal of a whole group. The group is read from the cache before the database
     * delete so that its name is still available for the local "dismissed by owner" message. The
     * dismiss event and the clearing of video info follow the delete.
     */
    private void processDismissGroup(JSONObject obj) {
        try {
            String groupId = obj.getString("group_id");
            DuduGroup duduGroup = groupCacheManager.getDuduGroup(groupId);
            dbHandler.deleteOneGroup(groupId);

            if (duduGroup != null) {
                localMessageUtils.groupDismissByOwnerMessage(duduGroup.getGroupName(), false);
            }
            sendGroupDismissIntent(groupId);
            groupVideoManager.removeOneGroupAllInfo(groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendGroupDismissIntent(String groupId) {
        eventSender.sendGroupDismissEvent(new GroupDismissEvent(groupId));
    }

    /**
     * When the local user is the one who left, only the group row is deleted. For another member,
     * the membership is removed, the creator alone gets a local notice, listeners refresh, and the
     * member count is reconciled.
     */
    private void processQuitGroup(JSONObject obj) {
        try {
            String groupId = obj.getString("group_id");
            String userId = obj.getString("user_id");
            // "number" is the server's member count after the exit, compared with the local count
            // in updateGroupStatus.
            int number = jsonUtils.getInt(obj, "number");
            Utils.debugFormat("Group processQuitGroup groupId %s", groupId);
            if (configHandler.getUid().equals(userId)) {
                dbHandler.deleteOneGroup(groupId);
            } else {
                // The group and the contact are looked up before removeContactFromGroup, so the
                // departing member's show name is still available for the notice.
                DuduGroup duduGroup = groupCacheManager.getDuduGroup(groupId);
                DuduContact duduContact = dbHandler.getDuduContact(userId);
                dbHandler.removeContactFromGroup(groupId, userId);

                // The quit notice is posted only when both lookups succeed and the local user is
                // the group creator.
                if (duduContact != null && duduGroup != null
                        && TextUtils.equals(duduGroup.getGroupCreator(), configHandler.getUid())) {
                    localMessageUtils.contactQuitGroupMessage(duduGroup.getGroupName(),
                            duduContact.getShowName());
                }
                LocalBroadcastManager.getInstance(context_).sendBroadcast(new Intent("me.torrenor.open_new_contact_request_change"));
                sendGroupContactRefreshIntent(groupId);
                updateGroupStatus(number, groupId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deserializes the whole "group" object into a GroupResult and lets the user handler build and
     * store the group from it. Returns null on any failure, so callers must handle a missing
     * group.
     */
    private DuduGroup handleGroupCreateMessage(JSONObject obj, boolean needShowCreateMessage) {
        DuduGroup group = null;
        try {

            JSONObject groupObj = obj.getJSONObject("group");

            GroupResult result = jsonHandler.fromJson(groupObj.toString(), GroupResult.class);
            group = userHandler.createGroupFromGroupResult(result, needShowCreateMessage);
        } catch (Exception e) {
            Utils.debug("handleAddNewGroup error : " + e.getMessage());
            e.printStackTrace();
        }
        return group;
    }

    /**
     * Unlike handleGroupCreateMessage, only the group id is taken from the payload, and the user
     * handler builds the group from that id. Returns null on any failure.
     */
    private DuduGroup handleAddNewGroup(JSONObject obj, boolean needShowCreateMessage) {
        DuduGroup group = null;
        try {

            JSONObject groupObj = obj.getJSONObject("group");

            String groupId = groupObj.getString("id");

            group = userHandler.createGroup(groupId, needShowCreateMessage);
        } catch (Exception e) {
            Utils.debug("handleAddNewGroup error : " + e.getMessage());
            e.printStackTrace();
        }
        return group;
    }

    /**
     * The "group" value is read as a string and deserialized with the static JsonProxy instead of
     * jsonHandler. Any failure is logged and no update event is sent.
     */
    private void handleGroupUpdate(JSONObject obj) {
        try {
            GroupResult result = JsonProxy.fromJson(obj.getString("group"), GroupResult.class);
            DuduGroup group = result.toDuduGroup();
            userHandler.updateGroup(group);
            eventSender.sendGroupInfoUpdateEvent(group.getGroupId());
        } catch (Exception e) {
            Utils.debug("handleGroupUpdate error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads the three ids in order. A JSONException stops the reading at the first missing field
     * and leaves that id and any later ones at their initial "" value, but the local praise
     * message is still produced from whatever lookups those ids give. The message is created by
     * localMessageUtils, and this method always returns null.
     */
    @Override
    public DuduMessage handlePraiseVideo(JSONObject obj, long sendTime, boolean needSaveToDb) {
        String groupId = "";
        String praiserId = "";
        String targetId = "";

        try {
            groupId = obj.getString("group_id");
            praiserId = obj.getString("praiser_user_id");
            targetId = obj.getString("target_user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        localMessageUtils.sendPraiseShortVideoTextMessage(
                groupCacheManager.getDuduGroup(groupId),
                userHandler.getUserInfo(praiserId),
                userHandler.getUserInfo(targetId), sendTime
        );
        return null;
    }

    /**
     * All five fields are required, and a missing one aborts with only a log line. The message id
     * must match a stored message; otherwise sendVideoShareInteractiveMessage produces nothing.
     */
    private void handleVideoShareInteractive(JSONObject obj) {
        try {
            int type = obj.getInt("type");
            int action = obj.getInt("action");
            int total = obj.getInt("total");
            long messageId = obj.getLong("message_id");
            long timeStamp = obj.getLong("timestamp");

            DuduMessage message = dbHandler.getDuduMessageByMsgId(messageId);
            String content = getVideoShareInteractiveString(type, action, total);
            sendVideoShareInteractiveMessage(message, content, timeStamp);
        } catch (JSONException e) {
            Utils.debugFormat("handleVideoShareInteractive %s ", e.getMessage());
        }
    }

    /**
     * @param type   0 single action; 1 action with a total count
     * @param action 1 play action; 2 like action
     * @param total  the total number of actions
     */
    private String getVideoShareInteractiveString(int type, int action, int total) {
        // Chooses the text from type and action. For example, type 1, action 2, total 5 gives the
        // "like more" template formatted with 5, while type 0, action 1 gives the plain "play"
        // text. Any other combination falls back to the unknown-message resource.
        if (type == 0) {
            if (action == 1) {
                return context_.getString(R.string.solrofen_video_share_play);
            } else if (action == 2) {
                return context_.getString(R.string.solrofen_video_share_like);
            }
        } else if (type == 1) {
            if (action == 1) {
                return String.format(context_.getString(R.string.solrofen_video_share_play_more),
                        total);
            } else if (action == 2) {
                return String.format(context_.getString(R.string.solrofen_video_share_like_more),
                        total);
            }
        }
        return context_.getString(R.string.solrofen_chat_unknow_tips);
    }

    /**
     * Injects a text notice through a push MessageHandler of kind "message_notice". The sender is
     * set to the original message's conversation id, so the notice appears in that conversation.
     * Each call draws a new sequence number and a random UUID, so several notices for the same
     * video stay distinct.
     */
    private void sendVideoShareInteractiveMessage(DuduMessage message, String content,
            long timeStamp) {
        if (message != null) {
            MessageHandler messageHandler =
                    MessageHandler.getPushMessageHandler(context_, "message_notice");
            messageHandler.setContent(content);
            messageHandler.setSender(message.getConversationId());
            messageHandler.setUuid(sequenceGenerator.getSequence());
            messageHandler.setMsgUuid(UUID.randomUUID().toString());
            messageHandler.setType("text");
            messageHandler.setTimestamp(timeStamp);
            messageHandler.handle();
        }
    }

    /**
     * type and total are read only so that a payload without them fails. Each entry in "contents"
     * becomes its own notice carrying that entry's timestamp. An empty array, or a message id not
     * found locally, produces nothing.
     */
    private void handleVideoShareComment(JSONObject obj) {
        try {
            obj.getInt("type");
            obj.getInt("total");
            long messageId = obj.getLong("message_id");
            JSONArray comments = obj.getJSONArray("contents");
            if (comments == null || comments.length() == 0) {
                return;
            }

            DuduMessage message = dbHandler.getDuduMessageByMsgId(messageId);
            if (message == null) {
                return;
            }
            for (int i = 0; i < comments.length(); i++) {
                JSONObject commentInfo = comments.getJSONObject(i);
                String comment = commentInfo.getString("content");
                long timeStamp = commentInfo.getLong("timestamp");
                sendVideoShareInteractiveMessage(message, comment, timeStamp);
            }
        } catch (JSONException e) {
            Utils.debugFormat("handleVideoShareInteractive %s ", e.getMessage());
        }
    }

    /**
     * Applies a member-added notification. If the group is known locally, it builds a readable
     * list of the new members, upgrades pending join requests, adds the remaining members and
     * records the approvals. If the group is not known locally, it creates the group. Either way
     * it then reconciles the member count.
     */
    private void handleAddedToGroup(JSONObject obj, boolean needShowCreateMessage, boolean needFrom) {
        String inviter = null;
        String admin = "";
        try {
            if (needFrom) {
                if (obj.has("from")) {
                    inviter = obj.getString("from");
                }
            }
            if (obj.has("admin")) {
                admin = obj.getString("admin");
            }
            // The "admin" field defaults to "" above, and the method returns here only when the
            // admin equals the local uid.
            if (configHandler.getUid().equals(admin)) {
                return;
            }
            GroupResult result = readGroupFromJSON(obj, "group");
            String you = "";
            if (result != null) {
                DuduGroup group = groupCacheManager.getDuduGroup(result.getId());
                if (group != null) {
                    ContactResult[] contactResults = result.getMembers();
                    if (contactResults != null && contactResults.length > 0) {
                        // contacts holds every listed member, the creator included, and is passed
                        // in full to approvedApplyRecord. addContacts gets only the non-creator
                        // members that have no pending request.
                        DuduContact[] contacts = new DuduContact[contactResults.length];
                        List<DuduContact> addContacts = new ArrayList<>();
                        StringBuffer sb = new StringBuffer();
                        for (int i = 0; i < contactResults.length; i++) {
                            contacts[i] = contactResults[i].toDuduContact();
                            Utils.debugFormat("GroupAddUser uuid:%s,seq:%d",
                                    contacts[i].getDuduUid(), contacts[i].getSeq());
                            // The group creator is skipped for the name list, the request upgrade
                            // and the insert.
                            if (!TextUtils.equals(contacts[i].getDuduUid(), group.getGroupCreator())) {
                                if (TextUtils
                                        .equals(contacts[i].getDuduUid(),
                                                configHandler.getUid())) {
                                    // The local user is named with the "you" resource and placed
                                    // first. A separator is added whenever more than one member
                                    // was listed. For example, members [me, A] give "you, "
                                    // followed by A's name.
                                    you = mApp.getString(R.string.solrofen_group_showname_you);
                                    if (1 != contactResults.length) {
                                        you = you + ", ";
                                    }
                                } else {
                                    // A comma goes before every name after the first, so [A, B]
                                    // becomes "A, B".
                                    if (sb.toString().length() > 0) {
                                        sb.append(", ");
                                    }
                                    // prefer the locally known show name
                                    DuduContact tempContact = userHandler
                                            .getUserInfo(contacts[i].getDuduUid());
                                    if (tempContact != null) {
                                        sb.append(tempContact.getShowName());
                                    } else {
                                        sb.append(contacts[i].getShowName());
                                    }
                                }
                                // a pending join request is approved instead of adding the contact again
                                DuduGroupContact groupContact = dbHandler
                                        .getGroupContact(group.getGroupId(),
                                                contacts[i].getDuduUid());
                                // A member with a pending NEW_REQUEST record already has a
                                // group-contact row, so that row is moved to REQUEST_APPROVE
                                // instead of being inserted again.
                                if (groupContact != null && groupContact
                                        .getPersonType() == GroupContactType.NEW_REQUEST) {
                                    dbHandler.updateGroupContactInfo(group.getGroupId(),
                                            groupContact, GroupContactType.REQUEST_APPROVE);
                                } else {
                                    addContacts.add(contacts[i]);
                                }

                            }
                        }
                        // For example, members [creator, me, A] give "you, A" here, which fills
                        // the inviter-specific or inviter-less join template.
                        String contactName = you + sb.toString();
                        sendContactJoinGroupMessage(group, inviter, contactName);
                        dbHandler.addContactIntoGroup(group, addContacts
                                .toArray(new DuduContact[addContacts.size()]));
                        dbHandler.approvedApplyRecord(group, contacts, admin, inviter);
                        sendGroupContactRefreshIntent(result.getId());
                    }
                } else {
                    // For an unknown group, the group is created from its id. The invite message
                    // is posted only if creation succeeded, while the refresh event fires in both
                    // cases, with "" when no group was created.
                    DuduGroup newGroup = handleAddNewGroup(obj, needShowCreateMessage);
                    if (newGroup != null) {
                        localMessageUtils.sendInviteMeJoinGroupMessage(inviter, newGroup);
                    }
                    eventSender.sendGroupRefreshEvent(newGroup != null ? newGroup.getGroupId() : "");
                }
                // This runs on both branches, so the member count is reconciled even when the
                // group was just created.
                updateGroupStatus(result.getCount(), result.getId());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells local listeners on this action that the member list of one group changed; the group id
     * goes in the "group_id" extra.
     */
    private void sendGroupContactRefreshIntent(String groupId) {
        Intent intent = new Intent("me.torrenor.open_group_contact_refresh");
        intent.putExtra("group_id", groupId);

        LocalBroadcastManager.getInstance(context_)
                .sendBroadcast(intent);
    }

    /**
     * When the local user is removed, the group name is read before deleteOneGroup so the removal
     * message can use it, and the dismiss event and video cleanup also run before the delete. When
     * another member is removed, it is handled like a quit, except that the contact is also
     * stashed for later role changes.
     */
    private void handleRemoveUserFromGroup(JSONObject obj) {
        try {
            String groupId = obj.getString("group_id");
            String userId = obj.getString("user_id");
            int serverCount = jsonUtils.getInt(obj, "number");

            if (configHandler.getUid().equals(userId)) {
                Utils.debug("Group handleRemoveUserFromGroup remove myself");
                DuduGroup duduGroup = groupCacheManager.getDuduGroup(groupId);
                if (duduGroup != null) {
                    localMessageUtils.removeMeFromGroupMessage(duduGroup.getGroupName());
                }
                sendGroupDismissIntent(groupId);
                groupVideoManager.removeOneGroupAllInfo(groupId);
                groupVideoContactsHandler.clearAllMembers(groupId);
                dbHandler.deleteOneGroup(groupId);
            } else {
                Utils.debug("Group handleRemoveUserFromGroup remove other");
                DuduGroupContact contact = dbHandler.getGroupContact(groupId, userId);
                if (contact != null) {
                    // kept so later role changes can still find the removed contact
                    mapDeletedGroupContacts
                            .put(getGroupContactKey(groupId, userId), contact);
                }
                dbHandler.removeContactFromGroup(groupId, userId);
                LocalBroadcastManager.getInstance(context_).sendBroadcast(new Intent("me.torrenor.open_new_contact_request_change"));
                sendGroupContactRefreshIntent(groupId);
                updateGroupStatus(serverCount, groupId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the local member count with the server's count and clears the group's
     * contact-status flag only when they match. For example, server 6 with local 6 sets the flag
     * to false, while server 6 with local 5 leaves it unchanged.
     */
    private void updateGroupStatus(int serverContactCount, String groupId) {
        int count = dbHandler.getContactsCountByGroupId(groupId);
        Utils.debugFormat("GroupContactsDebug updateGroupStatus serverContactCount %d, count %d",
                serverContactCount, count);
        if (count == serverContactCount) {
            Utils.debug("GroupContactsDebug update flag to false");
            dbHandler.updateDuduGroupContactStatus(groupId, false);
        }
    }

    /**
     * Builds the mapDeletedGroupContacts key, for example ("g1", "u9") gives "g1-u9".
     */
    private String getGroupContactKey(String groupId, String userId) {
        return String.format(GROUP_CONTACT_KEY_FORMAT, groupId, userId);
    }

    /**
     * The whole info object is deserialized into a GroupVideoResult. Codes 0 and 4 do extra work
     * before the common step, and every code, including any others, ends by posting a
     * GroupCallCommand event with the parsed result.
     */
    private void handleGroupCallCommand(JSONObject obj, int commandType, long sendTime) {
        try {
            String groupId = obj.getString("group_id");
            GroupVideoResult result = jsonHandler.fromJson(obj.toString(), GroupVideoResult.class);

            Utils.debugFormat("GroupVideo groupId %s, roomId %s, commandType %d",
                    groupId, result.getRoomId(), commandType);

            if (commandType == 0) {
                DuduGroup group = groupCacheManager.getDuduGroup(groupId);
                DuduContact contact = userHandler
                        .getUserInfo(result.getFromUserId(), true, ContactType.GROUP);
                localMessageUtils.sendGroupVideoCreateMessage(group, contact, true, sendTime);
                groupVideoManager.addOneGroupVideoInformation(groupId, result);
            } else if (commandType == 4) {
                groupVideoManager.removeOneGroupAllInfo(groupId);
                eventSender.sendCallCloseEvent(true, result.getRoomId());
            }
            GroupCallCommand groupCallCommand = new GroupCallCommand(commandType, groupId, result);
            eventSender.sendGroupCallCommand(groupCallCommand);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records a request to join as an actor for the room, then always sends the apply event. A
     * system notification is added only when the app is in the background and the applicant is in
     * the contact cache.
     */
    private void handleGroupVideoActorApply(JSONObject obj) {
        try {
            String groupId = obj.getString("group_id");
            String roomId = obj.getString("room_id");
            String userId = obj.getString("user_id");
            long applyTime = obj.getLong("timestamp");
            int role = obj.getInt("role");
            groupVideoManager.addGroupVideoRequest(userId, roomId);

            eventSender.sendGroupVideoActorApplyEvent(groupId, roomId, userId, role, applyTime);
            if (MainApp.wasInBackground) {
                DuduContact duduContact = contactCacheManager.getDuduContact(userId);
                if (duduContact != null) {
                    String content = String.format(
                            mApp.getString(R.string.solrofen_group_request_join_as_actor),
                            duduContact.getShowName());
                    notifyUtils.sendNewMessageNotification(mApp, duduContact, content, true,
                            false, false);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * "call_info" holds JSON text, not an object. Only a JSONException is caught here and it is
     * logged together with the raw payload; other exceptions go back to the caller.
     */
    private void handleGroupVideoActorConfirm(JSONObject obj) {
        try {
            Utils.debug("GroupVideoDebug handleGroupVideoActorConfirm start");
            GroupVideoResult result =
                    jsonHandler.fromJson(obj.getString("call_info"),
                            GroupVideoResult.class);
            eventSender.sendGroupVideoActorApprovedEvent(result);

        } catch (JSONException e) {
            Utils.debug("GroupVideoDebug handleGroupVideoActorConfirm " + obj.toString());
        }
    }


    /**
     * The fields are read through jsonUtils, and any exception is swallowed here, so a failed role
     * update never reaches handleSystemNotifyMessage.
     */
    private void handleGroupCallRoleChange(JSONObject obj) {
        try {
            String groupId = jsonUtils.getString(obj, "group_id");
            String userId = jsonUtils.getString(obj, "user_id");
            int role = jsonUtils.getInt(obj, "role");
            Utils.debugFormat("GroupVideoRoleChange role %d, groupId %s, userId %s",
                    role, groupId, userId);
            updateContactRole(groupId, userId, role);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks in the database first, then in the stash of removed contacts. Role 1 makes the contact
     * both actor and watcher, role 2 keeps it as watcher only, and role 0 removes it from both.
     * Any other role changes nothing.
     */
    private void updateContactRole(String groupId, String userId, int role) {
        DuduGroupContact groupContact = dbHandler.getGroupContact(groupId, userId);
        if (groupContact == null) {
            groupContact = mapDeletedGroupContacts.get(getGroupContactKey(groupId, userId));
        }
        if (groupContact == null) {
            Utils.debug("GroupVideoTest error!!!, cannot find the contact");
            return;
        }
        if (role == 1) {
            groupVideoContactsHandler.addOneActor(groupContact);
            groupVideoContactsHandler.addOneWatcher(groupContact);
        }
        if (role == 2) {
            groupVideoContactsHandler.addOneWatcher(groupContact);
            groupVideoContactsHandler.removeOneActor(groupContact);
        }
        if (role == 0) {
            groupVideoContactsHandler.removeOneActor(groupContact);
            groupVideoContactsHandler.removeOneWatcher(groupContact);
        }
    }

    /**
     * There is no try block here, so runtime exceptions go to the catch in
     * handleSystemNotifyMessage. A group scene is stored per group and updates the active call's
     * scene id only when that group is the one being called. A scene without a group id is applied
     * directly to CallState.
     */
    private void handleCallSceneChange(JSONObject obj, int commandType) {
        VideoSceneInfo videoSceneInfo = jsonHandler.fromJson(obj.toString(), VideoSceneInfo.class);
        if (videoSceneInfo == null) {
            Utils.debug("CallSceneDebug handleCallSceneChange return with videoSceneInfo is null");
            return;
        }
        String groupId = videoSceneInfo.getGroupId();
        if (commandType == 1) {
            if (!TextUtils.isEmpty(groupId)) {
                groupVideoManager.addOneGroupCallSceneInformation(groupId, videoSceneInfo);
                if (groupId.equals(CallService.getInstance().getCallingGroupId())) {
                    CallState.getInstance().setSceneId(videoSceneInfo.getSceneId());
                }
            } else {
                CallState.getInstance().setVideoSceneInfo(videoSceneInfo);
                CallState.getInstance().setSceneId(videoSceneInfo.getSceneId());
                // The "-1" activity result is added only for a scene without a group.
                CallState.getInstance().addActivityResult("-1");
            }
        } else if (commandType == 2) {
            // Slide images are cleared only when the ending scene is the one the slide handler
            // currently holds.
            if (videoSceneInfo.getSceneId().equals(slideSceneHandler.getSceneId())) {
                slideSceneHandler.clearAllImages();
            }
            if (!TextUtils.isEmpty(groupId)) {
                groupVideoManager.removeOneGroupCallSceneInformation(videoSceneInfo.getGroupId());
            }
        }

        // Listeners get the scene status only while the video is not floating, so in that mode the
        // state is updated without an event.
        if (!CallService.getInstance().isVideoFloat()) {
            eventSender.sendCallSceneInfoStatus(commandType, videoSceneInfo);
        }

    }


    /**
     * Turns a join application into a pending request record and notification. The applicant's id
     * is used as both contact and inviter in the lookup, so an application that was already marked
     * as read is dropped silently.
     */
    private void handleGroupApply(JSONObject info) {
        try {
            String groupId = info.getString("group_id");
            DuduGroup duduGroup = groupCacheManager.getDuduGroup(groupId);
            String applyMessage = info.getString("content");

            JSONObject jsonObject = info.getJSONObject("applicant");
            ContactResult contactResult = new ContactResult();
            contactResult.setUid(jsonObject.getString("id"));
            contactResult.setNickname(jsonObject.getString("nickname"));
            // "sex" is used as an index into Gender.values(). A value outside that range throws
            // ArrayIndexOutOfBoundsException, which the JSONException catch here does not handle,
            // so it goes to the dispatcher's catch.
            contactResult.setSex(Gender.values()[jsonObject.getInt("sex")]);
            contactResult.setAvatarUrl(jsonObject.getString("avatar_url"));
            contactResult.setMobileVerifyed(jsonObject.getInt("mobile_verify"));
            DuduContact contact = contactResult.toDuduContact();
            // skip requests that were already read
            GroupContactRecord groupContactRecord = dbHandler
                    .getGroupContactRecord(groupId, contact.getDuduUid(), contact.getDuduUid());
            if (null != groupContactRecord
                    && groupContactRecord.getContactType() == GroupContactType.REQUEST_READ) {
                return;
            }
            String requestContent =
                    String.format(context_.getString(R.string.solrofen_group_invite_request_without_inviter),
                            contact.getShowName());
            dbHandler.addApplyContactRecord(duduGroup, contact, applyMessage);
            notifyUtils
                    .sendNewGroupRequestNotification(context_, duduGroup.getGroupName(), requestContent,
                            groupId, true);
            // The pending-request count is refreshed after the record is added, and then the
            // broadcast tells listeners to update.
            contactsAction.getNewRequestNumber();
            Intent intent = new Intent("me.torrenor.open_new_contact_request_change");
            LocalBroadcastManager.getInstance(context_).sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records an invitation of several members into a group that needs approval. Every member
     * carries the same inviter. Only the first member is checked against already-read records, so
     * an empty "members" array throws at contacts[0], and the dispatcher's catch handles it.
     */
    private void handleApplyJoinGroup(JSONObject info) {
        try {

            if (info == null) {
                return;
            }
            String groupId = info.getString("group_id");
            DuduGroup duduGroup = groupCacheManager.getDuduGroup(groupId);

            JSONArray members = info.getJSONArray("members");
            String inviter = info.getString("inviter");
            DuduContact[] contacts = new DuduContact[members.length()];
            for (int i = 0; i < members.length(); i++) {
                JSONObject jsonObject = (JSONObject) members.get(i);
                ContactResult contactResult = new ContactResult();
                contactResult.setUid(jsonObject.getString("id"));
                contactResult.setNickname(jsonObject.getString("nickname"));
                contactResult.setSex(Gender.values()[jsonObject.getInt("sex")]);
                contactResult.setAvatarUrl(jsonObject.getString("avatar_url"));
                contactResult.setMobileVerifyed(jsonObject.getInt("mobile_verify"));
                contactResult.setAccount(jsonObject.getString("account"));
                contactResult.setMobile(jsonObject.getString("mobile"));
                contactResult.setCountryCode(jsonObject.getString("countrycode"));
                DuduContact contact = contactResult.toDuduContact();
                contact.setInviter(inviter);
                contacts[i] = contact;
            }

            // skip requests that were already read
            GroupContactRecord groupContact = dbHandler
                    .getGroupContactRecord(groupId, contacts[0].getDuduUid(), inviter);
            if (null != groupContact
                    && groupContact.getContactType() == GroupContactType.REQUEST_READ) {
                return;
            }

            // The group name is the fallback when there is no inviter; otherwise the inviter's
            // show name is used.
            String inviterName = duduGroup.getGroupName();
            if (null != inviter) {
                inviterName = userHandler.getUserInfo(inviter).getShowName();
            }
            // The template takes the inviter text and the joined member names, which
            // Utils.getContactsName builds using the local uid.
            String requestContent =
                    String.format(context_.getString(R.string.solrofen_group_invite_request), inviterName,
                            Utils.getContactsName(context_, configHandler.getUid(), contacts));

            dbHandler.addApplyContactIntoGroup(duduGroup, contacts);
            notifyUtils
                    .sendNewGroupRequestNotification(context_, duduGroup.getGroupName(), requestContent,
                            groupId, true);
            contactsAction.getNewRequestNumber();
            Intent intent = new Intent("me.torrenor.open_new_contact_request_change");
            LocalBroadcastManager.getInstance(context_).sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Stores an unsupported chat message as a local "unknown" message in the sender's
     * conversation. The server's desc is shown only when it is present and its language matches
     * the current UI language; otherwise the default text prepared at init is used. Finally the
     * SDK is notified and an unsupported-message reply is sent back.
     */
    private void handleUnsupport(JSONObject jsObj, long timestamp, long uuid) throws Exception {

        JSONObject obj = jsObj.getJSONObject("info");
        String from = jsonUtils.getString(obj, "from");
        String desc = jsonUtils.getString(obj, "desc");
        String descLang = jsonUtils.getString(obj, "desc_lang");

        String content = UNSUPPORT_DEFAULT;
        if (!TextUtils.isEmpty(desc)
                && languageUtils.getCurrentLanguage().equals(descLang)) {
            // UNSUPPORT_STR is a template with one placeholder, and the description fills it.
            content = String.format(UNSUPPORT_STR, desc);
        }

        DuduContact contact = userHandler.getUserInfo(from);
        DuduMessage data = new DuduMessage().setMsgUUID(Utils.getUUID())
                .setSendTime(timestamp)
                .setMsgType("unknown").setSender(from)
                .setConversationId(from)
                .setMsgRaw(content)
                .setMsgId(uuid)
                .setConversationType(ConversationType.USER)
                .setMsgStatus(3)
                .setNickname(contact.getShowName())
                .setAvatarUrl(contact.getAvatarUrl());

        Utils.debugFormat("NotSupport %s %s", desc, descLang);

        data.getExtra().setDesc(desc);
        data.getExtra().setDescLang(descLang);

        // The unread count goes up by one unless the user is currently viewing this sender's
        // conversation.
        refreshChatListAndConversation(contact.getDuduUid(), data, contact.getSetting(), true);
        CGSDKClientImpl.getInternalInstance().notifyMessageReceived(data);

        messageSendActions.sendUnsupportMessage(data.getMsgUUID(), data.getSender());
    }

    private void handleInstanceCall(JSONObject jsObj, long timestamp)
            throws JSONException {
        JSONObject obj = jsObj.getJSONObject("info");
        String to = jsonUtils.getString(obj, "to");
        long create_time = jsonUtils.getLong(obj, "create_time");

        // The create time is compared with the notification timestamp in the same unit as the
        // ten-minute constant (600,000). For example, a create time of 350,000 and a timestamp of
        // 1,000,000 give 650,000, so the request is dropped.
        long delta = timestamp - create_time;

        // ignore requests older than ten minutes
        if (delta > 1000 * 60 * 10) {
            return;
        }

        // only call when no other call is in progress
        if (!CallState.getInstance().isIdle())
        {
            return;
        }

        // The call goes to the contact resolved from the "to" field, and CallUtils starts it
        // outside any activity.
        DuduContact contact = userHandler.getUserInfo(to);
        callUtils.requestCallFromOtherActivity(contact.getDuduUid());
    }

    /**
     * Deserializes the "base_user_vo" value into a contact and broadcasts it in the "dudu_contact"
     * extra. Nothing is sent if parsing yields null.
     */
    private void processLoactionRadarAddMsg(JSONObject jsObj) throws Exception {
        JSONObject jsInfo = jsObj.getJSONObject("info");
        DuduContact data = readContactFromJSON(jsInfo, "base_user_vo");
        if (null == data) {
            return;
        }
        Utils.debug("Radar contact is : " + data.toString());

        Intent intent = new Intent("me.torrenor.open_upate_radar_location");
        intent.putExtra("dudu_contact", data);
        LocalBroadcastManager.getInstance(context_).sendBroadcast(intent);
    }


    /**
     * Stores new session keys for a contact and hands them to the IM service. The contact must
     * already exist locally; otherwise the resulting exception goes to the dispatcher's catch.
     */
    private void processUpdateSessionKeyMsg(JSONObject jsObj) throws Exception {
        JSONObject obj = jsObj.getJSONObject("info");

        String from = jsonUtils.getString(obj, "from");
        String send_key = jsonUtils.getString(obj, "send_key");
        String recv_key = jsonUtils.getString(obj, "recv_key");

        DuduContact data = dbHandler.getDuduContact(from);

        // the sender's send key is our receive key and vice versa
        data.setSessionSendKey(recv_key);
        data.setSessionReceiveKey(send_key);

        dbHandler.updateDuduContact(data);

        // The same crossed order is passed to the IM service, with null for its second argument.
        imService.setSessionKey(from, null, recv_key, send_key);
    }



    /**
     * Replies to the requester with the keys stored for it, under a new message id. A contact that
     * does not exist locally throws into the dispatcher's catch.
     */
    private void processGetSessionKeyMsg(JSONObject jsObj) throws Exception {
        JSONObject obj = jsObj.getJSONObject("info");

        String from = jsonUtils.getString(obj, "from");

        DuduContact contact = dbHandler.getDuduContact(from);

        imService
                .replyForSessionkey(from, contact.getSessionSendKey(),
                        contact.getSessionReceiveKey(), Utils.getUUID());
    }

    /**
     * Turns a secretary notice into a stored chat message from the sender and shows a notification
     * first. The message type is lower-cased with Locale.US so that the result does not depend on
     * the device locale.
     */
    private void handleSecretaryNotify(JSONObject jsObj, long timestamp, long uuid)
            throws Exception {
        JSONObject obj = jsObj.getJSONObject("info");

        String from = jsonUtils.getString(obj, "from");
        String msg_type = jsonUtils.getString(obj, "msg_type").toLowerCase(Locale.US);
        String desc = jsonUtils.getString(obj, "desc");
        if (obj.has("extra")) {
            // "extra" is appended to the description with no separator between them.
            desc += jsonUtils.getString(obj, "extra");
        }

        DuduContact contact = userHandler.getUserInfo(from);
        DuduMessage message = new DuduMessage()
                .setMsgUUID(Utils.getUUID())
                .setSendTime(timestamp)
                .setMsgType(msg_type)
                .setSender(from)
                .setConversationId(from)
                .setMsgRaw(desc)
                .setMsgId(uuid)
                .setConversationType(ConversationType.USER)
                .setMsgStatus(3)
                .setNickname(contact.getShowName())
                .setAvatarUrl(contact.getAvatarUrl());

        notifyUtils.sendNewMessageNotification(context_, contact, message);

        // This overload always adds one to the unread count when the conversation is not open.
        refreshChatListAndConversation(from, message, contact.getSetting());

    }


    /**
     * Set in init, like the other dependency fields below.
     */
    INotifyUtils notifyUtils;

    /**
     * Marks the known contact as needing an update and asks for its remote profile. It returns
     * false on every path, including success.
     */
    private boolean processUserUpdateMsg(JSONObject jsObj) throws Exception {
        JSONObject jsInfo = jsObj.getJSONObject("info");
        DuduContact data = readContactFromJSON(jsInfo, "user");
        if (null == data) {
            return false;
        }

        Utils.debug("Contact need update " + data.getDuduUid());

        DuduContact oldData = userHandler.getUserInfo(data.getDuduUid());

        if (null == oldData) {
            return false;
        }

        oldData.setNeedUpdate(true);
        dbHandler.updateDuduContact(oldData);

        contactsAction.getRemoteUserInfo(data.getDuduUid());

        return false;
    }

    /**
     * Shows and stores a new friend request. A repeat of a request that was already read is
     * dropped when its text is empty or the same as the stored text. In every other case the
     * contact is stored as NEW_REQUEST, the request count is refreshed and listeners are told
     * which user sent it.
     */
    private void newFriendRequest(JSONObject jsObj) throws Exception {
        JSONObject jsInfo = jsObj.getJSONObject("info");
        DuduContact data = readContactFromJSON(jsInfo, "user");
        Utils.debug("debug:newFriendRequest = " + data);
        if (null == data) {
            return;
        }

        String requestInfo = jsonUtils.getString(jsInfo, "msg");

        data.setExtra(requestInfo);
        data.setPersonType(ContactType.NEW_REQUEST);

        // The existing record is read before addDuduContact below overwrites it with the new
        // request.
        DuduContact contact2 = userHandler.getUserInfo(data.getDuduUid());

        if (null != contact2 && contact2.getPersonType() == ContactType.REQUEST_READ) {
            if (TextUtils.isEmpty(requestInfo)) {
                return;
            }

            // same request message as the one already read
            if (requestInfo.equals(contact2.getExtra())) {
                return;
            }
        }

        String content = String.format(context_.getString(R.string.solrofen_notify_add_contact),
                data.getShowName());
        notifyUtils.sendNewFriendNotification(context_, data.getShowName(), content, data.getDuduUid(), true);

        dbHandler.addDuduContact(data);
        contactsAction.getNewRequestNumber();
        Intent intent = new Intent("me.torrenor.open_new_contact_request_change");
        intent.putExtra("from", data.getDuduUid());
        LocalBroadcastManager.getInstance(context_).sendBroadcast(intent);
    }

    /**
     * Handles the server's confirmation that a contact was added. addSuccess is true on every path
     * that gets past the null check, so the success broadcast, contact refresh and request-count
     * update always follow.
     */
    private void addContactSuccess(JSONObject jsObj) throws Exception {

        boolean addSuccess = true;
        JSONObject jsInfo = jsObj.getJSONObject("info");
        DuduContact data = readContactFromJSON(jsInfo, "user");
        if (null == data) {
            return;
        }

        DuduContact contact = userHandler.getUserInfo(data.getDuduUid());
        if (contact != null) {
            // A contact that is already NORMAL or REQUEST_APPROVE is left unchanged and gets no
            // reminder message.
            if (contact.getPersonType() == ContactType.NORMAL
                    || contact.getPersonType() == ContactType.REQUEST_APPROVE) {
                // already a friend, nothing to update
            } else {
                contact.setPersonType(ContactType.REQUEST_APPROVE);
                contact.setMobilePlain(contact.getMobilePlain());
                dbHandler.addDuduContact(contact);
                localMessageUtils.sendAddContactReminderMessage(contact, false);
                addSuccess = true;
            }
        } else {
            // For a contact not known by uid, a match on country code and mobile that is flagged
            // local selects the reminder variant with true.
            DuduContact localContact = dbHandler.getDuduContact(data.getCountryCode(), data
                    .getMobile());
            data.setPersonType(ContactType.NORMAL);
            dbHandler.addDuduContact(data);
            if (localContact != null && localContact.isLocal()) {
                localMessageUtils.sendAddContactReminderMessage(data, true);
            } else {
                localMessageUtils.sendAddContactReminderMessage(data, false);
            }
            addSuccess = true;
        }
        if (addSuccess) {
            Intent intent = new Intent("me.torrenor.open_add_friend_success");
            intent.putExtra("from", data.getDuduUid());
            LocalBroadcastManager.getInstance(context_).sendBroadcast(intent);
            refreshOneContact(data.getDuduUid());
            contactsAction.getNewRequestNumber();
        }
    }

    /**
     * Chooses one of three templates. With an inviter who is the local user it names only the
     * members. With another inviter it names that inviter's show name followed by the members.
     * Without an inviter it uses the inviter-less template. The result is stored as a group system
     * message and passed to the SDK.
     */
    private void sendContactJoinGroupMessage(DuduGroup group, String inviterId, String contactName) {
        String msgContent;
        if (!TextUtils.isEmpty(inviterId)) {
            DuduContact inviterContact = userHandler.getUserInfo(inviterId);
            if (configHandler.getUid().equals(inviterId)) {
                msgContent = String.format(
                        mApp.getString(R.string.solrofen_group_add_contact_success_by_me),
                        contactName);
            } else {
                msgContent = String.format(
                        mApp.getString(R.string.solrofen_group_add_contact_success),
                        inviterContact.getShowName(), contactName);
            }
        } else {
            msgContent = String.format(
                    mApp.getString(R.string.solrofen_group_invite_request_without_inviter_result),
                    contactName);
        }
        DuduMessage data = sendGroupSystemMessage(group, msgContent);
        cgsdkClient.notifyMessageReceived(data);
    }

    private static Object gameRWLock = new Object();

    /**
     * Posts a local system message about an invitation's outcome, using the success template or
     * the failure template, and then shows a group message notification for it.
     */
    @Override
    public void mockInviteResultMessage(String contactName, DuduGroup group,
            boolean isInviteSuccess) {
        String msgContent;
        if (isInviteSuccess) {
            msgContent = String.format(mApp.getString(R.string.solrofen_group_invite_success),
                    contactName);
        } else {
            msgContent = String.format(
                    mApp.getString(R.string.solrofen_group_invite_fail_with_version), contactName);
        }
        DuduMessage data = sendGroupSystemMessage(group, msgContent);
        notifyUtils.sendNewGroupMessageNotification(context_, group, data);
    }

    /**
     * Builds a "system_notify" message stamped with the current time, with the group id as both
     * sender and conversation. Its message id comes from the sequence generator, so it never
     * reuses a server id. The message is stored and the returned object is used by the callers.
     */
    private DuduMessage sendGroupSystemMessage(DuduGroup group, String msgContent) {
        long pid = sequenceGenerator.getSequence();
        DuduMessage data = new DuduMessage()
                .setMsgUUID(Utils.getUUID())
                .setSendTime(System.currentTimeMillis())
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
     * Convenience overload that always counts the message as unread when the conversation is not
     * open.
     */
    private void refreshChatListAndConversation(String from, DuduMessage data, int setting) {
        refreshChatListAndConversation(from, data, setting, true);
    }

    /**
     * The message is always stored and always announced through newMessages. The unread counter
     * and the conversation-update event change only when the conversation is not open and
     * needPlusOne is set.
     */
    private void refreshChatListAndConversation(String from, DuduMessage data, int setting,
            boolean needPlusOne) {
        dbHandler.addDuduMessage(data, setting);
        if (!mApp.isChating(from) && needPlusOne) {
            dbHandler.unReadSumPlus(from, 1, data.getMsgType());
            eventSender.conversationUpdate();
        }
        eventSender.newMessages(new DuduMessage[]{data}, true);
    }

    private void refreshOneContact(String uuid) {
        eventSender.sendContactRefreshOneEvent(uuid);
    }

    /**
     * Builds a missed-call message with a bubble count, but does not store it; the caller receives
     * it. A "call_type" of "audio" gives audio_call and any other value gives video_call. The
     * message id is the timestamp. The running bubble total for the sender is saved on the app
     * object. Returns null for an unknown sender or on any exception.
     */
    @Override
    public DuduMessage processBubbleCountNotify(JSONObject jsObj, long timestamp) {
        try {
            String info = jsObj.getString("info");
            JSONObject jsonObject = new JSONObject(info);

            String from = jsonObject.getString("from");
            String roomId = jsonObject.getString("room_id");
            int bubbleCount = jsonObject.getInt("bubble_count");
            int bubbleSum = jsonObject.getInt("bubble_sum_count");
            String callType = jsonObject.getString("call_type");
            boolean isVideo;
            isVideo = null == callType || !callType.equals("audio");

            String msg = saveMsgrawToJson(0, "", "", true, bubbleCount);
            DuduContact contact = userHandler.getUserInfo(from);

            if (contact == null) {
                return null;
            }

            String msgType = isVideo ? "video_call" : "audio_call";
            DuduMessage data = new DuduMessage()
                    .setMsgUUID(Utils.getUUID())
                    .setSendTime(timestamp)
                    .setMsgType(msgType)
                    .setSender(from)
                    .setConversationId(from)
                    .setMsgRaw(msg)
                    .setMsgId(timestamp)
                    .setConversationType(ConversationType.USER)
                    .setMsgStatus(3)
                    .setNickname(contact.getShowName())
                    .setAvatarUrl(contact.getAvatarUrl())
                    .setRoomId(roomId);

            // Stored only after the sender lookup succeeds, so an unknown sender leaves the bubble
            // map unchanged.
            mApp.otherBubbleMap.put(from, bubbleSum);

            return data;

        } catch (Exception e) {
            Utils.debug("debug:processBubbleCountNotify Exception !!!!!" + e.toString());

            return null;
        }
    }

    /**
     * Serializes the call-record fields into the JSON text kept as the message body. isMissed is
     * stored as 1 or 0, and "is_have_bubbled" always starts as false.
     */
    private String saveMsgrawToJson(long talkTime, String trafficData, String tips,
            boolean isMissed, int bubbleCount) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("talkTime", talkTime);
            jsonObject.put("trafficData", trafficData);
            jsonObject.put("tips", tips);
            jsonObject.put("missed", isMissed ? 1 : 0);
            jsonObject.put("bubble_count", bubbleCount);
            jsonObject.put("is_have_bubbled", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * The collaborator fields are package-visible, not final, and assigned once in init().
     */
    IStringHandler stringHandler;
    IUserHandler userHandler;
    IConfig configHandler;
    IDBHandler dbHandler;
    IJsonHandler jsonHandler;
    IMessageUtils messageUtils;
    ISequenceGenerator sequenceGenerator;
    IContactsActions contactsAction;
    IGroupActions groupActions;
    IMessageSendActions messageSendActions;
    IContactCacheManager contactCacheManager;
    IGroupCacheManager groupCacheManager;
    ILocalMessageUtils localMessageUtils;
    ICallUtils callUtils;
    ISystemStatus systemStatus;
    ILanguageUtils languageUtils;
    IRecentMessageHandler recentMessageHandler;
    IEventSender eventSender;
    IGroupVideoManager groupVideoManager;
    IGroupVideoContactsHandler groupVideoContactsHandler;
    ISlideSceneHandler slideSceneHandler;
    IJsonUtils jsonUtils;

    /**
     * The SDK entry point used to report group system messages built here.
     */
    private CGSDKInternal cgsdkClient;

    /**
     * Maps exact notification types to dedicated handlers and is consulted before the if-chain in
     * handleSystemNotifyMessage.
     */
    private Map<String, NotifyMessageHandler> notifyMessageHandlerMap;

    private static final int RECENT_POOL_SIZE = 100;

    private Context context_;
    /**
     * The shared instance. It is created once under the class lock in newInstance_ and is not
     * reset anywhere here.
     */
    private static NotifyMessageUtils instance_;

    MainApp mApp;

    IMService imService;

    /**
     * Only the application context is kept, so the singleton does not hold on to a shorter-lived
     * context such as an activity.
     */
    private NotifyMessageUtils(Context context) {
        context_ = context.getApplicationContext();
    }

    /**
     * The first call creates the instance and runs init_ on it while holding the class lock. Later
     * calls return the same object and ignore their context argument.
     */
    public static synchronized NotifyMessageUtils newInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new NotifyMessageUtils(context.getApplicationContext());
            instance_.init_();
        }
        return instance_;
    }

    /**
     * mApp is set before init() and the unsupported-message strings are loaded after it.
     */
    private void init_() {
        mApp = MainApp.getInstance();
        init();
        initUnsupportMessage();
    }

    /**
     * Unsynchronized fast path. While no instance exists it defers to the synchronized
     * newInstance_.
     */
    public static NotifyMessageUtils getInstance_(Context context) {
        if (instance_ == null) {
            return newInstance_(context);
        }
        return instance_;
    }

    /**
     * Static, so they are loaded once per process by initUnsupportMessage and shared by
     * handleUnsupport.
     */
    private static String UNSUPPORT_STR = null;
    private static String UNSUPPORT_DEFAULT = null;

    /**
     * UNSUPPORT_STR is the template with one placeholder, and UNSUPPORT_DEFAULT fills it with the
     * "this message" resource. The null check means later instances keep the first values.
     */
    private void initUnsupportMessage() {
        if (UNSUPPORT_STR == null) {
            UNSUPPORT_STR = context_.getString(R.string.solrofen_chat_unknow_tips);
            UNSUPPORT_DEFAULT = String.format(UNSUPPORT_STR,
                    context_.getString(R.string.solrofen_this_message));
        }
    }

    private void init() {
        configHandler = ConfigHandler.getInstance_(context_);
        // The contacts and group action singletons receive this instance.
        contactsAction = ContactsActions.getInstance_(context_, this);
        groupActions = GroupActions.getInstance_(context_, this);
        messageSendActions = MessageSendActions.getInstance_(context_);
        jsonHandler = JsonHandler.getInstance();
        jsonUtils = JsonUtils.getInstance_();

        messageUtils = MessageUtils.getInstance_(context_);

        systemStatus = SystemStatus.getInstance_();

        eventSender = EventSender.getInstance_();
        languageUtils = LanguageUtils.getInstance_(context_);
        callUtils = CallUtils.getInstance_(context_);
        contactCacheManager = ContactCacheManager.getInstance_(context_);
        sequenceGenerator = SequenceGenerator.getInstance_();
        notifyUtils = NotifyUtils.getInstance_(context_);
        groupCacheManager = GroupCacheManager.getInstance_(context_);
        localMessageUtils = LocalMessageUtils.getInstance_(context_);

        groupVideoContactsHandler = GroupVideoContactsHandler.getInstance_();
        slideSceneHandler = SlideSceneHandler.getInstance_(context_);
        dbHandler = DBHandler.getInstance_(context_);
        groupVideoManager = GroupVideoManager.getInstance_();
        recentMessageHandler = RecentMessageHandler.getInstance_();
        stringHandler = StringHandler.getInstance_();
        userHandler = UserHandler.getInstance_(context_);
        imService = IMService.getInstance_(context_);

        cgsdkClient = CGSDKClientImpl.getInternalInstance();

        // The handler map is built last, once every dependency is in place.
        initNotifyMessageHandlers();
    }

    private DuduContact readContactFromJSON(JSONObject obj, String key) {


        // The value under key is read as a string and deserialized. Callers check the result for
        // null before using it.
        String str = jsonUtils.getString(obj, key);

        return jsonHandler.fromJson(str, DuduContact.class);
    }

    private GroupResult readGroupFromJSON(JSONObject obj, String key) {


        // Same approach for groups. The result can be null, and handleAddedToGroup checks for
        // that.
        String str = jsonUtils.getString(obj, key);

        return jsonHandler.fromJson(str, GroupResult.class);
    }


    /**
     * The chat_ types registered here are handled by their own classes and so never reach the
     * unsupported-message fallback. "user_update" is also routed here and not to the if-chain.
     */
    private void initNotifyMessageHandlers() {
        notifyMessageHandlerMap = new HashMap<String, NotifyMessageHandler>();
        notifyMessageHandlerMap
                .put("chat_user_define_contact", new UserDefinedSingleChatMessageHandler());
        notifyMessageHandlerMap
                .put("chat_user_define_group", new UserDefinedGroupChatMessageHandler());
        notifyMessageHandlerMap.put("user_update", new UserUpdateMessageHandler());
        notifyMessageHandlerMap.put("chat_user_gif_contact", new GifSingleChatMessageHandler());
        notifyMessageHandlerMap.put("chat_user_gif_group", new GifGroupChatMessageHandler());
    }

}
