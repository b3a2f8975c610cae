/*
 * Declares a group video member registry split into actors and watchers. Both lists are read by
 * uuid and changed one contact at a time, either at the end or at an index. clearAllMembers
 * empties both lists by uuid. GroupVideoContactsListener instances are added and removed here as
 * well.
 */
package me.torrenor.mobilecg.handler.interfaces;

import java.util.List;

import me.torrenor.mobilecg.database.entity.DuduGroupContact;
import me.torrenor.mobilecg.listener.GroupVideoContactsListener;
import me.torrenor.mobilecg.model.MemberInfo;

public interface IGroupVideoContactsHandler {
    /**
     * Actors come back as MemberInfo while watchers come back as DuduGroupContact, although both
     * are added as DuduGroupContact.
     */
    List<MemberInfo> getAllActors(String uuid);

    List<DuduGroupContact> getAllWatchers(String uuid);

    void addOneActor(DuduGroupContact contact);

    void addOneActor(int index, DuduGroupContact contact);

    void addOneWatcher(DuduGroupContact contact);

    void addOneWatcher(int index, DuduGroupContact contact);

    void removeOneActor(DuduGroupContact contact);

    void removeOneWatcher(DuduGroupContact contact);

    void clearAllMembers(String uuid);

    void addListener(GroupVideoContactsListener listener);

    void removeListener(GroupVideoContactsListener listener);
}
