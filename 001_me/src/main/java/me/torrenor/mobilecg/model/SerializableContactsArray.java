/*
 * Wraps the array without copying it. Serializing the wrapper works only if DuduContact itself is
 * Serializable, or writing the Bundle fails.
 */
package me.torrenor.mobilecg.model;

import java.io.Serializable;

import me.torrenor.mobilecg.database.entity.DuduContact;

/**
 * Carries contacts in a Bundle (GroupContactsFragment.DUDU_CONTACTS_ARG).
 */
public class SerializableContactsArray implements Serializable {
    private DuduContact[] contactsArray;

    public SerializableContactsArray(DuduContact[] contactsArray) {
        this.contactsArray = contactsArray;
    }

    public DuduContact[] getContactsArray() {
        return contactsArray;
    }
}
