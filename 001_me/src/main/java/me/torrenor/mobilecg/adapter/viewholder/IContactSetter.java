/*
 * Shared by row types with different base classes, so one call hands over the contact whatever the
 * row's class.
 */
package me.torrenor.mobilecg.adapter.viewholder;

import me.torrenor.mobilecg.database.entity.DuduContact;

/**
 * A one-to-one chat row that is handed the contact of the conversation before it binds.
 */
public interface IContactSetter {

    void setContact(DuduContact contact);
}
