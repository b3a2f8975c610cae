/*
 * Resolves users and groups by checking an in-memory cache or the database first and falling back
 * to server queries, then stores what the server returns and announces changes through events. One
 * shared instance is created by newInstance_, which runs init_ and then init to fetch its
 * collaborators before any lookup can use them. Network calls go through a retrying proxy around
 * the net handler. The synchronous methods block the calling thread on the network. The async
 * variants return a placeholder or null at once and schedule NETWORK background work that later
 * stores the result and fires a refresh event or callback.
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
	 * Set in init_ to the retrying proxy rather than the plain NetHandler, so every server query
	 * below is retried by that proxy.
	 */
	INetHandler mNetHandler;
	IDBHandler dbHandler;
	IConfig config;
	IEventSender eventSender;

	IContactCacheManager contactCacheManager;
	IGroupCacheManager groupCacheManager;
	ILocalMessageUtils localMessageUtils;
	INotifyMessageUtils notifyMessageUtils;

	private Context context_;

	/**
	 * Shared singleton, assigned only inside the synchronized newInstance_.
	 */
	private static UserHandler instance_;

	/**
	 * Keeps the application context, which lives as long as the process, instead of whatever
	 * context the caller passed.
	 */
	private UserHandler(Context context) {
		context_ = context.getApplicationContext();
	}

	/**
	 * Synchronized so that two threads missing in getInstance_ still build one instance and run
	 * init_ once.
	 */
	public static synchronized UserHandler newInstance_(Context context) {
		if (instance_ == null) {
			instance_ = new UserHandler(context.getApplicationContext());
			instance_.init_();
		}
		return instance_;
	}

	/**
	 * The net handler is wrapped before init runs, and init supplies the config, cache, database
	 * and event collaborators that every lookup needs.
	 */
	private void init_() {
		notifyMessageUtils = NotifyMessageUtils.getInstance_(context_);
		mNetHandler = NetHandler.getInstance_(context_);
		// wrap network calls with the retrying proxy
		mNetHandler = (INetHandler) NetHandlerRetryInvocationHandler.newInstance(mNetHandler);
		init();
	}

	public static UserHandler getInstance_(Context context) {
		if (instance_ == null) {
			return newInstance_(context);
		}
		return instance_;
	}

	void init() {
		config = ConfigHandler.getInstance_(context_);
		eventSender = EventSender.getInstance_();
		contactCacheManager = ContactCacheManager.getInstance_(context_);
		groupCacheManager = GroupCacheManager.getInstance_(context_);
		localMessageUtils = LocalMessageUtils.getInstance_(context_);
		dbHandler = DBHandler.getInstance_(context_);
	}

	/**
	 * Only a cache miss with needReadRemote set, called off the main thread, reaches the server;
	 * on the main thread a miss returns null.
	 */
	@Override
	public DuduContact getUserInfo(String uid, boolean needReadRemote,
			ContactType newType) {
		if (Utils.isNull(uid)) {
			return null;
		}
		DuduContact data = contactCacheManager.getDuduContact(uid);
		// avoid network in main thread
		if (null == data && needReadRemote && Thread.currentThread() != Looper.getMainLooper().getThread()) {
			data = readUserFromNet(uid);
			if (data != null) {
				// readUserFromNet has already stored this contact as STRANGER; it is added once
				// more here, now carrying newType.
				data.setPersonType(newType);
				dbHandler.addDuduContact(data);
				return data;
			}
		}
		return data;
	}

	/**
	 * On a cache miss, returns a placeholder with the uid, an empty nickname and newType, and
	 * fetches the real contact in the background. Each call that misses schedules its own fetch.
	 */
	@Override
	public DuduContact getUserInfoAsyncQueryServer(String uid, ContactType newType){
		if (Utils.isNull(uid)) {
			return null;
		}
		DuduContact data = contactCacheManager.getDuduContact(uid);
		if (null == data) {
			BackgroundExecutor.execute(
					() -> {
						DuduContact contact = readUserFromNet(uid);
						if (contact != null) {
							contact.setPersonType(newType);
							dbHandler.addDuduContact(contact);
							// Sent only after the contact is stored, so listeners reloading this
							// uid find it; no event is sent when the fetch fails.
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

	/**
	 * Remote lookup allowed, and a fetched contact is marked STRANGER.
	 */
	@Override
	public DuduContact getUserInfo(String uid) {
		return getUserInfo(uid, true, ContactType.STRANGER);
	}

	/**
	 * Returns null when the server gives no result or it cannot be converted; otherwise the
	 * contact gets its pinyin data, type STRANGER and a database insert.
	 */
	@Override
	public DuduContact readUserFromNet(String uid) {
		DuduContact data = null;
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
		data.setPersonType(ContactType.STRANGER);
		int retCode = dbHandler.addDuduContact(data);
		// A failed insert is only logged; the contact is still returned to the caller.
		if (retCode == -1) {
			Utils.debug("debug:getUserInfo insert fail...");
		}
		return data;
	}

	/**
	 * A cache miss queries the server on the calling thread. A cached group whose members are not
	 * loaded is returned at once while the members load in the background.
	 */
	@Override
	public DuduGroup getGroupInfo(String groupId) {
		DuduGroup data = groupCacheManager.getDuduGroup(groupId);
		if (null == data) {
			// need query from server,param needShowCreateMessage is false
			DuduGroup group = createNewGroup(groupId, false);
			return group;
		} else {
			if (!data.isLoadContacts()) {
				// need load from server,param needShowCreateMessage is false
				addContactsIntoGroup(data, groupId, false);
			}
			return data;
		}
	}

	/**
	 * Unlike getGroupInfo, missing members are loaded on the calling thread, so the returned
	 * object already has its load flag updated.
	 */
	@Override
	public DuduGroup getGroupFullInfo(String groupId) {
		DuduGroup data = groupCacheManager.getDuduGroup(groupId);
		if (null == data) {
			// need query from server,param needShowCreateMessage is false
			DuduGroup group = createNewGroup(groupId, false);
			return group;
		} else {
			if (!data.isLoadContacts()) {
				// need load from server,param needShowCreateMessage is false
				processAddContactsIntoGroup(data, groupId, false);
			}
			return data;
		}
	}

	/**
	 * Returns a placeholder with an empty name on a cache miss; the background task creates the
	 * group and fires a refresh event only when creation succeeded.
	 */
	@Override
	public DuduGroup getGroupAsyncQueryServer(String groupId) {
		DuduGroup data = groupCacheManager.getDuduGroup(groupId);
		if (null == data) {
			// empty data
			data = new DuduGroup();
			data.setGroupId(groupId);
			data.setGroupName("");
			// need fetch from server
			BackgroundExecutor.execute(
					() -> {
						DuduGroup group = createNewGroup(groupId, false);
						if (group != null) {
							eventSender.sendGroupRefreshEvent(groupId);
						}
					}, BackgroundExecutor.ThreadType.NETWORK);
		}
		return data;
	}

	/**
	 * Reads the database, not the cache. On a miss it returns null and delivers the group later
	 * through the callback.
	 */
	@Override
	public DuduGroup getGroupInfoWithAsyncCreation(String groupId, ObjectGetter<DuduGroup> callback) {
		DuduGroup data = dbHandler.getDuduGroup(groupId);
		// Earlier pending creations under the same task name are cancelled first, so the latest
		// request is the one that proceeds.
		if (null == data) {
			// need query from server,param needShowCreateMessage is false
			BackgroundExecutor.cancelAll("asyncCreateNewGroup", true);
			asyncCreateNewGroup(groupId, false, callback);
			return null;
		}
		if (!data.isLoadContacts()) {
			// need load from server,param needShowCreateMessage is false
			addContactsIntoGroup(data, groupId, false);
		}
		return data;
	}

	/**
	 * Scheduled with no delay under the name that getInstance-side cancelAll targets.
	 */
	void asyncCreateNewGroup(String groupId, boolean needShowCreateMessage, ObjectGetter<DuduGroup> callback) {
		BackgroundExecutor.execute(
				() -> {
					asyncCreateNewGroup_(groupId, needShowCreateMessage, callback);
				}, "asyncCreateNewGroup", 0L, "asyncCreateNewGroup", BackgroundExecutor.ThreadType.NETWORK);
	}

	/**
	 * The callback runs only on success; when creation fails it is never called.
	 */
	void asyncCreateNewGroup_(String groupId, boolean needShowCreateMessage, ObjectGetter<DuduGroup> callback) {
		DuduGroup group = createNewGroup(groupId, needShowCreateMessage);
		if (group != null && callback != null) {
			callback.getter(group);
		}
	}

	/**
	 * Database lookup; a miss fetches and creates the group synchronously, while an existing group
	 * without loaded members loads them in the background with the same needShowCreateMessage
	 * flag.
	 */
	@Override
	public DuduGroup createGroup(String groupId, boolean needShowCreateMessage) {
		DuduGroup data = dbHandler.getDuduGroup(groupId);
		if (null == data) {
			DuduGroup group = createNewGroup(groupId, needShowCreateMessage);
			return group;
		} else {
			// group existed
			if (!data.isLoadContacts()) {
				addContactsIntoGroup(data, groupId, needShowCreateMessage);
			}
			return data;
		}
	}

	/**
	 * Copies only avatar, name, description and validation setting onto the stored row; an unknown
	 * group is ignored and other stored fields stay as they were.
	 */
	@Override
	public void updateGroup(DuduGroup group) {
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
		// A null result or result code 4019 returns null without touching the database.
		if (null != groupResult && groupResult.getResultCode() != 4019) {
			DuduGroup group = groupResult.toDuduGroup();
			if (null == group) {
				return null;
			}
			DuduContact[] groupContactsArray = null;
			if (null != groupResult.getMembers()) {
				List<DuduContact> datas = new ArrayList<DuduContact>();
				int memberCount = groupResult.getMembers().length;
				groupContactsArray = new DuduContact[memberCount];
				int i = 0;
				boolean existMyself = false;
				// Each member becomes a GROUP-type contact, kept both in the array stored with the
				// group and in the list.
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
				// the current user must be one of the members
				if (!existMyself) {
					return null;
				}
				if (memberCount > 0) {
					group.setIsLoadContacts(true);
				} else
					group.setIsLoadContacts(false);
			} else
				group.setIsLoadContacts(false);
			// A null member list still stores the group, with an unloaded flag and a null contact
			// array.
			group.buildPinYinInfo();
			dbHandler.addDuduGroup(group, groupContactsArray);
			if (needShowCreateMessage) {
				localMessageUtils.sendGroupReminderMessage(group);
				sendAddContactSuccessMessage(group, groupContactsArray);
			}
			return group;
		}
		return null;
	}

	/**
	 * Returns immediately; the load runs on a NETWORK thread.
	 */
	@Override
	public void addContactsIntoGroup(DuduGroup oriGroup, String groupId, boolean needShowCreateMessage) {
		BackgroundExecutor.execute(
				()-> {
					addContactsIntoGroup_(oriGroup, groupId, needShowCreateMessage);
				}, "",0, "addContactsIntoGroup", BackgroundExecutor.ThreadType.NETWORK);
	}

	public void addContactsIntoGroup_(DuduGroup oriGroup, String groupId, boolean needShowCreateMessage) {
		processAddContactsIntoGroup(oriGroup, groupId, needShowCreateMessage);
	}

	/**
	 * Re-reads the stored group and stops if members are already loaded, so several queued loads
	 * do not fetch twice.
	 */
	private void processAddContactsIntoGroup(DuduGroup oriGroup, String groupId, boolean needShowCreateMessage) {
		DuduGroup temp = dbHandler.getDuduGroup(oriGroup
				.getGroupId());
		if (temp != null && temp.isLoadContacts()) {
			Utils.debugFormat("GroupDebug loaded contacts,return");
			return;
		}
		GroupResult result = mNetHandler.getForGroupQueryResult(groupId, "");
		// A missing result, group or member list leaves the stored group unchanged and sends no
		// event.
		if (null == result) {
			return;
		}

		DuduGroup group = result.toDuduGroup();
		if (null == group) {
			return;
		}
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
		// Old members are marked deleted before the fetched ones are added, replacing the
		// membership; an empty list keeps the stored members.
		if (groupContactsArray.length > 0) {
			dbHandler.markGroupMembersAsDelete(groupId);
			dbHandler.addContactIntoGroup(group, groupContactsArray);
		}
		Utils.debugFormat("GroupDebug load contacts from server %d, contact number %d",
				result.getCount(), contacts.length);
		// The group counts as loaded only when all members arrived: a count of 120 with 100
		// members returned stores false, so a later call fetches again.
		if (result.getCount() == contacts.length) {
			oriGroup.setIsLoadContacts(true);
		} else {
			oriGroup.setIsLoadContacts(false);
		}

		dbHandler.updateDuduGroup(oriGroup);
		eventSender.sendGroupMemberUpdateEvent(oriGroup.getGroupId());
		if (needShowCreateMessage) {
			localMessageUtils.sendGroupReminderMessage(oriGroup);
			sendAddContactSuccessMessage(oriGroup, groupContactsArray);
		}
	}

	private void sendAddContactSuccessMessage(DuduGroup group,
											  DuduContact[] groupContactsArray) {
		if (groupContactsArray == null || groupContactsArray.length == 0) {
			return;
		}
		// Only members whose uid differs from the group creator are copied, and the array is then
		// trimmed to the copied members.
		DuduContact[] groupContactsArrayNoOwner = new DuduContact[groupContactsArray.length];
		int m = 0;
		for (int i = 0; i < groupContactsArray.length; i++) {
			if (!group.getGroupCreator().equals(groupContactsArray[i].getDuduUid()))
				groupContactsArrayNoOwner[m++] = groupContactsArray[i];
		}
		// With creator A and members A, B, C the loop copies B and C, m is 2, and the array is cut
		// to those two.
		groupContactsArrayNoOwner = Arrays.copyOf(groupContactsArrayNoOwner, m);
		localMessageUtils.sendAddContactIntoGroupSuccessMessage(group,
				Utils.getContactsName(context_, config.getUid(),
						groupContactsArrayNoOwner));
	}

	/**
	 * Database lookup only; no cache or server query.
	 */
	@Override
	public DuduContact getContact(String countryCode, String mobile) {
		return dbHandler.getDuduContactByMobile(countryCode, mobile);
	}
}
