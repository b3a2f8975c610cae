/*
 * Declares the methods that hand the outcome of group actions to an implementing view. Every
 * method except getDuduGroupContactsWithGroupResp takes an int resultCode. Most also carry the
 * affected group id, group, apply record or contact array, and some carry timeout or expire-time
 * ints.
 */
package me.torrenor.mobilecg.viewinterfaces;

import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.database.entity.DuduGroupContact;
import me.torrenor.mobilecg.database.entity.GroupContactRecord;

public interface IGroupActionView {
    void createGroupResult(int resultCode, DuduGroup group, int expireTime);
    void quitGroupResult(int resultCode, String groupId);
    void deleteGroupResult(int resultCode, String groupId);
    void addGroupContactResult(int resultCode, int timeOut);
    void approveGroupContactResult(GroupContactRecord apply, String approver, int resultCode, int timeOut);
    void removeGroupContactResult(int resultCode);
    void getDuduGroupContactsResp(DuduGroupContact[] contacts, int resultCode);
    void getDuduGroupContactsAllResp(DuduGroupContact[] contacts, int resultCode);
    /**
     * Takes an untyped Object array, so implementers must cast each element themselves.
     */
    void getDuduGroupContactsWithGroupResp(Object[] params);
    void setNeedValidationResp(String groupId, int resultCode, boolean needValidation);
    void modifyGroupAvatarResp(String groupId, int resultCode);
    void modifyGroupNameAndDescriptionResp(String groupId, int resultCode);
    void applyJoinGroupResult(int resultCode);
}
