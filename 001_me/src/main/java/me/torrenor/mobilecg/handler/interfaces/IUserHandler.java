/*
 * Declares lookups and creation for contacts and groups, keyed by string IDs and returning
 * DuduContact and DuduGroup entities. The variants differ in whether they also query the server
 * asynchronously or report through an ObjectGetter callback.
 */
package me.torrenor.mobilecg.handler.interfaces;

import me.torrenor.mobilecg.database.entity.ContactType;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.handler.ObjectGetter;
import me.torrenor.mobilecg.net.protocol.GroupResult;

public interface IUserHandler {
    /**
     * This form adds a flag for an async server query and a ContactType, while the single-argument
     * getUserInfo overload takes only the ID.
     */
    public DuduContact getUserInfo(String p_strUserID, boolean needAsyncQueryServer, ContactType contactType);

    public DuduGroup getGroupInfo(String p_strGroupID);

    public DuduGroup getGroupFullInfo(String p_strGroupID);

    public DuduGroup getGroupAsyncQueryServer(String p_strGroupID);

    public DuduGroup getGroupInfoWithAsyncCreation(String p_strGroupID, ObjectGetter<DuduGroup> callback);

    public DuduGroup createGroup(String p_strGroupID, boolean p_bIsMyOwn);

    /**
     * Builds a group from a GroupResult instead of a bare ID; both creation methods take an
     * is-my-own flag.
     */
    public DuduGroup createGroupFromGroupResult(GroupResult p_oGroupResult, boolean p_bIsMyOwn);

    public void addContactsIntoGroup(DuduGroup p_oNewDuduGroupObj, String p_strNewUserID, boolean p_bIsAddNewContactsFriend);

    public void updateGroup(DuduGroup p_oDuduGroupObj);

    public DuduContact getContact(String p_strContactId, String p_strGroup);

    public DuduContact readUserFromNet(String p_strUserID);

    public DuduContact getUserInfoAsyncQueryServer(String p_strUserID, ContactType contactType);

    public DuduContact getUserInfo(String p_strUserID);
}
