/*
 * Fills a user placeholder inside a description string with a contact's uid and display name.
 */
package me.torrenor.mobilecg.handler;

import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.handler.interfaces.IStringHandler;

public class StringHandler implements IStringHandler {

	private static StringHandler instance_;

	private StringHandler() {
	}

	public static synchronized StringHandler newInstance_() {
		if (instance_ == null) {
			instance_ = new StringHandler();
		}
		return instance_;
	}

	public static StringHandler getInstance_() {
		if (instance_ == null) {
			return newInstance_();
		}
		return instance_;
	}

	@Override
	public String encodeUserInfoForDesc(String desc, DuduContact duduContact) {
		String uid = duduContact.getDuduUid();
		String nickname = duduContact.getShowName();
		String lastName = duduContact.getRemark();
		String result = "";
		// A non-null remark wins over the show name, even when empty. Example: uid "42", remark
		// "Bo" gives "<uid=42,nickname=Bo>".
		if (lastName != null) {
			result = "<uid=" + uid + ",nickname=" + lastName + ">";
		} else {
			result = "<uid=" + uid + ",nickname=" + nickname + ">";
		}
		// Every "<USERINFO>" occurrence is replaced.
		return desc.replace("<USERINFO>", result);
	}

}
