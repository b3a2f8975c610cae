/*
 * Caches DuduGroup objects by group id, with lookup, store, single removal and clearing.
 */
package me.torrenor.mobilecg.util.interfaces;

import me.torrenor.mobilecg.database.entity.DuduGroup;

public interface IGroupCacheManager {
    DuduGroup getDuduGroup(String groupId);

    void put(String groupId, DuduGroup group);

    void remove(String groupId);

    void removeAll();
}
