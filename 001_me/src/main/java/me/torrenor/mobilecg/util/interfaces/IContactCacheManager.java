/*
 * Caches DuduContact objects by uid, with lookup, store and removal.
 */
package me.torrenor.mobilecg.util.interfaces;

import me.torrenor.mobilecg.database.entity.DuduContact;

public interface IContactCacheManager {
    DuduContact getDuduContact(String uid);

    void put(String uid, DuduContact contact);

    void remove(String uid);
}
