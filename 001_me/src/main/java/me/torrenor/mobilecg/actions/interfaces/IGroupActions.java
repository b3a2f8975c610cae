/*
 * Declares group management: creating, quitting and deleting groups, adding and removing members,
 * loading groups and member lists, reading group info, changing validation, avatar, name and
 * description, approving members and applying to join. Only getAllGroups returns data; every other
 * method returns void.
 */
package me.torrenor.mobilecg.actions.interfaces;

import java.util.List;

import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.database.entity.GroupContactRecord;

public interface IGroupActions {

    public void createOneNewGroup(String groupTitle, String groupDesc, String avatarUri, boolean joinNeedConfirm, DuduContact[] members);
    public void quitOneGroup(final String groupId);
    public void deleteOneGroup(final String groupId);
    public void addContactsIntoGroup(final DuduContact[] contacts, final String groupId);
    public void addContactIntoGroups(final DuduContact contact, final DuduGroup group);
    /**
     * Overloads the earlier addContactsIntoGroup: the same contact array, but the group is given
     * as a DuduGroup instead of an id string.
     */
    public void addContactsIntoGroup(final DuduContact[] selectedContactArray, final DuduGroup currentGroup);

    // delete contacts
    public void removeContactsFromGroup(final DuduContact[] contactList, final DuduGroup currentGroup);

    // load group and group members
    public void loadAllGroups();
    public void loadContactNotInGroupList(String groupId);

    public void loadGroupContacts(final String groupId, int type);
    /**
     * Receives the member list and the not-in-group list as arguments, and loadManagers is a
     * String, not a boolean.
     */
    public void loadGroupContactsWithGroup(final String loadManagers, List<DuduContact> contactList, List<DuduContact> contactsNotInGroup);
    public void getGroupInfo(String groupId);
        public void getGroupInfoFromServer(final  String groupId);
    public void setGroupNeedValidation(final DuduGroup currentGroup, boolean needAuthen);
    public void approveGroupContact(final String groupId,final GroupContactRecord gcr);
    public void modifyGroupAvatar(final DuduGroup currentGroup, final String uri);
    public void modifyGroupNameAndDescription(final DuduGroup currentGroup, String name, String description);
    public void applyJoinGroup(final DuduGroup currentGroup, String applyMessage);
    public List<DuduGroup> getAllGroups();
}
