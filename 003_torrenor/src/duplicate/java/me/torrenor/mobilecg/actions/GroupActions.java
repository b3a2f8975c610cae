/*
 * Runs group operations for the chat client and reports each outcome to a view: creating, quitting
 * and dismissing groups, inviting and removing members, approving join requests, changing group
 * settings, and loading groups and members. Each public entry method posts a matching underscore
 * method to BackgroundExecutor, using the NETWORK pool for server calls and the IO pool for
 * database reads, and that method calls the view proxies directly from the background task.
 * Server-backed methods first check connectivity and report 444 when offline. They then call the
 * retrying net handler and, on success, update the local database through dbHandler, post local or
 * notify messages, and fire refresh events or a local broadcast. Several failure paths clear the
 * group's loaded flag so that a later getGroupInfo_ reloads its members. Results reach the view as
 * integer codes: 2000 for success, 100 for a missing reply and several failure cases, and some
 * server codes such as 4042 passed through unchanged.
 */
package me.torrenor.mobilecg.actions;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import me.torrenor.mobilecg.IMService;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.actions.interfaces.IGroupActions;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.database.entity.DuduGroupContact;
import me.torrenor.mobilecg.database.entity.GroupContactRecord;
import me.torrenor.mobilecg.database.entity.GroupContactType;
import me.torrenor.mobilecg.database.entity.interfaces.ShowName;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.UserHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.IUserHandler;
import me.torrenor.mobilecg.net.INetHandler;
import me.torrenor.mobilecg.net.NetHandler;
import me.torrenor.mobilecg.net.NetHandlerRetryInvocationHandler;
import me.torrenor.mobilecg.net.protocol.BaseResult;
import me.torrenor.mobilecg.net.protocol.ContactAddFailResult;
import me.torrenor.mobilecg.net.protocol.ContactResult;
import me.torrenor.mobilecg.net.protocol.GroupResult;
import me.torrenor.mobilecg.net.protocol.InviteContactResult;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.ContactUtils;
import me.torrenor.mobilecg.util.GroupCacheManager;
import me.torrenor.mobilecg.util.LocalMessageUtils;
import me.torrenor.mobilecg.util.NetworkUtils;
import me.torrenor.mobilecg.util.NotifyMessageUtils;
import me.torrenor.mobilecg.util.ReflectInterfaceProxy;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IContactUtils;
import me.torrenor.mobilecg.util.interfaces.IGroupCacheManager;
import me.torrenor.mobilecg.util.interfaces.ILocalMessageUtils;
import me.torrenor.mobilecg.util.interfaces.INetwork;
import me.torrenor.mobilecg.util.interfaces.INotifyMessageUtils;
import me.torrenor.mobilecg.viewinterfaces.IGroupActionView;
import me.torrenor.mobilecg.viewinterfaces.IGroupsListView;

/**
 * Instances are built only through getInstance_, which creates a new object on every call, so each
 * caller gets its own instance bound to the view object it passes.
 */
public class GroupActions implements IGroupActions {
    /**
     * Holds the same object as context_, copied in init_; it is used for string resources, the
     * config lookup and the broadcast manager.
     */
    Context context;

    IMService imService;

    INetwork network;

    IDBHandler dbHandler;

    /**
     * Replaced in init_ by the retrying proxy before any request is made, so every server call in
     * this class goes through that wrapper.
     */
    INetHandler netHandler;

    IContactUtils contactUtils;

    IUserHandler userHandler;

    IGroupCacheManager groupCacheManager;

    ILocalMessageUtils localMessageUtils;

    INotifyMessageUtils notifyMessageUtils;

    IEventSender eventSender;

    IConfig config;

    /**
     * Both view fields wrap the same view_ object. Group list and group info replies go here, and
     * action results go to groupActionView.
     */
    public IGroupsListView groupsListView;

    public IGroupActionView groupActionView;

    /**
     * Set in afterInject; onGroupContactChange needs it before it can broadcast.
     */
    public LocalBroadcastManager localBroadcastManager;

    private Context context_;

    /**
     * Typed as Object so that one view can be wrapped as both view interfaces in init_.
     */
    private Object view_;

    private GroupActions(Context context, Object view) {
        context_ = context;
        view_ = view;
        init_();
    }

    public static GroupActions getInstance_(Context context, Object view) {
        return new GroupActions(context, view);
    }

    /**
     * Resolves each collaborator from context_, wraps netHandler in the retry proxy, and runs
     * afterInject for config and the broadcast manager. It then builds both view proxies over
     * view_.
     */
    private void init_() {
        context = context_;
        eventSender = EventSender.getInstance_();
        localMessageUtils = LocalMessageUtils.getInstance_(context_);
        userHandler = UserHandler.getInstance_(context_);
        contactUtils = ContactUtils.getInstance_();
        imService = IMService.getInstance_(context_);
        dbHandler = DBHandler.getInstance_(context_);
        netHandler = NetHandler.getInstance_(context_);
        // 网络请求失败时自动重试
        netHandler = (INetHandler) NetHandlerRetryInvocationHandler.newInstance(netHandler);
        network = NetworkUtils.getInstance(context_);
        notifyMessageUtils = NotifyMessageUtils.getInstance_(context_);
        groupCacheManager = GroupCacheManager.getInstance_(context_);
        afterInject();
        groupActionView = (IGroupActionView) ReflectInterfaceProxy.newInstance(IGroupActionView.class, view_);
        groupsListView = (IGroupsListView) ReflectInterfaceProxy.newInstance(IGroupsListView.class, view_);
    }

    /**
     * Public and can be called again; it only re-reads config and the broadcast manager from
     * context.
     */
    public void afterInject() {
        config = ConfigHandler.getInstance_(context);
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void createOneNewGroup(String groupName, String desp, String avatarUrl, boolean needValidation, DuduContact[] contacts) {
        // The caller returns at once; the result arrives later through
        // groupActionView.createGroupResult.
        BackgroundExecutor.execute(() -> createOneNewGroup_(groupName, desp, avatarUrl, needValidation, contacts),
                BackgroundExecutor.ThreadType.NETWORK);
    }

    void createOneNewGroup_(String groupName, String desp, String avatarUrl, boolean needValidation, DuduContact[] contacts) {
        if (!network.isNetworkAvailable()) {
            // With no connectivity the view gets 444 with no group and limit 0, and no request is
            // sent.
            groupActionView.createGroupResult(444, null, 0);
            return;
        }
        //无需添加自己，服务端默认添加
        GroupResult result = netHandler.postForGroupCreateResult(createContactIds(false, contacts), groupName, desp, avatarUrl, needValidation);
        if (null == result) {
            //服务器出错
            groupActionView.createGroupResult(100, null, 0);
            return;
        }
        //超出群组个数
        if (result.getResultCode() == 4042) {
            groupActionView.createGroupResult(4042, null, result.getLimit());
            return;
        }
        // Creation treats result code 0 as success, unlike the 2000 checks elsewhere, yet the view
        // is told 2000 on success. Any other code is shown as 100, still carrying the server's
        // limit.
        if (result.getResultCode() != 0) {
            //服务器出错
            groupActionView.createGroupResult(100, null, result.getLimit());
            return;
        }

        DuduGroup duduGroup = result.toDuduGroup();
        //暂时没有判断返回的成员
        ContactResult[] groupContacts = result.getMembers();
        // One slot per returned member, each filled by converting the member with toDuduContact.
        DuduContact[] groupContactsArray = new DuduContact[groupContacts.length];
        int i = 0;
        for (ContactResult contactResult : groupContacts) {
            DuduContact contact = contactResult.toDuduContact();
            groupContactsArray[i] = contact;
            i++;
        }
        //过滤自己加入的
        DuduContact[] inviteContacts = new DuduContact[groupContactsArray.length - 1];
        // inviteContacts was sized one less than the member count, so this loop expects the
        // creator's uid exactly once among the members. For example, 4 members including the
        // creator give 3 invitees.
        int inviteIndex = 0;
        for (i = 0; i < groupContactsArray.length; i++) {
            if (!duduGroup.getGroupCreator().equals(groupContactsArray[i].getDuduUid())) {
                inviteContacts[inviteIndex] = groupContactsArray[i];
                inviteIndex++;
            }
        }

        // The full member list, creator included, is stored; the creator is left out only of the
        // invite message.
        dbHandler.addDuduGroup(duduGroup, groupContactsArray);
        localMessageUtils.sendGroupReminderMessage(duduGroup);
        if (inviteContacts.length > 0) {
            // Sent only when at least one member besides the creator was returned.
            localMessageUtils.sendMyInviteContactMessage(Utils.getContactsName(context, config.getUid(), inviteContacts), duduGroup);
        }
        // 预处理添加失败群组成员
        processAddFailResult(duduGroup, result.getFailResults(), true);
        //创建群组成功
        groupActionView.createGroupResult(2000, duduGroup, result.getLimit());
    }

    @Override
    public void quitOneGroup(String groupId) {
        BackgroundExecutor.execute(() -> quitOneGroup_(groupId), BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * The group is read from the cache before the request and the local delete, so its name is
     * still at hand for the quit message afterwards.
     */
    void quitOneGroup_(String groupId) {
        if (!network.isNetworkAvailable()) {
            groupActionView.quitGroupResult(444, groupId);
            return;
        }
        DuduGroup duduGroup = groupCacheManager.getDuduGroup(groupId);
        BaseResult result = netHandler.postForGroupQuitResult(groupId);
        // 4019 is handled exactly like 2000, so in both cases the local group is deleted and the
        // view is told 2000.
        if (result != null && (result.getResultCode() == 2000 || result.getResultCode() == 4019)) {
            dbHandler.deleteOneGroup(groupId);
            if (duduGroup != null) {
                localMessageUtils.contactQuitGroupMessage(duduGroup.getGroupName());
            }
            groupActionView.quitGroupResult(2000, groupId);
            // The refresh event follows the view callback and carries the removed group's id.
            eventSender.sendGroupRefreshEvent(groupId);
        } else {
            //退出群组请求失败
            groupActionView.quitGroupResult(100, groupId);
        }
    }

    @Override
    public void deleteOneGroup(String groupId) {
        BackgroundExecutor.execute(() -> deleteOnwGroup_(groupId), BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * Sends the same quit request as quitOneGroup_. The two differ only in the local message,
     * which here is the dismissed-by-owner text, and in reading the cache after the request rather
     * than before it.
     */
    void deleteOnwGroup_(String groupId) {
        if (!network.isNetworkAvailable()) {
            groupActionView.deleteGroupResult(444, groupId);
            return;
        }
        BaseResult result = netHandler.postForGroupQuitResult(groupId);
        if (result != null && (result.getResultCode() == 2000 || result.getResultCode() == 4019)) {
            DuduGroup duduGroup = groupCacheManager.getDuduGroup(groupId);
            if (duduGroup != null) {
                // The cache lookup and the message both come before the local delete below.
                localMessageUtils.groupDismissByOwnerMessage(duduGroup.getGroupName(), true);
            }
            dbHandler.deleteOneGroup(groupId);
            groupActionView.deleteGroupResult(2000, groupId);
            eventSender.sendGroupRefreshEvent(groupId);
        } else {
            //删除群组请求失败
            groupActionView.deleteGroupResult(100, groupId);
        }
    }

    @Override
    public void addContactsIntoGroup(DuduContact[] contacts, String groupId) {
        BackgroundExecutor.execute(() -> addContactsIntoGroup_(contacts, groupId), BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * Resolves the group by id from the cache. An unknown id is reported as 100 with limit 0, and
     * no request is sent.
     */
    void addContactsIntoGroup_(DuduContact[] contacts, String groupId) {
        if (!network.isNetworkAvailable()) {
            groupActionView.addGroupContactResult(444, 0);
            return;
        }
        DuduGroup duduGroup = groupCacheManager.getDuduGroup(groupId);
        if (duduGroup == null) {
            groupActionView.addGroupContactResult(100, 0);
            return;
        }
        processAddContactsIntoGroup(contacts, duduGroup);
    }

    @Override
    public void addContactIntoGroups(DuduContact contact, DuduGroup group) {
        BackgroundExecutor.execute(() -> addContactIntoGroups_(contact, group), BackgroundExecutor.ThreadType.NETWORK);
    }

    void addContactIntoGroups_(DuduContact contact, DuduGroup group) {
        if (!network.isNetworkAvailable()) {
            groupActionView.addGroupContactResult(444, 0);
            return;
        }
        // Wraps the single contact in a one-element array so it shares the invite path with the
        // multi-contact overloads.
        processAddContactsIntoGroup(new DuduContact[]{contact}, group);
    }

    @Override
    public void addContactsIntoGroup(DuduContact[] contacts, DuduGroup duduGroup) {
        BackgroundExecutor.execute(() -> addContactsIntoGroup_(contacts, duduGroup), BackgroundExecutor.ThreadType.NETWORK);
    }

    void addContactsIntoGroup_(DuduContact[] contacts, DuduGroup duduGroup) {
        if (!network.isNetworkAvailable()) {
            groupActionView.addGroupContactResult(444, 0);
            return;
        }
        processAddContactsIntoGroup(contacts, duduGroup);
    }

    /**
     * Sends one invite request for all contacts and maps the reply code to a view callback. It
     * returns the server code, or 100 when there is no reply. For codes not listed below, the view
     * sees 100 while the return value is the raw code. Only a missing reply and the unlisted codes
     * clear the group's loaded flag; 4042, 4041, 4019, 4020 and 4043 leave it as it is.
     */
    private int processAddContactsIntoGroup(DuduContact[] contacts, DuduGroup duduGroup) {
        // The current user's uid is not put into the invite list.
        String ids = createContactIds(false, contacts);
        InviteContactResult result = netHandler.postForGroupInviteResult(duduGroup.getGroupId(), ids);
        if (null == result) {
            //邀请请求失败
            groupActionView.addGroupContactResult(100, 0);
            forceLoadDuduGroupContacts(duduGroup);
            return 100;
        }
        if (result.getResultCode() == 4042) {
            //超出群组成员人数限制
            groupActionView.addGroupContactResult(4042, result.getLimit());
            return result.getResultCode();
        } else if (result.getResultCode() == 4041) {
            // A 4041 reply still posts notify messages for who was invited and who failed before
            // the view is told.
            processInviteResult(duduGroup, result, contacts);
            groupActionView.addGroupContactResult(4041, result.getLimit());
            return result.getResultCode();
        } else if (result.getResultCode() == 4019) {
            groupActionView.addGroupContactResult(4019, result.getLimit());
            return result.getResultCode();
        } else if (result.getResultCode() == 4020) {
            //邀请请求失败
            groupActionView.addGroupContactResult(4020, result.getLimit());
            return result.getResultCode();
        } else if (result.getResultCode() == 4043) {
            //邀请请求失败 部分成员已拉黑群主
            groupActionView.addGroupContactResult(4043, result.getLimit());
            return result.getResultCode();
        } else if (result.getResultCode() != 2000) {
            //邀请请求失败 无其他错误信息
            groupActionView.addGroupContactResult(100, result.getLimit());
            // Clearing the loaded flag makes a later getGroupInfo_ reload this group's members
            // through userHandler.
            forceLoadDuduGroupContacts(duduGroup);
            return result.getResultCode();
        }
        //邀请请求成功
        processAddResult(duduGroup, result);
        return result.getResultCode();
    }

    @Override
    public void removeContactsFromGroup(DuduContact[] contacts, DuduGroup duduGroup) {
        BackgroundExecutor.execute(() -> removeContactsFromGroup_(contacts, duduGroup), BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * On 2000 the contacts are removed locally, the view is answered and a member refresh is
     * broadcast. For 4019, 4041 or any other code the view gets no removeGroupContactResult call,
     * and only the loaded flag is cleared. A missing reply reports 100 and also clears the flag.
     */
    void removeContactsFromGroup_(DuduContact[] contacts, DuduGroup duduGroup) {
        if (!network.isNetworkAvailable()) {
            groupActionView.removeGroupContactResult(444);
            return;
        }
        BaseResult result = netHandler.postForGroupMemberDeleteResult(duduGroup.getGroupId(), createContactIds(false, contacts));
        if (result != null) {
            if (result.getResultCode() == 2000) {
                dbHandler.removeContactFromGroup(duduGroup.getGroupId(), contacts);
                groupActionView.removeGroupContactResult(2000);
                // The broadcast goes out after the database change, so listeners that reread the
                // group see the removal.
                onGroupContactChange(duduGroup.getGroupId());
            } else if (result.getResultCode() == 4019) {
                //群组不存在
                forceLoadDuduGroupContacts(duduGroup);
            } else if (result.getResultCode() == 4041) {
                //群成员不存在
                forceLoadDuduGroupContacts(duduGroup);
            } else {
                //删除群成员请求失败
                forceLoadDuduGroupContacts(duduGroup);
            }
        } else {
            groupActionView.removeGroupContactResult(100);
            forceLoadDuduGroupContacts(duduGroup);
        }
    }

    @Override
    public void loadAllGroups() {
        // Database reads go to the IO pool rather than the NETWORK pool.
        BackgroundExecutor.execute(() -> loadAllGroups_(), BackgroundExecutor.ThreadType.IO);
    }

    /**
     * Reads from the local database only. createDuduGroupArray hands the view an empty array
     * rather than null when there are no groups.
     */
    void loadAllGroups_() {
        List<DuduGroup> groups = dbHandler.getDuduGroups();
        Utils.debugFormat("updateDuduGroup loadAllGroups size %d", groups.size());
        DuduGroup[] duduGroupsArray = createDuduGroupArray(groups);
        groupsListView.getDuduGroupsResp(duduGroupsArray);
    }

    @Override
    public List<DuduGroup> getAllGroups() {
        List<DuduGroup> ret = dbHandler.getDuduGroups();
        return ret;
    }

    @Override
    public void loadContactNotInGroupList(String contactId) {
        BackgroundExecutor.execute(() -> loadContactNotInGroupList_(contactId), BackgroundExecutor.ThreadType.IO);
    }

    /**
     * Sets selected status 2 on each group the contact already belongs to and leaves the other
     * groups as loaded. For example, groups g1, g2 and g3, with the contact only in g2, mark only
     * g2. A null group list still gives the view an empty array.
     */
    void loadContactNotInGroupList_(String contactId) {
        List<DuduGroup> groups = dbHandler.getDuduGroups();
        if (groups != null) {
            List<String> alreadyInGroups = dbHandler.getContactDuduGroupIds(contactId);
            for (DuduGroup group : groups) {
                if (alreadyInGroups.contains(group.getGroupId())) {
                    group.setSelectedStatus(2);
                }
            }
        }
        DuduGroup[] duduGroupsArray = createDuduGroupArray(groups);
        groupsListView.getDuduGroupsResp(duduGroupsArray);
    }

    @Override
    public void loadGroupContacts(String groupId, int size) {
        BackgroundExecutor.execute(() -> loadGroupContacts_(groupId, size), BackgroundExecutor.ThreadType.IO);
    }

    /**
     * A positive size takes the paged path and reports the group's stored member count from
     * getContactsCountByGroupId, which does not depend on how many rows came back. A size of 0 or
     * below takes the all-members path, where count is the array length, or 0 when the query
     * returns null. For example, size 20 in a group whose stored count is 50 reports 50.
     */
    void loadGroupContacts_(String groupId, int size) {
        DuduGroupContact[] groupContactArray = null;
        List<DuduGroupContact> groupContactList = dbHandler.getContactByGroupId(groupId, size);
        if (groupContactList != null) {
            groupContactArray = new DuduGroupContact[groupContactList.size()];
            groupContactList.toArray(groupContactArray);
        }
        int count = 0;
        if (size > 0) {
            count = dbHandler.getContactsCountByGroupId(groupId);
            groupActionView.getDuduGroupContactsResp(groupContactArray, count);
        } else {
            if (groupContactArray != null)
                count = groupContactArray.length;
            groupActionView.getDuduGroupContactsAllResp(groupContactArray, count);
        }
    }

    @Override
    public void loadGroupContactsWithGroup(String groupId, List<DuduContact> selectedContacts, List<DuduContact> unSelectableContacts) {
        BackgroundExecutor.execute(() -> loadGroupContactsWithGroup_(groupId, selectedContacts, unSelectableContacts),
                BackgroundExecutor.ThreadType.IO);
    }

    /**
     * Size 0 is the value that loadGroupContacts_ routes to its all-members response. A null or
     * empty member list is answered with null rather than an empty array.
     */
    void loadGroupContactsWithGroup_(String groupId, List<DuduContact> selectedContacts, List<DuduContact> unSelectableContacts) {
        List<DuduGroupContact> groupContactList = dbHandler.getContactByGroupId(groupId, 0);
        if (groupContactList == null || groupContactList.size() == 0) {
            groupActionView.getDuduGroupContactsWithGroupResp(null);
            return;
        }
        if (groupContactList != null) {
            List<Object> contactsList = processGroupContactWithGroup(groupContactList, selectedContacts, unSelectableContacts);
            Object[] contactsArray = new Object[contactsList.size()];
            for (int i = 0; i < contactsList.size(); i++) {
                contactsArray[i] = contactsList.get(i);
            }
            groupActionView.getDuduGroupContactsWithGroupResp(contactsArray);
        }
    }

    @Override
    public void getGroupInfo(String groupId) {
        BackgroundExecutor.execute(() -> getGroupInfo_(groupId), BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * Fetches the group through userHandler. When its members are not marked loaded, userHandler
     * loads them before the view gets the group. A null group is passed through to the view. This
     * is the step that acts on the flag cleared by forceLoadDuduGroupContacts.
     */
    void getGroupInfo_(String groupId) {
        DuduGroup group = userHandler.getGroupInfo(groupId);
        if (group != null && !group.isLoadContacts()) {
            userHandler.addContactsIntoGroup(group, groupId, false);
        }
        groupsListView.getDuduGroupInfoResp(group);
    }

    @Override
    public void getGroupInfoFromServer(String groupId) {
        BackgroundExecutor.execute(() -> getGroupInfoFromServer_(groupId), BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * Queries the server directly and does not touch the database. Only 4019 is singled out; any
     * other reply code goes to toDuduGroup, so success depends on whether a group could be built
     * from the reply.
     */
    void getGroupInfoFromServer_(String groupId) {
        if (!network.isNetworkAvailable()) {
            groupsListView.getGroupInfoFromServerResult(444, null);
            return;
        }
        GroupResult groupResult = netHandler.getForGroupQueryResult(groupId, "");
        if (groupResult != null) {
            if (groupResult.getResultCode() == 4019) {
                //不是这个群成员
                groupsListView.getGroupInfoFromServerResult(4019, null);
            } else {
                DuduGroup group = groupResult.toDuduGroup();
                if (group != null) {
                    groupsListView.getGroupInfoFromServerResult(2000, group);
                } else {
                    //服务器出错
                    groupsListView.getGroupInfoFromServerResult(100, null);
                }
            }
        } else {
            groupsListView.getGroupInfoFromServerResult(100, null);
        }
    }

    @Override
    public void setGroupNeedValidation(DuduGroup duduGroup, boolean needValidation) {
        BackgroundExecutor.execute(() -> setGroupNeedValidation_(duduGroup, needValidation), BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * status starts at 100, so a missing reply reports 100, and any reply code other than 2000 is
     * passed through. Only on 2000 is the passed-in group changed, marked visible and saved. The
     * refresh event fires on every path past the network check, failures included.
     */
    void setGroupNeedValidation_(DuduGroup duduGroup, boolean needValidation) {
        if (!network.isNetworkAvailable()) {
            groupActionView.setNeedValidationResp(duduGroup.getGroupId(), 444, needValidation);
            return;
        }
        int status = 100;
        BaseResult result = netHandler.postForGroupNeedValidationResult(duduGroup.getGroupId(), needValidation);
        if (null != result) {
            switch (result.getResultCode()) {
                case 2000: {
                    duduGroup.setNeedValidation(needValidation);
                    duduGroup.setVisible(1);
                    dbHandler.updateDuduGroup(duduGroup);
                    status = 2000;
                    break;
                }
                default:
                    status = result.getResultCode();
            }
        }
        eventSender.sendGroupRefreshEvent(duduGroup.getGroupId());
        groupActionView.setNeedValidationResp(duduGroup.getGroupId(), status, needValidation);
    }

    @Override
    public void approveGroupContact(String groupId, GroupContactRecord groupContactRecord) {
        BackgroundExecutor.execute(() -> approveGroupContact_(groupId, groupContactRecord), BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * Sends the approval for a single applicant. Only the first member in the reply is stored
     * locally, and the success message is posted before the view is told 2000.
     */
    void approveGroupContact_(String groupId, GroupContactRecord groupContactRecord) {
        if (!network.isNetworkAvailable()) {
            groupActionView.approveGroupContactResult(groupContactRecord, groupId, 444, 0);
            return;
        }
        DuduGroup duduGroup = groupCacheManager.getDuduGroup(groupId);
        DuduContact contact = groupContactRecord.getContact();
        // A missing cached group, or a record without a contact, reports 444, the same code used
        // for no network, and nothing is sent.
        if (null == duduGroup || null == contact) {
            groupActionView.approveGroupContactResult(groupContactRecord, groupId, 444, 0);
            return;
        }

        // The inviter from the record is sent together with the applicant's uid.
        GroupResult result = netHandler.postForGroupContactsApproveResult(groupId, contact.getDuduUid(), groupContactRecord.getInviter());
        if (null == result) {
            groupActionView.approveGroupContactResult(groupContactRecord, groupId, 100, 0);
            forceLoadDuduGroupContacts(duduGroup);
            return;
        }

        // 4042 leaves the loaded flag untouched, unlike a missing reply or a generic failure.
        if (result.getResultCode() == 4042) {
            //超出群组个数
            groupActionView.approveGroupContactResult(groupContactRecord, groupId, 4042, result.getLimit());
            return;
        }
        // On 4043 the view is told first, then the record is saved through approvedApplyRecord. No
        // member is added to the local group on this path.
        if (result.getResultCode() == 4043) {
            groupActionView.approveGroupContactResult(groupContactRecord, groupId, 4043, result.getLimit());
            //  更新群成员状态为已同意
            groupContactRecord.setContactType(GroupContactType.REQUEST_APPROVE);
            dbHandler.approvedApplyRecord(groupContactRecord);
            return;
        }
        if (result.getResultCode() != 2000) {
            groupActionView.approveGroupContactResult(groupContactRecord, groupId, 100, result.getLimit());
            forceLoadDuduGroupContacts(duduGroup);
            return;
        }

        ContactResult[] contactResults = result.getMembers();
        // A success reply without members reports 100 and stores nothing.
        if (contactResults == null || contactResults.length == 0) {
            groupActionView.approveGroupContactResult(groupContactRecord, groupId, 100, result.getLimit());
            return;
        }
        //暂无多成员审核
        DuduContact groupContactInfo = contactResults[0].toDuduContact();
        if (duduGroup == null) {
            groupActionView.approveGroupContactResult(groupContactRecord, groupId, 4019, result.getLimit());
            return;
        }

        // 保存申请中的群成员
        DuduGroupContact groupContact = new DuduGroupContact(duduGroup, groupContactInfo);
        if (contactResults != null && contactResults.length > 0) {
            groupContact.setInnerId(contactResults[0].getSeq());
        }
        // The member converted from the first reply entry is what gets stored in the group.
        dbHandler.addContactIntoGroup(duduGroup, new DuduContact[]{groupContactInfo});
        // 生成在通知流程中的提示文字
        localMessageUtils.sendApproveSuccessMessage(groupContactRecord);
        groupActionView.approveGroupContactResult(groupContactRecord, groupId, 2000, result.getLimit());
    }

    /**
     * Null or empty lists give a zero-length array, so callers never hand the view null.
     */
    private DuduGroup[] createDuduGroupArray(List<DuduGroup> duduGroups) {
        DuduGroup[] groupsArray = new DuduGroup[0];
        if (duduGroups != null && duduGroups.size() > 0) {
            groupsArray = new DuduGroup[duduGroups.size()];
            duduGroups.toArray(groupsArray);
        }
        return groupsArray;
    }

    /**
     * Joins the contacts' uids with commas, optionally after the current user's uid. For example,
     * uids a and b give a,b, and with needCurrentUser and uid u they give u,a,b. Null contacts add
     * nothing.
     */
    private String createContactIds(boolean needCurrentUser, DuduContact[] contacts) {
        StringBuilder sb = new StringBuilder();
        if (needCurrentUser) {
            sb.append(config.getUid());
        }
        if (null != contacts) {
            for (DuduContact contact : contacts) {
                // The separator is added whenever the builder already holds something, so the
                // first id gets none and a prepended current uid is followed by a comma.
                if (sb.toString().length() > 0)
                    sb.append(",");
                sb.append(contact.getDuduUid());
            }
        }
        return sb.toString();
    }

    /**
     * Sends an in-process broadcast with the group id under the group_id extra; receivers
     * registered for this action with LocalBroadcastManager pick it up.
     */
    private void onGroupContactChange(String groupId) {
        Intent intent = new Intent("me.torrenor.open_group_contact_refresh");
        intent.putExtra("group_id", groupId);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Converts the returned members to contacts, stores them and broadcasts the change. It then
     * chooses the local message by whether the first returned member was already stored. The
     * lookup must run before addContactIntoGroup, because after the insert it would always find
     * that member. Failed invitees are reported next, and the view finally gets 2000.
     */
    private void processAddResult(DuduGroup duduGroup, InviteContactResult result) {
        List<DuduContact> contactList = new ArrayList<DuduContact>();
        ContactResult[] contacts = result.getMembers();
        ContactAddFailResult[] failResults = result.getFailResults();
        if (contacts != null) {
            for (ContactResult contactResult : contacts) {
                contactList.add(contactResult.toDuduContact());
            }
        }
        if (contactList.size() > 0) {
            //如果已经在群组中,需要提示
            DuduGroupContact localGroupContact = dbHandler.getGroupContact(duduGroup.getGroupId(), contactList.get(0).getDuduUid());
            dbHandler.addContactIntoGroup(duduGroup, contactList.toArray(new DuduContact[0]));
            onGroupContactChange(duduGroup.getGroupId());
            // Only the first member decides. If it was already stored, the whole list is reported
            // with the already-in-group text as a group system message stamped with the current
            // time.
            if (null == localGroupContact) {
                localMessageUtils.sendMyInviteContactMessage(Utils.getContactsName(context, config.getUid(), contactList.toArray(new DuduContact[0])), duduGroup);
            } else {
                String msgContent = String.format(context.getString(R.string.solrofen_group_contact_already_in_group), Utils.getContactsName(context, config.getUid(), contactList.toArray(new DuduContact[0])));
                //群组添加成员
                localMessageUtils.sendGroupSystemMessage(duduGroup, msgContent, System.currentTimeMillis());
            }
        }
        // 预处理添加失败群组成员
        processAddFailResult(duduGroup, failResults, false);

        // Limit 0 is sent here, not the reply's limit.
        groupActionView.addGroupContactResult(2000, 0);
    }

    /**
     * Looks up each failed id through userHandler and joins the show names with the ideographic
     * comma into one notify message marked false. For example, failures for users shown as A and B
     * give A、B. A null or empty failure array sends nothing.
     */
    private void processAddFailResult(DuduGroup duduGroup, ContactAddFailResult[] failResults, boolean isCreate) {
        if (failResults != null) {
            StringBuffer sb = new StringBuffer();
            for (ContactAddFailResult result : failResults) {
                DuduContact contact = userHandler.getUserInfo(result.getId());
                if (sb.toString().length() > 0) {
                    sb.append("、");
                }
                sb.append(contact.getShowName());
            }
            if (sb.toString().length() > 0) {
                notifyMessageUtils.mockInviteResultMessage(sb.toString(), duduGroup, false);
            }
        }
    }

    /**
     * Builds the list reported as invited for a 4041 reply: the returned members when present,
     * otherwise the requested contacts minus any whose uid appears in failResults. For example,
     * inviting A, B and C with B failing and no members returned reports A, C marked true, then B
     * marked false through processAddFailResult.
     */
    private void processInviteResult(DuduGroup duduGroup, InviteContactResult result, DuduContact[] inviteContacts) {
        ContactResult[] contactResults = result.getMembers();
        ContactAddFailResult[] failResults = result.getFailResults();
        List<DuduContact> contactList = new ArrayList<DuduContact>();
        if (contactResults != null) {
            for (ContactResult contactResult : contactResults) {
                contactList.add(contactResult.toDuduContact());
            }
        } else if (inviteContacts != null) {
            for (DuduContact contact : inviteContacts) {
                boolean addToList = true;
                if (failResults != null) {
                    for (ContactAddFailResult failResult : failResults) {
                        // TextUtils.equals accepts null on either side.
                        if (TextUtils.equals(failResult.getId(), contact.getDuduUid())) {
                            addToList = false;
                            break;
                        }
                    }
                }
                if (addToList) {
                    contactList.add(contact);
                }
            }
        }

        if (contactList.size() > 0) {
            StringBuffer sb = new StringBuffer();
            for (DuduContact contact : contactList) {
                if (sb.toString().length() > 0) {
                    sb.append(", ");
                }
                sb.append(contact.getShowName());
            }
            if (sb.toString().length() > 0) {
                notifyMessageUtils.mockInviteResultMessage(sb.toString(), duduGroup, true);
            }
        }
        processAddFailResult(duduGroup, failResults, false);
    }

    @Override
    public void modifyGroupAvatar(DuduGroup duduGroup, String avatarUrl) {
        BackgroundExecutor.execute(() -> modifyGroupAvatar_(duduGroup, avatarUrl), BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * Same flow as setGroupNeedValidation_: 100 for no reply, the server code otherwise, the local
     * save and visible flag only on 2000, and a refresh event on every path past the network
     * check.
     */
    public void modifyGroupAvatar_(DuduGroup duduGroup, String avatarUrl) {
        if (!network.isNetworkAvailable()) {
            groupActionView.modifyGroupAvatarResp(duduGroup.getGroupId(), 444);
            return;
        }
        int status = 100;
        BaseResult result = netHandler.postForGroupAvatarResult(duduGroup.getGroupId(), avatarUrl);
        if (null != result) {
            switch (result.getResultCode()) {
                case 2000:
                    duduGroup.setAvatarUrl(avatarUrl);
                    duduGroup.setVisible(1);
                    dbHandler.updateDuduGroup(duduGroup);
                    status = 2000;
                    break;
                default:
                    status = result.getResultCode();
            }
        }
        eventSender.sendGroupRefreshEvent(duduGroup.getGroupId());
        groupActionView.modifyGroupAvatarResp(duduGroup.getGroupId(), status);
    }

    @Override
    public void modifyGroupNameAndDescription(DuduGroup duduGroup, String name, String description) {
        BackgroundExecutor.execute(() -> modifyGroupNameAndDescription_(duduGroup, name, description),
                BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * Same reply handling as the avatar update, except that the group's visible flag is not set on
     * success.
     */
    void modifyGroupNameAndDescription_(DuduGroup duduGroup, String name, String description) {
        if (!network.isNetworkAvailable()) {
            groupActionView.modifyGroupNameAndDescriptionResp(duduGroup.getGroupId(), 444);
            return;
        }
        int status = 100;
        BaseResult result = netHandler.postForGroupNameAndDescriptionResult(duduGroup.getGroupId(), name, description);
        if (null != result) {
            switch (result.getResultCode()) {
                case 2000:
                    duduGroup.setGroupName(name);
                    duduGroup.setGroupDesp(description);
                    dbHandler.updateDuduGroup(duduGroup);
                    status = 2000;
                    break;
                default:
                    status = result.getResultCode();
            }
        }
        eventSender.sendGroupRefreshEvent(duduGroup.getGroupId());
        groupActionView.modifyGroupNameAndDescriptionResp(duduGroup.getGroupId(), status);
    }

    @Override
    public void applyJoinGroup(DuduGroup duduGroup, String applyMessage) {
        BackgroundExecutor.execute(() -> applyJoinGroup_(duduGroup, applyMessage), BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * Only forwards the server's code, or 100 when there is no reply; nothing is stored locally.
     */
    void applyJoinGroup_(DuduGroup duduGroup, String applyMessage) {
        if (!network.isNetworkAvailable()) {
            groupActionView.applyJoinGroupResult(444);
            return;
        }
        BaseResult baseResult = netHandler.applyJoinGroup(duduGroup.getGroupId(), applyMessage);
        if (baseResult != null) {
            groupActionView.applyJoinGroupResult(baseResult.getResultCode());
        } else {
            groupActionView.applyJoinGroupResult(100);
        }
    }

    /**
     * Sets status 1 on each member contact whose uid matches a selected contact and status 2 on
     * those matching an unselectable one. The unselectable check runs second, so a contact in both
     * lists ends with 2, and contacts matching neither keep their status. The flags are set on the
     * contact objects taken from the member list. contactUtils.addIndicator then fills the
     * returned Object list from the collected contacts.
     */
    private List<Object> processGroupContactWithGroup(List<DuduGroupContact> groupContactList, List<DuduContact> selectedContacts, List<DuduContact> unSelectableContacts) {
        List<Object> groupContactsWithGroup = new ArrayList<>();
        DuduContact tempDuduContact;
        List<DuduContact> contactsWithoutGroup = new ArrayList<>();

        if (groupContactList == null || groupContactList.size() == 0) {
            return groupContactsWithGroup;
        }

        for (DuduGroupContact contact : groupContactList) {
            tempDuduContact = contact.getContact();
            if (selectedContacts != null && selectedContacts.size() > 0) {
                boolean isFind = false;
                for (DuduContact selectedContact : selectedContacts) {
                    if (TextUtils.equals(tempDuduContact.getDuduUid(), selectedContact.getDuduUid())) {
                        isFind = true;
                        break;
                    }
                }
                if (isFind) {
                    tempDuduContact.setSelectStatus(1);
                }
            }
            if (unSelectableContacts != null && unSelectableContacts.size() > 0) {
                boolean isFind = false;
                for (DuduContact unSelectContact : unSelectableContacts) {
                    // equals is called on the member's uid here, so unlike the TextUtils check
                    // above it expects that uid to be non-null.
                    if (tempDuduContact.getDuduUid().equals(unSelectContact.getDuduUid())) {
                        isFind = true;
                        break;
                    }
                }
                if (isFind) {
                    tempDuduContact.setSelectStatus(2);
                }
            }
            contactsWithoutGroup.add(tempDuduContact);
        }
        contactUtils.addIndicator(groupContactsWithGroup, contactsWithoutGroup.toArray(new ShowName[0]));
        return groupContactsWithGroup;
    }

    /**
     * Clears the group's loaded flag and saves it, so a later getGroupInfo_ for this group asks
     * userHandler to load its members again. A null group is ignored.
     */
    private void forceLoadDuduGroupContacts(DuduGroup duduGroup) {
        if (duduGroup == null) {
            return;
        }
        Utils.debugFormat("forceLoadDuduGroupContacts groupName: %s", duduGroup.getGroupName());
        duduGroup.setIsLoadContacts(false);
        dbHandler.updateDuduGroup(duduGroup);
    }
}
