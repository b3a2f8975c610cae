/*
 * Contact operations for a view. Each public method hands its work to BackgroundExecutor, using IO
 * for the database count and NETWORK for user and server lookups. Each worker reports back through
 * contactInfoView, a reflection proxy built over the view object, or through a local broadcast.
 * Server results come through a retry-wrapped NetHandler and are merged with the stored contact,
 * so locally kept fields survive a refresh. getInstance_ builds a new instance on every call, and
 * the constructor wires every collaborator through init_.
 */
package me.torrenor.mobilecg.actions;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import me.torrenor.mobilecg.actions.interfaces.IContactsActions;
import me.torrenor.mobilecg.database.entity.ContactType;
import me.torrenor.mobilecg.database.entity.DuduContact;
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
import me.torrenor.mobilecg.net.protocol.ContactResult;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.ContactCacheManager;
import me.torrenor.mobilecg.util.ContactUtils;
import me.torrenor.mobilecg.util.JsonUtils;
import me.torrenor.mobilecg.util.LocalMessageUtils;
import me.torrenor.mobilecg.util.NetworkUtils;
import me.torrenor.mobilecg.util.NotifyMessageUtils;
import me.torrenor.mobilecg.util.ReflectInterfaceProxy;
import me.torrenor.mobilecg.util.interfaces.IContactCacheManager;
import me.torrenor.mobilecg.util.interfaces.IContactUtils;
import me.torrenor.mobilecg.util.interfaces.IJsonUtils;
import me.torrenor.mobilecg.util.interfaces.ILocalMessageUtils;
import me.torrenor.mobilecg.util.interfaces.INetwork;
import me.torrenor.mobilecg.util.interfaces.INotifyMessageUtils;
import me.torrenor.mobilecg.viewinterfaces.IContactInfoView;

public class ContactsActions implements IContactsActions {

	private Object view;

	private ContactsActions(Context context, Object view) {
		super();
		// Both fields must be assigned before init_, which reads the context for every handler and
		// the view for the proxy.
		this.context = context;
		this.view = view;
		init_();
	}

	public static ContactsActions getInstance_(Context context, Object view) {
		return new ContactsActions(context, view);
	}

	public void afterInject() {
		config = ConfigHandler.getInstance_(context);
		localBroadcastManager = LocalBroadcastManager.getInstance(context);
	}

	private void init_() {
		eventSender = EventSender.getInstance_();
		contactCacheManager = ContactCacheManager.getInstance_(context);
		contactUtils = ContactUtils.getInstance_();
		localMessageUtils = LocalMessageUtils.getInstance_(context);
		network = NetworkUtils.getInstance(context);
		jsonUtils = JsonUtils.getInstance_();
		dbHandler = DBHandler.getInstance_(context);
		userHandler = UserHandler.getInstance_(context);
		netHandler = NetHandler.getInstance_(context);
		// Replaces the plain handler with the proxy from NetHandlerRetryInvocationHandler, so
		// every netHandler call in this class goes through that wrapper.
		netHandler = (INetHandler) NetHandlerRetryInvocationHandler
				.newInstance(netHandler);
		notifyMessageUtils = NotifyMessageUtils.getInstance_(context);
		// afterInject sets config and localBroadcastManager; getNewRequestNumberChange depends on
		// the latter.
		afterInject();
		contactInfoView = (IContactInfoView) ReflectInterfaceProxy
				.newInstance(IContactInfoView.class, view);

	}

	private Context context;
	IContactCacheManager contactCacheManager;
	IContactUtils contactUtils;
	ILocalMessageUtils localMessageUtils;
	public INetwork network;
	public IJsonUtils jsonUtils;
	public IDBHandler dbHandler;
	public IUserHandler userHandler;
	public INetHandler netHandler;
	public INotifyMessageUtils notifyMessageUtils;

	public IConfig config;
	IEventSender eventSender;
	//通过反射代理把结果回调给view
	public IContactInfoView contactInfoView;

	public LocalBroadcastManager localBroadcastManager;


	@Override
	public void getNewRequestNumber() {
		// The count is read on an IO thread and reported by local broadcast, not through the view.
		BackgroundExecutor.execute(() -> getNewRequestNumber_(),
				BackgroundExecutor.ThreadType.IO);
	}

	void getNewRequestNumber_() {
		int number = dbHandler.getNewRequestNumber();
		getNewRequestNumberChange(number);
	}

	@Override
	public void getUserInfo(String peerUid) {
		BackgroundExecutor.execute(() -> getUserInfo_(peerUid),
				BackgroundExecutor.ThreadType.NETWORK);
	}

	void getUserInfo_(String peerUid) {
		// Reads stored user info with the true flag and STRANGER type; the result, possibly null,
		// goes straight to the view.
		DuduContact duduContact = userHandler.getUserInfo(peerUid, true,
				ContactType.STRANGER);
		contactInfoView.getUserInfoResultResp(peerUid, duduContact);
	}

	@Override
	public void getRemoteUserInfo(String peerUid) {
		BackgroundExecutor.execute(() -> getRemoteUserInfo_(peerUid),
				BackgroundExecutor.ThreadType.NETWORK);
	}

	void getRemoteUserInfo_(String peerUid) {
		// When the server returns nothing, the view receives null and nothing is stored.
		DuduContact contact = getContactInfoFromServer(peerUid);
		if (null == contact) {
			contactInfoView.getUserInfoResultResp(peerUid, null);
			return;
		}

		// The stored record is looked up by the uid in the server reply, not by the requested
		// peerUid.
		DuduContact oldData = userHandler.getUserInfo(
				contact.getDuduUid(), true, ContactType.STRANGER);

		// Only a contact that is already stored gets merged, saved, cached and announced;
		// otherwise the server copy reaches the view without being persisted.
		if (null != oldData) {
			contact.setPid(oldData.getPid());
			contact.setSetting(oldData.getSetting());
			contact.setPersonType(oldData.getPersonType());
			// A stored remark is kept only if it is non-null and differs from the stored nickname.
			// Example: remark "Al" with nickname "Alice" keeps "Al"; a remark equal to the
			// nickname leaves the server's value in place.
			if (oldData.getRemarkNickName() != null
					&& !oldData.getRemarkNickName().equals(
							oldData.getDuduNickname())) {
				contact.setRemarkNickName(oldData.getRemarkNickName());
			}
			// The contact is marked up to date before it is written to the database and the cache
			// and before a refresh event is sent for peerUid.
			contact.setNeedUpdate(false);
			dbHandler.updateDuduContact(contact);
			contactCacheManager.put(contact.getDuduUid(), contact);
			eventSender.sendContactRefreshOneEvent(peerUid);
		}
		contactInfoView.getUserInfoResultResp(peerUid, contact);
	}

	private void getNewRequestNumberChange(int number) {
		Intent callIntent = new Intent(
				"me.torrenor.open_new_contact_number_change");
		callIntent.putExtra("new_contact_number", number);
		localBroadcastManager.sendBroadcast(callIntent);
	}

	@Override
	public void updateContactInfoFromServer(String duduId) {
		BackgroundExecutor.execute(() -> updateContactInfoFromServer_(duduId),
				BackgroundExecutor.ThreadType.NETWORK);
	}

	public void updateContactInfoFromServer_(String duduId) {
		DuduContact contact = getContactInfoFromServer(duduId);
		if (null == contact) {
			contactInfoView.updateContactInfoResp(duduId, null);
			return;
		}

		// Unlike getRemoteUserInfo_, this path looks up the stored contact through dbHandler by
		// duduId. It also keeps the extra field, leaves the remark and update flag to the server
		// copy, and does not touch the cache or send events.
		DuduContact oldData = dbHandler
				.getDuduContact(duduId);

		if (null != oldData) {
			contact.setPid(oldData.getPid());
			contact.setPersonType(oldData.getPersonType());
			contact.setSetting(oldData.getSetting());
			contact.setExtra(oldData.getExtra());
			dbHandler.updateDuduContact(contact);
		}
		contactInfoView.updateContactInfoResp(duduId, contact);
	}

	@Override
	public DuduContact getContactInfoFromServer(String duduId) {
		// A null query result maps to null, which both callers report to the view as a failed
		// lookup; otherwise the result is converted with toDuduContact.
		ContactResult contactResult = netHandler.getForUserQueryResult(duduId);
		return null == contactResult ? null : contactResult.toDuduContact();
	}
}
