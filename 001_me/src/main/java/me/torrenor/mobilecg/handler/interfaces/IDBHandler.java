/*
 * Declares local database access for users, contacts, groups and group members, conversations,
 * messages, alarms and a string key-value store. Most write methods return an int. Reads return
 * one entity or a List, looked up by uuid, group id, message id or conversation id. Group
 * membership changes go through separate add, apply, approve and remove methods. Messages go
 * through add, status update, unread-count and delete methods.
 */
package me.torrenor.mobilecg.handler.interfaces;

import java.util.List;

import me.torrenor.mobilecg.database.entity.CGAlarm;
import me.torrenor.mobilecg.database.entity.CGUser;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduConversation;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.database.entity.DuduGroupContact;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.database.entity.GroupContactRecord;
import me.torrenor.mobilecg.database.entity.GroupContactType;

public interface IDBHandler {
    int addCGUser(CGUser user);

    int addDuduContact(DuduContact contact);

    /**
     * Batch form of addDuduContact, taking a List and returning an int like the single form.
     */
    int batchAddDuduContacts(List<DuduContact> contacts);

    /**
     * Adds a group together with an array of member contacts in one call.
     */
    int addDuduGroup(DuduGroup group, DuduContact[] contacts);

    /**
     * Adds one message with an int type. The batch form below takes a List of types next to the
     * List of messages, plus a checkUnique flag.
     */
    int addDuduMessage(DuduMessage message, int type);

    int batchAddDuduMessages(List<DuduMessage> messages, List<Integer> types, boolean checkUnique);

    List<DuduContact> getAllDuduContact();

    int addDuduConversation(DuduConversation conversation);

    CGUser getCGUser(String nickname, String phone);

    List<CGUser> getAllUsers();

    /**
     * These overloads look up a contact by uuid alone or by uuid together with a group id.
     */
    DuduContact getDuduContact(String uuid);

    DuduContact getDuduContact(String uuid, String groupId);

    DuduGroupContact getGroupContact(String uuid, String groupId);

    GroupContactRecord getGroupContactRecord(String uuid, String groupId, String type);

    DuduGroup getDuduGroup(String groupId);

    boolean isInGroup(DuduGroup duduGroup, String groupId);

    List<DuduGroup> getDuduGroups();

    List<String> getContactDuduGroupIds(String uuid);

    /**
     * Group members are filtered by an int role type. getContactsCountByGroupId returns only a
     * count, not the members.
     */
    List<DuduGroupContact> getContactByGroupId(String groupId, int roleType);

    int getContactsCountByGroupId(String groupId);

    /**
     * Join requests are recorded with an apply message. The approvedApplyRecord overloads accept
     * an array of contacts, a single contact with an invoker uuid, or a stored GroupContactRecord.
     */
    int addApplyContactIntoGroup(DuduGroup duduGroup, DuduContact[] arr);

    int addApplyContactRecord(DuduGroup duduGroup, DuduContact contact, String applyMsg);

    int approvedApplyRecord(DuduGroup duduGroup, DuduContact[] arr, String uuid, String applyMsg);

    int approvedApplyRecord(DuduGroup duduGroup, DuduContact contact, String invokerUuid, String applyMsg);

    int approvedApplyRecord(GroupContactRecord record);

    /**
     * Adds members without an apply record. removeContactFromGroup below takes either an array of
     * contacts or one member uuid.
     */
    int addContactIntoGroup(DuduGroup duduGroup, DuduContact[] arr);

    /**
     * Updates one member's info for a group, with a GroupContactType argument passed beside the
     * member.
     */
    int updateGroupContactInfo(String groupId, DuduGroupContact groupContact, GroupContactType bit);

    int removeContactFromGroup(String groupId, DuduContact[] arr);

    int removeContactFromGroup(String groupId, String groupContactUuid);

    /**
     * Message lookups work by message UUID string, by long message id, or by latest message for a
     * recipient key.
     */
    DuduMessage getDuduMessageByMsgUUID(String msgUUID);

    DuduMessage getDuduMessageByMsgId(long msgId);

    DuduMessage getDuduMessageLatest(String to);

    DuduConversation getDuduConversation(String to);

    List<DuduContact> getDuduContacts(String conversationId);

    List<DuduContact> getDuduContacts();

    /**
     * Loads messages for a conversation key, with a long message id and a long start time as
     * bounds.
     */
    List<DuduMessage> getDuduMessages(String to, long msgId, long startMillisSeconds);

    List<DuduMessage> getDuduMessagesOnlyImage(String to);

    List<DuduConversation> getDuduConversations();

    int deleteConversation(String conversationId);

    int deleteConversationMessages(String conversationId);

    DuduContact getDuduContactByMobile(String mobile, String areaCode);

    int getNewRequestNumber();

    int updateDuduMessage(DuduMessage message);

    int updateDuduConversation(String oldUUID, DuduMessage remoteGroupUUID);

    /**
     * Takes the message UUID, the new and old long ids and an int status in one call.
     */
    int updateMessageIdAndStatus(String msgUUID, long newMsgId, long oldMsgId, int status);

    int updateMessageStatus(long createdTime, int timestamp, long msgId);

    /**
     * Unread counting has a plus step keyed by id, message type and status string;
     * per-conversation and overall sums; and cleanUnread by uuid.
     */
    int unReadSumPlus(String osId, int messageType, String status);

    int getUnReadSum(String conversationId, String successId);

    int getUnReadSumAll(String status);

    int getUnReadSumAll();

    /**
     * Unsaved text is stored per recipient key by addUnSavedMessage and read by the same key here.
     */
    String getUnSavedMessage(String to);

    int addUnSavedMessage(String to, String content);

    /**
     * Deleting one message needs both its long id and its creation time.
     */
    int deleteOneMessage(long msgId, long createdTime);

    /**
     * deleteOneContact and deleteOneGroup take an id string, while removeOneContact takes the
     * contact entity.
     */
    int deleteOneContact(String activeOSId);

    int removeOneContact(DuduContact contact);

    int deleteOneGroup(String activeOSId);

    int updateCGUser(CGUser user);

    int updateDuduContact(DuduContact contact);

    int batchUpdateDuduContacts(List<DuduContact> duduContactList);

    int updateDuduGroup(DuduGroup group);

    int updateDuduGroupContactStatus(String groupId, boolean status);

    boolean isGroup(String groupId);

    boolean isMyFriend(DuduContact contact);

    String getNicknameInContact(String groupId);

    String getNicknameInGroup(String groupId);

    String getAvatarInContact(String groupId);

    String getAvatarInGroup(String groupId);

    /**
     * markGroupMembersAsDelete is the only mark method scoped to one group id. The other mark
     * methods and every clear method take no argument.
     */
    int markDuduGroupsAsDelete();

    int markDuduContactsAsDelete();

    int markGroupMembersAsDelete(String groupId);

    int clearDuduContacts();

    int clearDuduGroups();

    int clearDuduConversations();

    int clearDuduMessages();

    int clearCGUser();

    int clearAllData();

    /**
     * Takes a Class token, so the sequence is chosen per entity class.
     */
    int getTableSequence(Class<?> clazz);

    /**
     * Looks up a message by either a long id or a UUID string in one call.
     */
    DuduMessage getDuduMessageByMsgidOrUUid(long msgId, String msgUUID);

    List<DuduMessage> getUnsendDuduMessages();

    DuduMessage getDuduMessageByRoomId(String roomId);

    /**
     * Returns a long next sequence value for a sender id.
     */
    long getNextMessageSeq(String from);

    int cleanUnread(String uuid);

    int cleanDestroyedMsg();

    int addOneAlarm(CGAlarm alarm);

    List<CGAlarm> getAllAlarms();

    int clearAlarms();

    /**
     * Key-value access returns a string for a key. writeNosqlValue stores a string with a long
     * flag and returns nothing.
     */
    String getNosqlValue(String key);

    void writeNosqlValue(String key, String value, long flag);

    /**
     * Finds a group member by a group call id string and an int inner id.
     */
    DuduGroupContact getGroupContactByInnerId(String groupCallId, int innerId);
}
