/*
 * Stores one group membership as a row of an ORMLite table. The row records which contact belongs
 * to which group, both by uid and by a foreign reference to the contact's row. It also keeps the
 * member's role, member type, group nickname, inviter, application message and add/modify times.
 * Display name and sort keys come from the group nickname when one is set and otherwise from the
 * linked contact, so the contact must be present before they are read. Equality and hashing use
 * only groupId and contactId, so a hash-based collection keeps one entry per member per group
 * whatever the other fields hold.
 */
package me.torrenor.mobilecg.database.entity;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import me.torrenor.mobilecg.KeepAll;
import me.torrenor.mobilecg.database.entity.interfaces.ShowName;

@DatabaseTable(tableName = "DuduGroupContact")
@KeepAll
public class DuduGroupContact implements Serializable, ShowName {

    public static final String GROUP_ID = "group_id";
    public static final String CONTACT_ID = "contact_id";

    public static final String SETTING = "setting";
    public static final String PERSON_TYPE = "person_type";
    public static final String ADD_TIME = "add_time";
    public static final String MODIFY_TIME = "modify_time";
    public static final String USER = "user";
    public static final String INVITER = "inviter";
    public static final String ROLE = "role";
    public static final String APPLY_MESSAGE = "apply_message";
    /**
     * SEQ is the column that stores innerId.
     */
    public static final String SEQ = "seq";
    @DatabaseField(columnName = USER)
    private String user;

    @DatabaseField(generatedId = true)
    private int pid;

    @DatabaseField(columnName = GROUP_ID)
    private String groupId;

    @DatabaseField(columnName = CONTACT_ID)
    private String contactId;

    /**
     * This is a foreign reference to the contact row's pid, and ORMLite reloads the whole contact
     * whenever a member row is read. getShowName and both pinyin getters dereference it when there
     * is no nickname.
     */
    @DatabaseField(foreign = true, foreignColumnName = "pid", foreignAutoRefresh = true)
    private DuduContact contact;

    @DatabaseField
    private int setting;

    @DatabaseField(columnName = SEQ)
    private int innerId;

    @DatabaseField
    private String groupNickName;

    /**
     * The JSON key user_type fills this member-type enum.
     */
    @JSONField(name = "user_type")
    @DatabaseField(columnName = PERSON_TYPE)
    private GroupContactType personType;

    @DatabaseField(columnName = INVITER)
    private String inviter; // 表示哪个用户邀请了当前用户

    @DatabaseField(columnName = APPLY_MESSAGE)
    protected String applyMessage;

    @DatabaseField(columnName = ADD_TIME)
    private long addTime;

    @DatabaseField(columnName = MODIFY_TIME)
    private long modifyTime;

    @DatabaseField(columnName = ROLE)
    private int role;

    private String groupName = null;

    private boolean selectedAsWatcher = false;

    private static int count = 0;

    /**
     * ORMLite creates rows through this no-argument constructor.
     */
    public DuduGroupContact() {
    }

    /**
     * Precondition: group and contact are non-null and the contact has a uid. Role is 2 when that
     * uid equals the group's creator and 0 otherwise; for a group created by "u1", the member
     * built for "u1" gets 2. pid, user and the times stay unset until they are assigned.
     */
    public DuduGroupContact(DuduGroup group, DuduContact contact) {
        this.groupId = group.getGroupId();
        this.contact = contact;
        this.contactId = contact.getDuduUid();
        // 2: creator, 0: member
        if (contact.getDuduUid().equals(group.getGroupCreator())){
            setRole(2);
        }else{
            setRole(0);
        }
    }

    @Override
    public String getShowName() {
        // TextUtils.isEmpty treats null and "" alike, so an empty nickname also falls through to
        // the contact's name.
        if (!TextUtils.isEmpty(groupNickName)) {
            return groupNickName;
        }
        return contact.getShowName();
    }

    /**
     * Follows getShowName: without a group nickname it is the contact's pinyin. A nickname's
     * pinyin is "#", as every name's is (DuduContact, DuduGroup). getPinyinInitial follows the
     * same rule.
     */
    @Override
    public String getPinyin() {
        if (TextUtils.isEmpty(groupNickName)) {
            return contact.getPinyin();
        } else {
            return "#";
        }
    }

    @Override
    public String getPinyinInitial() {
        if (TextUtils.isEmpty(groupNickName)) {
            return contact.getPinyinInitial();
        } else {
            return "#";
        }
    }


    public boolean isSelectedAsWatcher() {
        return selectedAsWatcher;
    }

    public void setSelectedAsWatcher(boolean selectedAsWatcher) {
        this.selectedAsWatcher = selectedAsWatcher;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public DuduContact getContact() {
        return contact;
    }

    /**
     * Setting the contact object does not change contactId, and contactId is what equals and
     * hashCode compare.
     */
    public void setContact(DuduContact contactId) {
        this.contact = contactId;
    }

    public int getSetting() {
        return setting;
    }

    public void setSetting(int setting) {
        this.setting = setting;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getGroupNickName() {
        return groupNickName;
    }

    public void setGroupNickName(String groupNickName) {
        this.groupNickName = groupNickName;
    }

    public int getInnerId() {
        return innerId;
    }

    public void setInnerId(int innerId) {
        this.innerId = innerId;
    }

    public GroupContactType getPersonType() {
        return personType;
    }

    public void setPersonType(GroupContactType personType) {
        this.personType = personType;
    }

    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getInviter() {
        return inviter;
    }

    public void setInviter(String inviter) {
        this.inviter = inviter;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public void setApplyMessage(String applyMessage) {
        this.applyMessage = applyMessage;
    }

    public String getApplyMessage() {
        return applyMessage;
    }

    /**
     * Null-safe comparison: two rows match when both groupId values are null or equal and the same
     * holds for contactId; pid, user and role are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DuduGroupContact that = (DuduGroupContact) o;

        if (groupId != null ? !groupId.equals(that.groupId) : that.groupId != null) return false;
        return contactId != null ? contactId.equals(that.contactId) : that.contactId == null;

    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, using the usual multiplier 31 and
        // counting null as 0; with both fields null the hash is 0.
        int result = groupId != null ? groupId.hashCode() : 0;
        result = 31 * result + (contactId != null ? contactId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Leaves out inviter, role, application message, times and the in-memory fields.
        return "DuduGroupContact{" +
                "user='" + user + '\'' +
                ", pid=" + pid +
                ", groupId='" + groupId + '\'' +
                ", contactId='" + contactId + '\'' +
                ", contact=" + contact +
                ", setting=" + setting +
                ", innerId=" + innerId +
                ", groupNickName='" + groupNickName + '\'' +
                ", personType=" + personType +
                '}';
    }
}
