/*
 * Resolves user contacts and groups for callers, checking the cache managers or the database first
 * and falling back to server queries made through a wrapped network handler. A lazily created
 * singleton wires its collaborators in init_ and init, which must both run before any lookup.
 * Synchronous lookups return server data directly. The asynchronous variants return a placeholder
 * or null, then fetch on a NETWORK background thread, store the result and send a refresh event or
 * invoke a callback. Group members are stored with the group, and a loaded-contacts flag records
 * whether the stored member list is complete.
 */
package me.torrenor.mobilecg.handler;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.torrenor.mobilecg.database.entity.ContactType;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.IUserHandler;
import me.torrenor.mobilecg.net.INetHandler;
import me.torrenor.mobilecg.net.NetHandler;
import me.torrenor.mobilecg.net.NetHandlerRetryInvocationHandler;
import me.torrenor.mobilecg.net.protocol.ContactResult;
import me.torrenor.mobilecg.net.protocol.GroupResult;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.ContactCacheManager;
import me.torrenor.mobilecg.util.GroupCacheManager;
import me.torrenor.mobilecg.util.LocalMessageUtils;
import me.torrenor.mobilecg.util.NotifyMessageUtils;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IContactCacheManager;
import me.torrenor.mobilecg.util.interfaces.IGroupCacheManager;
import me.torrenor.mobilecg.util.interfaces.ILocalMessageUtils;
import me.torrenor.mobilecg.util.interfaces.INotifyMessageUtils;

public class UserHandler implements IUserHandler {
    
    /**
     * These package-private collaborators stay null until init() runs, and every lookup method
     * below dereferences them without checking.
     */
    IDBHandler dbHandler;
    ILocalMessageUtils localMessageUtils;
    IContactCacheManager contactCacheManager;
    IGroupCacheManager groupCacheManager;
    IEventSender eventSender;
    INetHandler mNetHandler;
    IConfig config;
    INotifyMessageUtils notifyMessageUtils;
    
    /**
     * Only the application context is kept, because the instance lives in a static field and must
     * not hold on to a shorter-lived context.
     */
    private Context context_;
    
    /**
     * Assigned once, inside the synchronized newInstance_, and returned by both accessors
     * afterwards.
     */
    private static UserHandler instance_;
    
    private UserHandler(Context context) {
        context_ = context.getApplicationContext();
    }
    
    /**
     * Synchronized so that two first callers cannot build two instances; init_ runs exactly once,
     * right after construction.
     */
    public static synchronized UserHandler newInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new UserHandler(context.getApplicationContext());
            instance_.init_();
        }
        return instance_;
    }
    
    /**
     * The order matters: the raw NetHandler is replaced by the object returned from
     * NetHandlerRetryInvocationHandler.newInstance, so every later network call in this class goes
     * through that wrapper.
     */
    private void init_() {
        notifyMessageUtils = NotifyMessageUtils.getInstance_(context_);
        mNetHandler = NetHandler.getInstance_(context_);
        mNetHandler = (INetHandler) NetHandlerRetryInvocationHandler.newInstance(mNetHandler);
        init();
    }
    
    /**
     * The unsynchronized null check is a fast path; on a miss, newInstance_ checks again under its
     * lock.
     */
    public static UserHandler getInstance_(Context context) {
        if (instance_ == null) {
            return newInstance_(context);
        }
        return instance_;
    }
    
    void init() {
        this.config = ConfigHandler.getInstance_(context_);
        this.eventSender = EventSender.getInstance_();
        this.contactCacheManager = ContactCacheManager.getInstance_(context_);
        this.groupCacheManager = GroupCacheManager.getInstance_(context_);
        this.localMessageUtils = LocalMessageUtils.getInstance_(context_);
        this.dbHandler = DBHandler.getInstance_(context_);
    }
    
    @Override
    public DuduContact getUserInfo(String uid, boolean needReadRemote, ContactType newType) {
        if (Utils.isNull(uid)) {
            return null;
        }
        
        DuduContact data = contactCacheManager.getDuduContact(uid);
        if (null == data && needReadRemote
                && Thread.currentThread() != Looper.getMainLooper().getThread()) {
            data = readUserFromNet(uid);
            if (data != null) {
                data.setPersonType(newType);
                dbHandler.addDuduContact(data);
                return data;
            }
        }
        return data;
    }
    
    @Override
    public DuduContact getUserInfoAsyncQueryServer(final String uid, final ContactType newType) {
        if (Utils.isNull(uid)) {
            return null;
        }
        
        DuduContact data = contactCacheManager.getDuduContact(uid);
        if (null == data) {
            BackgroundExecutor.execute(() -> {
                DuduContact contact = readUserFromNet(uid);
                if (contact != null) {
                    contact.setPersonType(newType);
                    dbHandler.addDuduContact(contact);
                    eventSender.sendContactRefreshOneEvent(uid);
                }
            }, BackgroundExecutor.ThreadType.NETWORK);
            
            DuduContact contact = new DuduContact();
            contact.setDuduUid(uid);
            contact.setDuduNickname("");
            contact.setPersonType(newType);
            return contact;
        }
        return data;
    }
    
    @Override
    public DuduContact getUserInfo(String uid) {
        return getUserInfo(uid, true, ContactType.STRANGER);
    }
    
    @Override
    public DuduContact readUserFromNet(String uid) {
        DuduContact data = null;
        //find server
        ContactResult result = mNetHandler.getForUserQueryResult(uid);
        if (null == result) {
            Utils.debug("debug:getUserInfo null == result");
            return null;
        }
        Utils.debug("debug:contact:" + result);
        data = result.toDuduContact();
        if (null == data) {
            Utils.debug("debug:getUserInfo null == contact");
            return null;
        }
        data.buildPinYinInfo();
        //save db
        data.setPersonType(ContactType.STRANGER);
        int ret_code = dbHandler.addDuduContact(data);
        if (ret_code == -1) {
            Utils.debug("debug:getUserInfo insert fail...");
        }
        return data;
    }
    
    @Override
    public DuduGroup getGroupInfo(String groupId) {
        DuduGroup data = groupCacheManager.getDuduGroup(groupId);
        if (null == data) {
            //到服务端查询回来本地群和联系人可以判断是否是退群
            DuduGroup group = createNewGroup(groupId, false);
            return group;
        } else {
            //load local group from database, but group contacts should not be load
            if (!data.isLoadContacts()) {
                addContactsIntoGroup(data, groupId, false);
            }
        }
        return data;
    }
    
    @Override
    public DuduGroup getGroupFullInfo(String groupId) {
        DuduGroup data = groupCacheManager.getDuduGroup(groupId);
        if (null == data) {
            DuduGroup group = createNewGroup(groupId, false);
            return group;
        } else {
            //load local group from database, but group contacts should not be load
            if (!data.isLoadContacts()) {
                processAddContactsIntoGroup(data, groupId, false);
            }
        }
        return data;
    }
    
    @Override
    public DuduGroup getGroupAsyncQueryServer(final String groupId) {
        DuduGroup data = groupCacheManager.getDuduGroup(groupId);
        if (null == data) {
            data = new DuduGroup();
            data.setGroupId(groupId);
            data.setGroupName("");
            BackgroundExecutor.execute(() -> {
                DuduGroup group = createNewGroup(groupId, false);
                if (group != null) {
                    eventSender.sendGroupRefreshEvent(groupId);
                }
            }, BackgroundExecutor.ThreadType.NETWORK);
        }
        return data;
    }
    
    @Override
    public DuduGroup getGroupInfoWithAsyncCreation(String groupId, ObjectGetter<DuduGroup> callback) {
        DuduGroup data = dbHandler.getDuduGroup(groupId);
        if (null == data) {
            //create should be put into backgroud thread
            BackgroundExecutor.cancelAll("asyncCreateNewGroup", true);
            asyncCreateNewGroup(groupId, false, callback);
            return null;
        } else {
            //load local group from database, but group contacts should not be load
            if (!data.isLoadContacts()) {
                addContactsIntoGroup(data, groupId, false);
            }
        }
        return data;
    }
    
    void asyncCreateNewGroup(final String groupId, final boolean needShowCreateMessage,
                             final ObjectGetter<DuduGroup> callback) {
        // The task is tagged "asyncCreateNewGroup", which is the tag cancelAll in
        // getGroupInfoWithAsyncCreation targets.
        BackgroundExecutor.execute(() -> asyncCreateNewGroup_(groupId, needShowCreateMessage, callback),
                "asyncCreateNewGroup", 0L, "asyncCreateNewGroup", BackgroundExecutor.ThreadType.NETWORK);
    }
    
    /**
     * The callback runs on the background thread, and only when a group was created. A failed or
     * refused query produces no callback at all.
     */
    void asyncCreateNewGroup_(String groupId, boolean needShowCreateMessage, ObjectGetter<DuduGroup> callback) {
        DuduGroup group = createNewGroup(groupId, needShowCreateMessage);
        if (group != null && callback != null) {
            callback.getter(group);
        }
    }
    
    @Override
    public DuduGroup createGroup(String groupId, boolean needShowCreateMessage) {
        DuduGroup data = dbHandler.getDuduGroup(groupId);
        if (null == data) {
            DuduGroup group = createNewGroup(groupId, needShowCreateMessage);
            return group;
        } else {
            //load local group from database, but group contacts should not be load
            if (!data.isLoadContacts()) {
                addContactsIntoGroup(data, groupId, needShowCreateMessage);
            }
        }
        return data;
    }
    
    @Override
    public void updateGroup(DuduGroup group) {
        // only update oldData
        DuduGroup oldData = dbHandler.getDuduGroup(group.getGroupId());
        if (null == oldData) {
            return;
        }
        oldData.setAvatarUrl(group.getAvatarUrl());
        oldData.setGroupName(group.getGroupName());
        oldData.setGroupDesp(group.getGroupDesp());
        oldData.setNeedValidation(group.isNeedValidation());
        
        dbHandler.updateDuduGroup(oldData);
    }
    
    private DuduGroup createNewGroup(String groupId, boolean needShowCreateMessage) {
        GroupResult result = mNetHandler.getForGroupQueryResult(groupId, "");
        return createGroupFromGroupResult(result, needShowCreateMessage);
    }
    
    @Override
    public DuduGroup createGroupFromGroupResult(GroupResult groupResult, boolean needShowCreateMessage) {
        // 4019: the current user is no longer a member of the group
        if (null == groupResult || groupResult.getResultCode() == 4019) {
            return null;
        }
        DuduGroup group = groupResult.toDuduGroup();
        if (null == group) {
            return null;
        }
        //save members
        DuduContact[] groupContactsArray = null;
        if (null != groupResult.getMembers()) {
            List<DuduContact> datas = new ArrayList<>();
            groupContactsArray = new DuduContact[groupResult.getMembers().length];
            int i = 0;
            boolean existMyself = false;
            for (ContactResult contactResult : groupResult.getMembers()) {
                DuduContact contact = contactResult.toDuduContact();
                contact.setPersonType(ContactType.GROUP);
                groupContactsArray[i] = contact;
                datas.add(contact);
                if (contact.getDuduUid().equals(config.getUid())) {
                    existMyself = true;
                }
                i++;
            }
            if (!existMyself) return null;
            
            if (datas.size() > 0) {
                group.setIsLoadContacts(true);
            } else {
                group.setIsLoadContacts(false);
            }
        } else {
            group.setIsLoadContacts(false);
        }
        group.buildPinYinInfo();
        dbHandler.addDuduGroup(group, groupContactsArray);
        // Messages go out only after the group and its members are stored.
        if (needShowCreateMessage) {
            localMessageUtils.sendGroupReminderMessage(group);
            sendAddContactSuccessMessage(group, groupContactsArray);
        }
        return group;
    }
    
    @Override
    public void addContactsIntoGroup(final DuduGroup oriGroup, final String groupId, final boolean needShowCreateMessage) {
        BackgroundExecutor.execute(() -> addContactsIntoGroup_(oriGroup, groupId, needShowCreateMessage), "", 0L, "addContactsIntoGroup", BackgroundExecutor.ThreadType.NETWORK);
    }
    
    public void addContactsIntoGroup_(final DuduGroup oriGroup, final String groupId, final boolean needShowCreateMessage) {
        processAddContactsIntoGroup(oriGroup, groupId, needShowCreateMessage);
    }
    
    /**
     * Reloads the group from the database and stops if its members are already loaded. Without
     * this check, repeated scheduling would fetch and replace the members again.
     */
    private void processAddContactsIntoGroup(DuduGroup oriGroup, final String groupId, final boolean needShowCreateMessage) {
        oriGroup = dbHandler.getDuduGroup(oriGroup.getGroupId());
        if (oriGroup.isLoadContacts()) {
            Utils.debugFormat("GroupDebug loaded contacts,return");
            return;
        }
        GroupResult result = mNetHandler.getForGroupQueryResult(groupId, "");
        if (null == result) {
            return;
        }
        DuduGroup group = result.toDuduGroup();
        if (null == group) {
            return;
        }
        //save member
        ContactResult[] contacts = result.getMembers();
        if (null == contacts) {
            return;
        }
        DuduContact[] groupContactsArray = new DuduContact[contacts.length];
        
        int i = 0;
        for (ContactResult contactResult : contacts) {
            DuduContact contact = contactResult.toDuduContact();
            contact.setPersonType(ContactType.GROUP);
            groupContactsArray[i] = contact;
            i++;
        }
        // The old members are marked deleted and replaced only when the server returned at least
        // one member, so an empty list keeps the existing members.
        if (groupContactsArray.length > 0) {
            dbHandler.markGroupMembersAsDelete(groupId);
            dbHandler.addContactIntoGroup(group, groupContactsArray);
        }
        Utils.debugFormat("GroupDebug load contacts from server %d, contact number %d", result.getCount(), contacts.length);
        //update oriGroup's loadContacts
        if (result.getCount() == contacts.length) {
            oriGroup.setIsLoadContacts(true);
        } else {
            oriGroup.setIsLoadContacts(false);
        }
        dbHandler.updateDuduGroup(oriGroup);
        // Sent whenever the member list was fetched, even when it was empty and nothing was
        // replaced.
        eventSender.sendGroupMemberUpdateEvent(oriGroup.getGroupId());
        
        if (needShowCreateMessage) {
            localMessageUtils.sendGroupReminderMessage(oriGroup);
            sendAddContactSuccessMessage(oriGroup, groupContactsArray);
        }
    }
    
    private void sendAddContactSuccessMessage(DuduGroup group, DuduContact[] groupContactsArray) {
        // Example: four members, one of them the group creator, gives m = 3 and a three-element
        // array whose names are passed to the welcome message.
        if (groupContactsArray == null || groupContactsArray.length == 0) {
            return;
        }
        
        // This leaves room for every member, and the array is trimmed to the members other than
        // the creator after the loop.
        DuduContact[] groupContactsArrayNoOwner = new DuduContact[groupContactsArray.length];
        int m = 0;
        for (int i = 0; i < groupContactsArray.length; i++) {
            if (!group.getGroupCreator().equals(groupContactsArray[i].getDuduUid())) {
                groupContactsArrayNoOwner[m] = groupContactsArray[i];
                m++;
            }
        }
        groupContactsArrayNoOwner = Arrays.copyOf(groupContactsArrayNoOwner, m);
        //欢迎群成员到大家庭
        localMessageUtils.sendAddContactIntoGroupSuccessMessage(group, Utils.getContactsName(context_, config.getUid(), groupContactsArrayNoOwner));
    }
    
    @Override
    public DuduContact getContact(String countryCode, String mobile) {
        return dbHandler.getDuduContactByMobile(countryCode, mobile);
    }
    
}
