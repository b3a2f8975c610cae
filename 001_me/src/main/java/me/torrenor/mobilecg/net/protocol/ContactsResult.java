/*
 * Wraps the contact array from the users key. getDuduContacts converts each element and, for
 * contacts the server marks as found by mobile, also stores the given phone number in plain form
 * on the entity.
 */
package me.torrenor.mobilecg.net.protocol;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Arrays;

import me.torrenor.mobilecg.KeepAll;
import me.torrenor.mobilecg.database.entity.DuduContact;

@KeepAll
public class ContactsResult extends BaseResult {


	@JSONField(name = "users")
	private ContactResult[] contacts;

	public ContactResult[] getContacts() {
		return contacts;
	}

	public void setContacts(ContactResult[] contacts) {
		this.contacts = contacts;
	}

	public DuduContact[] getDuduContacts(String phone) {
		if(null == contacts)
			return null;
		DuduContact[] d = new DuduContact[contacts.length];
		for (int i = 0; i < d.length; i++) {
			d[i] = contacts[i].toDuduContact();
			// The null check skips contacts without a uid, which stay null in the output. The same
			// phone value goes on every by-mobile entry.
			if(d[i] != null && contacts[i].isByMobile()) {
				d[i].setMobilePlain(phone);
			}
		}
		return d;
	}

	@Override
	public String toString() {
		return "ContactsResult [contacts=" + Arrays.toString(contacts) + "]";
	}

}
