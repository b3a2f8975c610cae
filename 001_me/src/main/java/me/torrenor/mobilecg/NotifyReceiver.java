/*
 * Handles taps on notifications. Each broadcast stores the context, fetches its collaborators,
 * then reads the sender id and group flag from the intent and opens a group or single chat through
 * the SDK client. A tap opens nothing when the add-new-contact flag is set, when no sender is
 * given, or while the call state is not idle.
 */
package me.torrenor.mobilecg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.SystemStatus;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.ISystemStatus;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.util.ContactCacheManager;
import me.torrenor.mobilecg.util.interfaces.IContactCacheManager;

/**
 * 点击通知栏的广播处理
 * 
 * 
 */
@Keep
public class NotifyReceiver extends BroadcastReceiver {

	MainApp app;
	IDBHandler dbHandler;
	ISystemStatus systemStatus;

	IContactCacheManager contactCacheManager;
	private Context context;

	private void init_() {
		app = MainApp.getInstance();
		dbHandler = DBHandler.getInstance_(context);
		init();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Must be assigned before init_, which passes this context to DBHandler.
		this.context = context;
		init_();
		doReceive(context, intent);
	}

	void init() {
		systemStatus = SystemStatus.getInstance_();
		contactCacheManager = ContactCacheManager.getInstance_(app);
	}

	public void doReceive(Context context, Intent intent) {
		String from = intent.getStringExtra("from");
		boolean isGroup = intent.getBooleanExtra("is_group", false);
		boolean isAddNewContact = intent.getBooleanExtra("add_new_contact",
				false);
		// Taps flagged as adding a new contact return here and never reach the chat logic.
		if (isAddNewContact) {

			return;
		}

		// The first two branches are empty, so a missing sender or a non-idle call leaves the tap
		// unhandled; only the final branch opens a chat.
		if (from == null) {
		} else if (CallState.getInstance().isNotIdle()) {
		} else {
			openChat(from, isGroup);
		}
	}

	/**
	 * The isGroup flag selects a group chat or a one-to-one chat for the same id.
	 */
	synchronized void openChat(String from, boolean isGroup) {
		if (isGroup) {
			CGSDKClientImpl.getInstance().enterGroupChat(from);
		} else {
			CGSDKClientImpl.getInstance().enterSingleChat(from);
		}
	}

}
