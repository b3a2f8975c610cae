/*
 * Wraps the contact array from the board key. getDuduContacts turns it into DuduContact entities
 * in the same order.
 */
package me.torrenor.mobilecg.net.protocol;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Arrays;

import me.torrenor.mobilecg.KeepAll;
import me.torrenor.mobilecg.database.entity.DuduContact;

@KeepAll
public class ContactsCharmResult extends BaseResult {

    @JSONField(name = "board")
    private ContactResult[] contacts;

    public ContactResult[] getContacts() {
        return contacts;
    }

    public void setContacts(ContactResult[] contacts) {
        this.contacts = contacts;
    }

    public DuduContact[] getDuduContacts() {
        if (null == contacts)
            return null;
        // The output has the same length as the input; a contact without a uid leaves null in its
        // slot. A null array element would throw NullPointerException at toDuduContact.
        DuduContact[] d = new DuduContact[contacts.length];
        for (int i = 0; i < d.length; i++) {
            d[i] = contacts[i].toDuduContact();
        }
        return d;
    }

    @Override
    public String toString() {
        return "ContactsResult [contacts=" + Arrays.toString(contacts) + "]";
    }
}
