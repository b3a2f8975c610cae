/*
 * Runs group operations for a messaging client. Each public method queues a worker method on a
 * BackgroundExecutor thread: NETWORK for server calls and IO for local reads. The worker reports
 * back through the two view interfaces built in init_. Most server-bound workers first check
 * network availability, then call the wrapped net handler. On success they write the local
 * database, post local messages or refresh events, and hand a numeric status to the view. Several
 * failure paths call forceLoadDuduGroupContacts, which clears the group's contacts-loaded flag so
 * that getGroupInfo_ refetches the members later.
 */
package me.torrenor.mobilecg.actions;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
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
 * Built only through getInstance_, which returns a fresh instance bound to the given view on each
 * call; the handlers it holds come from their own getInstance_ factories.
 */
public class GroupActions implements IGroupActions {
    Context context;
    IMService imService;
    INetwork network;
    IDBHandler dbHandler;
    INetHandler netHandler;
    IContactUtils contactUtils;
    IUserHandler userHandler;
    IGroupCacheManager groupCacheManager;
    ILocalMessageUtils localMessageUtils;
    INotifyMessageUtils notifyMessageUtils;
    IEventSender eventSender;
    IConfig config;
    public IGroupsListView groupsListView;
    public IGroupActionView groupActionView;
    public LocalBroadcastManager localBroadcastManager;
    /**
     * context_ and view_ hold the factory arguments until init_ copies or wraps them; view_ is the
     * target of both view proxies.
     */
    private Context context_;
    private Object view_;

    /**
     * The fields are stored before init_ runs, because init_ reads both of them.
     */
    private GroupActions(Context context, Object view) {
        context_ = context;
        view_ = view;
        init_();
    }

    public static GroupActions getInstance_(Context context, Object view) {
        return new GroupActions(context, view);
    }

    /**
     * Order matters here: context must be assigned before afterInject, which builds config and the
     * broadcast manager from it. The view proxies are built last, after every handler is set.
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
        // Replaces the plain handler with the object from
        // NetHandlerRetryInvocationHandler.newInstance, so every later netHandler call in this
        // class goes through that wrapper.
        netHandler = (INetHandler) NetHandlerRetryInvocationHandler.newInstance(netHandler);
        network = NetworkUtils.getInstance(context_);
        notifyMessageUtils = NotifyMessageUtils.getInstance_(context_);
        groupCacheManager = GroupCacheManager.getInstance_(context_);
        afterInject();
        // view callbacks are dispatched to the given view object through interface proxies
        groupActionView = (IGroupActionView) ReflectInterfaceProxy.newInstance(IGroupActionView.class, view_);
        groupsListView = (IGroupsListView) ReflectInterfaceProxy.newInstance(IGroupsListView.class, view_);
    }

    /**
     * Resolves config and the LocalBroadcastManager; both are used only after construction, by
     * createContactIds, processAddResult, processAddFailResult and onGroupContactChange.
     */
    public void afterInject() {
        config = ConfigHandler.getInstance_(context);
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void createOneNewGroup(String name, String description, String avatarUrl,boolean needValidation, DuduContact[] contacts) {
        BackgroundExecutor.execute(() -> createOneNewGroup_(name, description, avatarUrl, needValidation, contacts),
                BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * Status flow to the view: 444 without network, 100 on no response, 4042 passed through with
     * the server limit, 100 on any other non-zero code, and 2000 after the group is stored. This
     * endpoint signals success with code 0, unlike the other calls here, which look for 2000.
     */
    void createOneNewGroup_(String name, String description, String avatarUrl,boolean needValidation, DuduContact[] contacts) {
        if (!network.isNetworkAvailable()) {
            groupActionView.createGroupResult(444, null, 0);
            return;
        }

        // Passing false means the user's own uid is not prepended, so only the chosen contacts are
        // sent. For example, contacts "a" and "b" give "a,b".
        GroupResult result = netHandler.postForGroupCreateResult(createContactIds(false, contacts), name, description, avatarUrl,needValidation);
        if (null == result) {
            groupActionView.createGroupResult(100, null, 0);
            return;
        }
        if(result.getResultCode() == 4042){
            groupActionView.createGroupResult(4042,null,result.getLimit());
            return;
        }

        if (result.getResultCode() != 0) {
            groupActionView.createGroupResult(100, null, result.getLimit());
            return;
        }

        DuduGroup duduGroup = result.toDuduGroup();

        ContactResult contactResults[] = result.getMembers();
        // Every member returned by the server, creator included, is converted so that the whole
        // membership can be stored in one call below.
        DuduContact duduContactArray[] = new DuduContact [contactResults.length];
        int i = 0;
        for (ContactResult contact : contactResults) {
            DuduContact tempContact = contact.toDuduContact();
            duduContactArray[i] = tempContact;
            i++;
        }

        // The array is one shorter than the member list, and the loop fills it only with members
        // whose uid differs from the group creator. For example, 4 members with the creator among
        // them give 3 invitees.
        DuduContact inviteContact[] = new DuduContact[duduContactArray.length - 1];
        int m = 0;
        for(i = 0;i < duduContactArray.length; i ++){
            if(!duduGroup.getGroupCreator().equals(duduContactArray[i].getDuduUid())){
                inviteContact[m] = duduContactArray[i];
                m ++;
            }
        }

        // The group and all members are written before any local message is posted, so those
        // messages refer to a group that already exists in the database.
        dbHandler.addDuduGroup(duduGroup, duduContactArray);
        localMessageUtils.sendGroupReminderMessage(duduGroup);

        // The invite message is sent only when someone other than the creator joined; a group
        // holding only its creator produces just the reminder.
        if(inviteContact.length > 0){
            localMessageUtils.sendMyInviteContactMessage(Utils.getContactsName(context, config.getUid(), inviteContact), duduGroup);
        }

        // Contacts the server could not add become a single notification; true is passed as
        // isCreate.
        processAddFailResult(duduGroup, result.getFailResults(), true);

        groupActionView.createGroupResult(2000, duduGroup, result.getLimit());
    }

    @Override
    public void quitOneGroup(String groupId) {
        BackgroundExecutor.execute(() -> quitOneGroup_(groupId), BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * Codes 2000 and 4019 are both treated as a completed quit. Either one deletes the local
     * group, posts a quit message and reports 2000 to the view. Anything else, including no
     * response, reports 100 and leaves local data untouched.
     */
    void quitOneGroup_(String groupId) {
        if (!network.isNetworkAvailable()) {
            groupActionView.quitGroupResult(444, groupId);
            return;
        }
        //get the group name before delete the group
        DuduGroup duduGroup = groupCacheManager.getDuduGroup(groupId);

        BaseResult retValue = netHandler.postForGroupQuitResult(groupId);
        if (retValue != null && (retValue.getResultCode() == 2000 || retValue.getResultCode() == 4019)) {
            dbHandler.deleteOneGroup(groupId);
            if (duduGroup != null) {
                localMessageUtils.contactQuitGroupMessage(duduGroup.getGroupName());
            }
            groupActionView.quitGroupResult(2000, groupId);
            // The refresh event is sent after the local delete, so listeners reloading the group
            // see it gone.
            eventSender.sendGroupRefreshEvent(groupId);
        } else {
            groupActionView.quitGroupResult(100, groupId);
        }
    }

    @Override
    public void deleteOneGroup(String groupId) {
        BackgroundExecutor.execute(() -> deleteOnwGroup_(groupId), BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * Uses the same quit endpoint and success codes as quitOneGroup_. It differs in posting a
     * dismissed-by-owner message, and in reading the cached group only after the server accepts.
     */
    void deleteOnwGroup_(String groupId) {
        if (!network.isNetworkAvailable()) {
            groupActionView.deleteGroupResult(444, groupId);
            return;
        }
        BaseResult retValue = netHandler.postForGroupQuitResult(groupId);
        if (retValue != null && (retValue.getResultCode() == 2000 || retValue.getResultCode() == 4019)) {
            // The cache is read before dbHandler.deleteOneGroup, so the group name is still
            // available for the message.
            DuduGroup duduGroup = groupCacheManager.getDuduGroup(groupId);
            if (duduGroup != null) {
                localMessageUtils.groupDismissByOwnerMessage(duduGroup.getGroupName(), true);
            }
            dbHandler.deleteOneGroup(groupId);
            groupActionView.deleteGroupResult(2000, groupId);
            eventSender.sendGroupRefreshEvent(groupId);
        } else {
            groupActionView.deleteGroupResult(100, groupId);
        }
    }

    @Override
    public void addContactsIntoGroup(DuduContact[] contacts, String groupId){
        BackgroundExecutor.execute(() -> addContactsIntoGroup_(contacts, groupId), BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * Resolves the group from the cache by id; an id missing from the cache reports 100 with limit
     * 0 and makes no server call.
     */
    void addContactsIntoGroup_(DuduContact[] contacts, String groupId){
        if (!network.isNetworkAvailable()) {
            groupActionView.addGroupContactResult(444,0);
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
    public void addContactIntoGroups(DuduContact duduContact, DuduGroup duduGroup){
        BackgroundExecutor.execute(() -> addContactIntoGroups_(duduContact, duduGroup), BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * Wraps the single contact in an array so it shares the invite path with the multi-contact
     * variants.
     */
    void addContactIntoGroups_(DuduContact duduContact, DuduGroup duduGroup){
        if (!network.isNetworkAvailable()) {
            groupActionView.addGroupContactResult(444,0);
            return;
        }

        DuduContact[] duduContacts = {duduContact};
        processAddContactsIntoGroup(duduContacts, duduGroup);
    }

    @Override
    public void addContactsIntoGroup(DuduContact[] contacts, DuduGroup duduGroup){
        BackgroundExecutor.execute(() -> addContactsIntoGroup_(contacts, duduGroup), BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * Unlike the id-based overload, the caller supplies the group object directly, so no cache
     * lookup happens.
     */
    void addContactsIntoGroup_(DuduContact[] contacts, DuduGroup duduGroup){
        if (!network.isNetworkAvailable()) {
            groupActionView.addGroupContactResult(444,0);
            return;
        }

        processAddContactsIntoGroup(contacts, duduGroup);
    }

    /**
     * Sends the invite and maps the server code to a view status. No response, or an unlisted
     * non-2000 code, reports 100 and marks the group for a contact reload. Codes 4042, 4019, 4020
     * and 4043 are passed to the view with the limit and change nothing locally. Code 4041 also
     * posts invite notifications. Code 2000 goes to processAddResult, which stores the members and
     * reports 2000 itself. Returns the server code, or 100 when there is no response.
     */
    private int processAddContactsIntoGroup(DuduContact[] contacts, DuduGroup duduGroup) {
        String contactIds = createContactIds(false, contacts);
        InviteContactResult inviteContactResult = netHandler.postForGroupInviteResult(duduGroup.getGroupId(), contactIds);
        if (null == inviteContactResult) {
            groupActionView.addGroupContactResult(100, 0);
            forceLoadDuduGroupContacts(duduGroup);
            return 100;
        }
        if(inviteContactResult.getResultCode() == 4042){
            groupActionView.addGroupContactResult(4042, inviteContactResult.getLimit());
            return inviteContactResult.getResultCode();
        }
        if(inviteContactResult.getResultCode() == 4041){
            // For 4041, notifications for the invited and failed contacts are posted before the
            // view is told, and the members are not stored locally.
            processInviteResult(duduGroup, inviteContactResult, contacts);
            groupActionView.addGroupContactResult(4041, inviteContactResult.getLimit());
            return inviteContactResult.getResultCode();
        }
        if (inviteContactResult.getResultCode() == 4019) {
            groupActionView.addGroupContactResult(4019, inviteContactResult.getLimit());
            return inviteContactResult.getResultCode();
        } else if(inviteContactResult.getResultCode() == 4020) {
            groupActionView.addGroupContactResult(4020, inviteContactResult.getLimit());
            return inviteContactResult.getResultCode();
        } else if(inviteContactResult.getResultCode() == 4043){
            groupActionView.addGroupContactResult(4043, inviteContactResult.getLimit());
            return inviteContactResult.getResultCode();
        } else if (inviteContactResult.getResultCode() != 2000) {
            groupActionView.addGroupContactResult(100, inviteContactResult.getLimit());
            forceLoadDuduGroupContacts(duduGroup);
            return inviteContactResult.getResultCode();
        }

        processAddResult(duduGroup,inviteContactResult);
        return inviteContactResult.getResultCode();
    }

    @Override
    public void removeContactsFromGroup(DuduContact[] contacts, DuduGroup duduGroup) {
        BackgroundExecutor.execute(() -> removeContactsFromGroup_(contacts, duduGroup), BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * On 2000, the listed contacts are removed locally, the view gets 2000, and a contact-change
     * broadcast goes out. Any other server code only marks the group for a contact reload and
     * sends no view callback. No response reports 100 and also marks the reload.
     */
    void removeContactsFromGroup_(DuduContact[] contacts, DuduGroup duduGroup) {
        if (!network.isNetworkAvailable()) {
            groupActionView.removeGroupContactResult(444);
            return;
        }

        BaseResult retValue = netHandler.postForGroupMemberDeleteResult(duduGroup.getGroupId(), createContactIds(false, contacts));
        if (retValue != null) {
            if (retValue.getResultCode() == 2000) {
                dbHandler.removeContactFromGroup(duduGroup.getGroupId(), contacts);
                groupActionView.removeGroupContactResult(2000);
                // The broadcast follows the view callback, so other screens refresh from a
                // database that already lacks the removed members.
                onGroupContactChange(duduGroup.getGroupId());
            } else if (retValue.getResultCode() == 4019) {
                forceLoadDuduGroupContacts(duduGroup);
            } else if(retValue.getResultCode() == 4041){
                forceLoadDuduGroupContacts(duduGroup);
            } else {
                forceLoadDuduGroupContacts(duduGroup);

            }
        } else {
            groupActionView.removeGroupContactResult(100);
            forceLoadDuduGroupContacts(duduGroup);
        }
    }

    @Override
    public void loadAllGroups() {
        BackgroundExecutor.execute(() -> loadAllGroups_(), BackgroundExecutor.ThreadType.IO);
    }

    /**
     * Runs on the IO thread and reads only the local database. createDuduGroupArray turns an empty
     * list into a zero-length array rather than null.
     */
    void loadAllGroups_() {
        List<DuduGroup> duduGroups = dbHandler.getDuduGroups();
        Utils.debugFormat("updateDuduGroup loadAllGroups size %d",duduGroups.size());
        DuduGroup[] duduGroupsArray = createDuduGroupArray(duduGroups);
        groupsListView.getDuduGroupsResp(duduGroupsArray);
    }

    @Override
    public List<DuduGroup> getAllGroups() {
        // Runs synchronously on the caller's thread, unlike the load methods, and returns the
        // database list as given.
        List<DuduGroup> ret = dbHandler.getDuduGroups();
        return ret;
    }

    @Override
    public void loadContactNotInGroupList(String duduUid) {
        BackgroundExecutor.execute(() -> loadContactNotInGroupList_(duduUid), BackgroundExecutor.ThreadType.IO);
    }

    /**
     * Marks each group that duduUid already belongs to with selected status 2 and leaves the
     * others as loaded. If the database returns null, the marking is skipped and the view receives
     * an empty array.
     */
    void loadContactNotInGroupList_(String duduUid) {
        List<DuduGroup> duduGroups = dbHandler.getDuduGroups();
        if (duduGroups != null) {
            List<String> duduGroupsOfMe = dbHandler.getContactDuduGroupIds(duduUid);
            Iterator<DuduGroup> iterator = duduGroups.iterator();
            while (iterator.hasNext()) {
                DuduGroup duduGroup = iterator.next();
                // contains is a linear search of the membership id list, so this loop costs groups
                // times memberships.
                if (duduGroupsOfMe.contains(duduGroup.getGroupId())) {
                    duduGroup.setSelectedStatus(2);
                }
            }
        }

        DuduGroup[] duduGroupsArray = createDuduGroupArray(duduGroups);
        groupsListView.getDuduGroupsResp(duduGroupsArray);
    }

    @Override
    public void loadGroupContacts(String groupId, int limit){
        BackgroundExecutor.execute(() -> loadGroupContacts_(groupId, limit), BackgroundExecutor.ThreadType.IO);
    }

    /**
     * A positive limit is a page request: the view gets up to limit members plus the total count
     * from the database. A limit of 0 or less returns all members through the All callback, with
     * the size equal to the array length. A null list gives a null array and size 0.
     */
    void loadGroupContacts_(String groupId, int limit){
        DuduGroupContact[] duduContactArray = null;

        List<DuduGroupContact> duduContacts = dbHandler.getContactByGroupId(groupId, limit);
        if (duduContacts != null) {
            duduContactArray = new DuduGroupContact[duduContacts.size()];
            duduContacts.toArray(duduContactArray);
        }

        int size = 0;
        // For example, limit 20 on a group of 57 members sends 20 entries with size 57.
        if (limit > 0) {
            size = dbHandler.getContactsCountByGroupId(groupId);
            groupActionView.getDuduGroupContactsResp(duduContactArray, size);
        } else {
            if (duduContactArray != null) size = duduContactArray.length;
            groupActionView.getDuduGroupContactsAllResp(duduContactArray, size);
        }
    }

    @Override
    public void loadGroupContactsWithGroup(String groupId, List<DuduContact> selectedContacts,List<DuduContact> unSelectableContacts){
        BackgroundExecutor.execute(() -> loadGroupContactsWithGroup_(groupId, selectedContacts, unSelectableContacts),
                BackgroundExecutor.ThreadType.IO);
    }

    /**
     * Loads every member, passing limit 0 as loadGroupContacts_ does in its load-all branch. A
     * null or empty result sends null to the view, so the view never receives an empty array here.
     */
    void loadGroupContactsWithGroup_(String groupId, List<DuduContact> selectedContacts,List<DuduContact> unSelectableContacts){
        List<DuduGroupContact> groupContactList = dbHandler.getContactByGroupId(groupId, 0);
        if (groupContactList == null || groupContactList.size() == 0) {
            groupActionView.getDuduGroupContactsWithGroupResp(null);
            return;
        }

        if(groupContactList != null){
            List<Object> contactList = processGroupContactWithGroup(groupContactList, selectedContacts, unSelectableContacts);
            // The processed list can hold more than Contact objects, because addIndicator fills
            // it, so it is copied element by element into an Object array.
            Object[] contactArray = new Object[contactList.size()];
            for(int i = 0;i < contactList.size(); i ++){
                contactArray[i] = contactList.get(i);
            }
            groupActionView.getDuduGroupContactsWithGroupResp(contactArray);
        }

    }

    /**
     * Sets each member's select status on the object returned by getContact: 1 when its uid is in
     * selectedContacts, then 2 when it is in unSelectableContacts. The second check runs after the
     * first, so a uid in both lists ends with 2. Every member is kept whatever its status. The
     * returned list holds what contactUtils.addIndicator adds, and stays empty when no members are
     * passed in.
     */
    private List<Object> processGroupContactWithGroup(List<DuduGroupContact> duduGroupContacts,List<DuduContact> selectedContacts,List<DuduContact> unSelectableContacts){
        List<Object> groupContactsWithGroup = new ArrayList<Object>();

        DuduContact tempDuduContact = null;
        DuduContact selectedContact = null;
        DuduContact groupContact = null;
        List<DuduContact> contactWithoutGroup = new ArrayList<DuduContact>();
        if (duduGroupContacts != null && duduGroupContacts.size() != 0) {
            for (DuduGroupContact contact: duduGroupContacts){
                tempDuduContact = contact.getContact();
                if(selectedContacts !=null && selectedContacts.size() > 0){
                    Iterator<DuduContact> iterator = selectedContacts.iterator();
                    while(iterator.hasNext()){
                        selectedContact = iterator.next();
                        // TextUtils.equals compares by value and treats two null uids as equal.
                        if(TextUtils.equals(tempDuduContact.getDuduUid(), selectedContact.getDuduUid())){
                            tempDuduContact.setSelectStatus(1);
                            break;
                        }
                    }
                }
                if(unSelectableContacts != null && unSelectableContacts.size() > 0){
                    Iterator<DuduContact> iterator = unSelectableContacts.iterator();
                    while(iterator.hasNext()){
                        groupContact = iterator.next();
                        if(tempDuduContact.getDuduUid().equals(groupContact.getDuduUid())){
                            tempDuduContact.setSelectStatus(2);
                            break;
                        }
                    }
                }

                // Contacts are collected in database order, and the whole list is handed to
                // addIndicator in one call.
                contactWithoutGroup.add(tempDuduContact);
            }

            contactUtils.addIndicator(groupContactsWithGroup, contactWithoutGroup.toArray(new ShowName[0]));
        }

        return groupContactsWithGroup;
    }

    @Override
    public void getGroupInfo(String groupId){
        BackgroundExecutor.execute(() -> getGroupInfo_(groupId), BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * When the group's contacts are not yet loaded, userHandler.addContactsIntoGroup runs before
     * the view is answered. A group flagged by forceLoadDuduGroupContacts is therefore refilled on
     * its next lookup here. A null group is passed to the view unchanged.
     */
    void getGroupInfo_(String groupId){
        DuduGroup duduGroup = userHandler.getGroupInfo(groupId);
        if(duduGroup != null){
            if(!duduGroup.isLoadContacts()){
                userHandler.addContactsIntoGroup(duduGroup,groupId, false);
            }
        }
        groupsListView.getDuduGroupInfoResp(duduGroup);
    }

    @Override
    public void getGroupInfoFromServer(String groupId){
        BackgroundExecutor.execute(() -> getGroupInfoFromServer_(groupId), BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * Queries the server and stores nothing locally. Code 4019 reports 4019 with no group. Any
     * other code goes to toDuduGroup, and the status is 2000 whenever that returns a group,
     * otherwise 100. No response also reports 100.
     */
    void getGroupInfoFromServer_(String groupId){
        if(!network.isNetworkAvailable()){
            groupsListView.getGroupInfoFromServerResult(444,null);
            return;
        }
        GroupResult groupResult = netHandler.getForGroupQueryResult(groupId,"");
        if(groupResult != null){
            if(groupResult.getResultCode() == 4019){
                groupsListView.getGroupInfoFromServerResult(4019,null);
            }else{
                DuduGroup duduGroup = groupResult.toDuduGroup();
                if(duduGroup != null){
                    groupsListView.getGroupInfoFromServerResult(2000,duduGroup);
                }else{
                    groupsListView.getGroupInfoFromServerResult(100,null);
                }
            }
        }else{
            groupsListView.getGroupInfoFromServerResult(100,null);
        }
    }

    @Override
    public void setGroupNeedValidation(DuduGroup duduGroup, boolean needValidation){
        BackgroundExecutor.execute(() -> setGroupNeedValidation_(duduGroup, needValidation),
                BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * On 2000, the flag is set on the passed object, the group is marked visible with 1, and the
     * row is saved. Any other server code is passed to the view as is, and no response gives 100.
     * The refresh event is sent in every case except missing network, which returns first.
     */
    void setGroupNeedValidation_(DuduGroup duduGroup, boolean needValidation){
        if(!network.isNetworkAvailable()){
            groupActionView.setNeedValidationResp(duduGroup.getGroupId(),444, needValidation);
            return;
        }
        BaseResult retValue = netHandler.postForGroupNeedValidationResult(duduGroup.getGroupId(),needValidation);
        int status = 100;
        if (null != retValue) {
            switch (retValue.getResultCode()) {
                case 2000:
                    duduGroup.setNeedValidation(needValidation);
                    duduGroup.setVisible(1);

                    dbHandler.updateDuduGroup(duduGroup);

                    status = 2000;
                    break;

                default:
                    status = retValue.getResultCode();
                    break;
            }
        }

        // Sent whether or not the server accepted, so listeners re-read the group even after a
        // failed change.
        eventSender.sendGroupRefreshEvent(duduGroup.getGroupId());

        groupActionView.setNeedValidationResp(duduGroup.getGroupId(), status, needValidation);
    }

    @Override
    public void approveGroupContact(String groupId, GroupContactRecord groupContactRecord){
        BackgroundExecutor.execute(() -> approveGroupContact_(groupId, groupContactRecord),
                BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * Approves a join request recorded in groupContactRecord. A group missing from the cache, or a
     * record without a contact, is reported with 444, the same status used for no network. No
     * response, and any unlisted non-2000 code, report 100 and mark the group for a contact
     * reload. Code 4042 only reports. Code 4043 reports and also updates the stored record. Code
     * 2000 stores the first returned member and posts an approval message.
     */
    void approveGroupContact_(String groupId, GroupContactRecord groupContactRecord){
        if(! network.isNetworkAvailable()){
            groupActionView.approveGroupContactResult(groupContactRecord,groupId,444,0);
            return;
        }
        DuduGroup duduGroup = groupCacheManager.getDuduGroup(groupId);
        DuduContact groupContactInfo = groupContactRecord.getContact();

        if(null == duduGroup || null == groupContactInfo){
            groupActionView.approveGroupContactResult(groupContactRecord,groupId,444,0);
            return;
        }
        GroupResult groupResult = netHandler.postForGroupContactsApproveResult(groupId,groupContactInfo.getDuduUid(),groupContactRecord.getInviter());

        if(null == groupResult){
            groupActionView.approveGroupContactResult(groupContactRecord, groupId, 100, 0);
            forceLoadDuduGroupContacts(duduGroup);
            return;
        }
        if(groupResult.getResultCode() == 4042){
            groupActionView.approveGroupContactResult(groupContactRecord,groupId,4042,groupResult.getLimit());
            return;
        }
        if(groupResult.getResultCode() == 4043){
            groupActionView.approveGroupContactResult(groupContactRecord,groupId,4043,groupResult.getLimit());


            // For 4043 the record is rewritten as REQUEST_APPROVE and saved through
            // approvedApplyRecord, so the stored request no longer shows as pending in its earlier
            // type.
            groupContactRecord.setContactType(GroupContactType.REQUEST_APPROVE);
            dbHandler.approvedApplyRecord(groupContactRecord);

            return;
        }

        if(groupResult.getResultCode() != 2000){
            groupActionView.approveGroupContactResult(groupContactRecord, groupId, 100, groupResult.getLimit());
            forceLoadDuduGroupContacts(duduGroup);
            return;
        }

        ContactResult contactResults[] = groupResult.getMembers();
        // A success response without members cannot say who joined, so it reports 100 and stores
        // nothing.
        if(contactResults == null || contactResults.length == 0){
            groupActionView.approveGroupContactResult(groupContactRecord, groupId, 100, groupResult.getLimit());
            return;
        }

        // Only the first returned member is used; the request concerns a single contact.
        DuduContact duduContact = contactResults[0].toDuduContact();

        if(duduGroup == null){
            groupActionView.approveGroupContactResult(groupContactRecord, groupId, 4019, groupResult.getLimit());
            return;
        }

        DuduGroupContact groupContact = new DuduGroupContact(duduGroup, duduContact);
        if(contactResults != null && contactResults.length > 0){
            groupContact.setInnerId(contactResults[0].getSeq());
        }

        // The member is stored before the approval message is posted and before the view hears
        // 2000.
        dbHandler.addContactIntoGroup(duduGroup,new DuduContact[]{duduContact});

        localMessageUtils.sendApproveSuccessMessage(groupContactRecord);

        groupActionView.approveGroupContactResult(groupContactRecord, groupId, 2000, groupResult.getLimit());
    }

    // Tool methods
    //------------------------------------------------------------------------

    private DuduGroup[] createDuduGroupArray(List<DuduGroup> duduGroups){
        // Never returns null: a null or empty list gives a zero-length array. For example, a list
        // of 3 groups gives an array of 3 in list order.
        DuduGroup[] duduGroupsArray = new DuduGroup[0];
        if(duduGroups != null && duduGroups.size() > 0){
            duduGroupsArray = new DuduGroup[duduGroups.size()];
            duduGroups.toArray(duduGroupsArray);
        }

        return duduGroupsArray;
    }

    /**
     * Builds a comma-separated uid list. With isCreate true and own uid "u1", contacts "a" and "b"
     * give "u1,a,b"; with false they give "a,b". Null contacts give just the own uid, or an empty
     * string.
     */
    private String createContactIds(boolean isCreate, DuduContact[] contacts) {
        StringBuilder builder = new StringBuilder();
        if (isCreate) {
            builder.append(config.getUid());
        }

        if (contacts != null) {
            for (DuduContact con : contacts) {
                // A comma is added only once the builder holds something, so the list never starts
                // with a separator.
                if (builder.toString().length() > 0) {
                    builder.append(",");
                }

                builder.append(con.getDuduUid());
            }
        }

        return builder.toString();
    }

    /**
     * LocalBroadcastManager delivers only within this app process. Receivers registered for this
     * action read the affected group from the "group_id" extra.
     */
    private void onGroupContactChange(String groupId) {
        Intent intent = new Intent("me.torrenor.open_group_contact_refresh");
        intent.putExtra("group_id", groupId);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Members returned by the server are stored, and other screens are told by broadcast. The
     * message then depends on whether the first added member is found in the group before the
     * store: not found sends an invite message, found sends an "already in group" system message.
     */
    private void processAddResult(DuduGroup duduGroup, InviteContactResult inviteContactResult){
        List<DuduContact> addContacts = new ArrayList<DuduContact>();
        ContactResult[] contactArray = inviteContactResult.getMembers();
        ContactAddFailResult[] failResults = inviteContactResult.getFailResults();
        if (contactArray != null) {
            for (ContactResult contactResult : contactArray) {
                addContacts.add(contactResult.toDuduContact());
            }
        }

        if (addContacts.size() > 0) {
            // This lookup must run before addContactIntoGroup below; after the insert it would
            // always find the member, and the invite-message branch could never be taken.
            DuduGroupContact groupContact = dbHandler.getGroupContact(duduGroup.getGroupId(), addContacts.get(0).getDuduUid());

            dbHandler.addContactIntoGroup(duduGroup, addContacts.toArray(new DuduContact[0]));

            onGroupContactChange(duduGroup.getGroupId());

            if (groupContact == null) {
                localMessageUtils.sendMyInviteContactMessage(Utils.getContactsName(context,config.getUid(), addContacts.toArray(new DuduContact[0])), duduGroup);
            } else {
                String content = String.format(context.getString(R.string.solrofen_group_contact_already_in_group), Utils.getContactsName(context, config.getUid(), addContacts.toArray(new DuduContact[0])));
                localMessageUtils.sendGroupSystemMessage(duduGroup, content, (System.currentTimeMillis()));
            }
        }

        // Failed contacts are reported even when no member was added, and the view is told 2000 in
        // every case, because the server already returned success.
        processAddFailResult(duduGroup, failResults, false);

        groupActionView.addGroupContactResult(2000, 0);
    }

    /**
     * Looks up each failed id through userHandler.getUserInfo and joins the show names with "、".
     * For example, failures for contacts shown as "A" and "B" give "A、B". One notification is
     * posted with false as its last argument, and only when at least one name was collected.
     */
    private void processAddFailResult(DuduGroup duduGroup, ContactAddFailResult[] failResults, boolean isCreate) {
        if (failResults != null) {
            StringBuffer sb = new StringBuffer();
            DuduContact contact;
            for (ContactAddFailResult failResult : failResults) {
                contact = userHandler.getUserInfo(failResult.getId());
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
     * Builds the list of contacts treated as invited. The server's members are used when present.
     * Otherwise the requested contacts are used, minus any whose uid appears in failResults. For
     * example, inviting a, b and c with no members returned and b failed leaves a and c. Their
     * names are joined with ", " into one notification with flag true, and the failures are then
     * reported separately by processAddFailResult.
     */
    private void processInviteResult(DuduGroup duduGroup, InviteContactResult inviteContactResult, DuduContact[] inviteContacts){
        ContactResult[] contactResults = inviteContactResult.getMembers();
        ContactAddFailResult[] failResults = inviteContactResult.getFailResults();
        List<DuduContact> contactList = new ArrayList<DuduContact>();
        if(contactResults != null){
            for(ContactResult result : contactResults){
                contactList.add(result.toDuduContact());
            }
        }else{
            if(inviteContacts != null){
                boolean isFailResult = false;
                for(DuduContact contact : inviteContacts){
                    isFailResult = false;
                    if(failResults != null){
                        for(ContactAddFailResult result : failResults){
                            // TextUtils.equals matches the failure id against each requested uid
                            // by value, and the first match marks that contact as failed.
                            if(TextUtils.equals(result.getId() ,contact.getDuduUid())){
                                isFailResult = true;
                                break;
                            }
                        }
                    }
                    if(!isFailResult){
                        contactList.add(contact);
                    }
                }
            }
        }
        if(contactList.size() > 0){
            StringBuffer sb = new StringBuffer();
            DuduContact contact;
            for (DuduContact result : contactList) {
                contact = result;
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
    public void modifyGroupAvatar(DuduGroup duduGroup, String groupAvatarUrl) {
        BackgroundExecutor.execute(() -> modifyGroupAvatar_(duduGroup, groupAvatarUrl),
                BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * Follows the same pattern as setGroupNeedValidation_. On 2000 it stores the new URL, marks
     * the group visible with 1 and saves the row; other codes are passed through, and no response
     * gives 100. The refresh event is sent unless the network was unavailable.
     */
    public void modifyGroupAvatar_(DuduGroup duduGroup, String groupAvatarUrl) {
        if(!network.isNetworkAvailable()){
            groupActionView.modifyGroupAvatarResp(duduGroup.getGroupId(), 444);
            return;
        }
        BaseResult retValue = netHandler.postForGroupAvatarResult(duduGroup.getGroupId(), groupAvatarUrl);
        int status = 100;
        if (null != retValue) {
            switch (retValue.getResultCode()) {
                case 2000:
                    duduGroup.setAvatarUrl(groupAvatarUrl);
                    duduGroup.setVisible(1);

                    dbHandler.updateDuduGroup(duduGroup);

                    status = 2000;
                    break;
                default:
                    status = retValue.getResultCode();
                    break;
            }
        }

        eventSender.sendGroupRefreshEvent(duduGroup.getGroupId());

        groupActionView.modifyGroupAvatarResp(duduGroup.getGroupId(), status);
    }

    @Override
    public void modifyGroupNameAndDescription(DuduGroup duduGroup, String groupName, String groupDescription) {
        BackgroundExecutor.execute(() -> modifyGroupNameAndDescription_(duduGroup, groupName, groupDescription),
                BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * On 2000, the name and description are stored on the passed object and saved. Unlike the
     * avatar and validation paths, the visible flag is not touched. Other server codes pass
     * through, no response gives 100, and a refresh event follows every networked attempt.
     */
    void modifyGroupNameAndDescription_(DuduGroup duduGroup, String groupName, String groupDescription) {
        if(!network.isNetworkAvailable()){
            groupActionView.modifyGroupNameAndDescriptionResp(duduGroup.getGroupId(), 444);
            return;
        }
        BaseResult retValue = netHandler.postForGroupNameAndDescriptionResult(duduGroup.getGroupId(), groupName, groupDescription);
        int status = 100;
        if (null != retValue) {
            switch (retValue.getResultCode()) {
                case 2000:
                    duduGroup.setGroupName(groupName);
                    duduGroup.setGroupDesp(groupDescription);

                    dbHandler.updateDuduGroup(duduGroup);

                    status = 2000;
                    break;
                default:
                    status = retValue.getResultCode();
                    break;
            }
        }

        eventSender.sendGroupRefreshEvent(duduGroup.getGroupId());

        groupActionView.modifyGroupNameAndDescriptionResp(duduGroup.getGroupId(), status);
    }

    @Override
    public void applyJoinGroup(DuduGroup duduGroup, String message) {
        BackgroundExecutor.execute(() -> applyJoinGroup_(duduGroup, message), BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * Sends the join request and passes the server's code straight to the view, or 100 on no
     * response; nothing is stored locally.
     */
    void applyJoinGroup_(DuduGroup duduGroup, String message) {
        if(!network.isNetworkAvailable()){
            groupActionView.applyJoinGroupResult(444);
            return;
        }
        BaseResult baseResult = netHandler.applyJoinGroup(duduGroup.getGroupId(), message);
        if(baseResult != null){
            groupActionView.applyJoinGroupResult(baseResult.getResultCode());
        }else{
            groupActionView.applyJoinGroupResult(100);
        }
    }

    /**
     * Clears the contacts-loaded flag and saves the group, so the next getGroupInfo_ calls
     * userHandler.addContactsIntoGroup to refetch the members. A null group is ignored.
     */
    private void forceLoadDuduGroupContacts(DuduGroup duduGroup) {
        if (duduGroup == null) return;

        Utils.debugFormat("forceLoadDuduGroupContacts groupName: %s", duduGroup.getGroupName());

        duduGroup.setIsLoadContacts(false);
        dbHandler.updateDuduGroup(duduGroup);
    }
}
