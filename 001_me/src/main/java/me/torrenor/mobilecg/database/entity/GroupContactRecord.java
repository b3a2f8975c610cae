/*
 * ORMLite entity recording one join request or invitation for a group, with its state, message and
 * times. The group-and-contact constructor fills the group id, the contact reference and the
 * contact uid together, so the contact_id column matches the foreign contact. Code that uses the
 * setters must keep those two matched itself. Query code uses the public column-name constants, so
 * they must match the annotations here. The constructor does not set the user, state, times or
 * visibility.
 */
package me.torrenor.mobilecg.database.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import me.torrenor.mobilecg.KeepAll;

/**
 * One request to join a group (applied for, or invited by someone), keyed by groupId, contactId
 * and inviter and scoped by user. DBHandler queries and updates it by these column names.
 */
@DatabaseTable(tableName = "GroupContactRecord")
@KeepAll
public class GroupContactRecord {

    public static final String USER = "user";
    public static final String GROUP_ID = "group_id";
    public static final String CONTACT_ID = "contact_id";
    public static final String INVITER = "inviter";
    public static final String APPROVED = "approved";
    public static final String PERSON_TYPE = "person_type";
    public static final String APPLY_MESSAGE = "apply_message";
    public static final String ADD_TIME = "add_time";
    public static final String MODIFY_TIME = "modify_time";
    /**
     * Upper case like DuduGroup.VISIBLE; ORMLite finds columns by name whatever the case.
     */
    public static final String VISIBLE = "VISIBLE";

    /**
     * Generated by the database on create; stays 0 on a new object until then.
     */
    @DatabaseField(generatedId = true)
    private int pid;

    /**
     * Scopes the record to an account; neither constructor sets it, so setUser must be called for
     * queries by user to find the record.
     */
    @DatabaseField(columnName = USER)
    private String user;

    @DatabaseField(columnName = GROUP_ID)
    private String groupId;

    /**
     * Holds the contact's uid so that rows can be matched by contact through this column alone.
     */
    @DatabaseField(columnName = CONTACT_ID)
    private String contactId;

    /**
     * Stores the contact's pid; foreignAutoRefresh loads the full DuduContact when the row is
     * read.
     */
    @DatabaseField(foreign = true, foreignColumnName = "pid", foreignAutoRefresh = true)
    private DuduContact contact;

    /**
     * "" when nobody invited the contact (an application), so queries can match it with eq.
     */
    @DatabaseField(columnName = INVITER)
    private String inviter;

    /**
     * Uid of the admin who approved the request.
     */
    @DatabaseField(columnName = APPROVED)
    private String approved;

    /**
     * Stored by enum name, so renaming a GroupContactType constant leaves stored values that no
     * longer match any constant.
     */
    @DatabaseField(columnName = PERSON_TYPE)
    private GroupContactType contactType;

    @DatabaseField(columnName = APPLY_MESSAGE)
    private String applyMessage;

    /**
     * addTime and modifyTime are plain longs that stay zero until their setters are called; no
     * unit is enforced here.
     */
    @DatabaseField(columnName = ADD_TIME)
    private long addTime;

    @DatabaseField(columnName = MODIFY_TIME)
    private long modifyTime;

    @DatabaseField(columnName = VISIBLE)
    private int visible;

    /**
     * ORMLite needs this no-argument constructor to build objects from table rows.
     */
    public GroupContactRecord() {
    }

    /**
     * group and contact must be non-null.
     */
    public GroupContactRecord(DuduGroup group, DuduContact contact, String inviter, String applyMessage) {
        // Reads from group and contact at once, so a null argument throws NullPointerException
        // here.
        this.groupId = group.getGroupId();
        this.contact = contact;
        // Copied from the contact when the object is built; a later setContact call does not
        // refresh contactId.
        this.contactId = contact.getDuduUid();
        this.inviter = inviter;
        this.applyMessage = applyMessage;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    /**
     * Returns the auto-refreshed contact for rows read from the table, or the object passed in for
     * records built in memory.
     */
    public DuduContact getContact() {
        return contact;
    }

    public void setContact(DuduContact contact) {
        this.contact = contact;
    }

    public String getInviter() {
        return inviter;
    }

    public void setInviter(String inviter) {
        this.inviter = inviter;
    }

    public GroupContactType getContactType() {
        return contactType;
    }

    public void setContactType(GroupContactType contactType) {
        this.contactType = contactType;
    }

    public void setApplyMessage(String applyMessage) {
        this.applyMessage = applyMessage;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        // Prints the ids and the state only; the contact, message, times and visibility are left
        // out.
        return "GroupContactRecord{" +
                "user='" + user + '\'' +
                ", pid=" + pid +
                ", groupId='" + groupId + '\'' +
                ", contactId='" + contactId + '\'' +
                ", inviter='" + inviter + '\'' +
                ", approved='" + approved + '\'' +
                ", contactType=" + contactType +
                '}';
    }
}
