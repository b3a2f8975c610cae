/*
 * Stores one group as a row of an ORMLite table. On top of the inherited BaseContact state (pid,
 * user, setting, account and extra are assigned here but not declared) it adds name, description,
 * ids, creator, avatar, sort key, pin flag, two message sequence counters and join settings.
 * Creation and update times, the member list, video-call info, join-request flag and selection
 * state have no column, so they are not saved in the table, though Java serialization still writes
 * them. The full constructor and setGroupName refresh the sort key through buildPinYinInfo, and
 * search, display name and pinyin initial all read from it. Two groups are equal when both the
 * group id and the owning user match.
 */
package me.torrenor.mobilecg.database.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import me.torrenor.mobilecg.KeepAll;
import me.torrenor.mobilecg.database.entity.interfaces.ShowName;
import me.torrenor.mobilecg.net.protocol.GroupVideoResult;

@DatabaseTable(tableName = "DuduGroup")
@KeepAll
public class DuduGroup extends BaseContact implements Serializable, ShowName {
    /**
     * GROUP_ID is the column for groupId and GROUP_THIRD_ID the column for groupThird, so the
     * column literally named id holds groupThird.
     */
    public static final String GROUP_ID = "v5_id";
    public static final String GROUP_THIRD_ID = "id";
    public static final String GROUP_NAME = "group_name";
    public static final String GROUP_DESP = "group_desp";
    public static final String PINYIN = "pinyin";
    public static final String SETTING = "setting";
    public static final String REGION = "region";
    public static final String IS_TOP = "set_top";
    public static final String GROUP_NEED_VALIDATION = "group_need_validation";
    public static final String MESSAGE_SEQ = "message_seq";
    public static final String MESSAGE_SEQ_RECEIVE = "message_seq_rec";
    public static final String VISIBLE = "VISIBLE";

    public static final String IS_LOAD_CONTACTS = "is_loadcontacts";

    @DatabaseField(columnName = GROUP_NAME)
    private String groupName;

    @DatabaseField(columnName = GROUP_DESP)
    private String groupDesp;

    @DatabaseField(columnName = GROUP_ID)
    private String groupId;

    @DatabaseField(columnName = GROUP_THIRD_ID)
    private String groupThird;

    /**
     * getGroupCreator and getCreatorUid both read this field, and setGroupCreator and
     * setCreatorUid both write it.
     */
    @DatabaseField(columnName = "group_creator")
    private String creatorUid;

    @DatabaseField(columnName = "avatar_url")
    private String avatarUrl;

    /**
     * This is the sort-key column, and buildPinYinInfo writes "#" into it.
     */
    @DatabaseField
    private String pinyin;

    @DatabaseField(columnName = IS_TOP)
    private boolean isTop;


    /**
     * The class only stores these two sequence counters through their setters and never increments
     * either one.
     */
    @DatabaseField(columnName = MESSAGE_SEQ)
    private long messageSeq;

    @DatabaseField(columnName = MESSAGE_SEQ_RECEIVE)
    private long messageSeqRec;

    @DatabaseField(columnName = GROUP_NEED_VALIDATION)
    private boolean needValidation;

    /**
     * This is backed by a column; isLoadContacts and setIsLoadContacts are synchronized on the
     * group, and setLoadContacts writes the same field as well.
     */
    @DatabaseField(columnName = IS_LOAD_CONTACTS)
    private boolean isLoadContacts = false;

    @DatabaseField(columnName = REGION)
    private String region;

    @DatabaseField(columnName = VISIBLE)
    private int visible;

    private long createTime;
    private long updateTime;
    private String members;

    private GroupVideoResult videoCallInfo;

    private boolean isSendRequest;//是否发送过加入群的请求

    /**
     * In-memory selection state, 0 by default, read through getSelectStatus and written through
     * setSelectedStatus.
     */
    private int selectStatue=0;

    /**
     * ORMLite uses this no-argument constructor; pinyin stays null here until getPinyinInitial
     * fills it on first use.
     */
    public DuduGroup() {
        setting = 0;
    }

    /**
     * Copies the given values and ends by setting the sort key, so a group made this way starts
     * with pinyin "#" and not null.
     */
    public DuduGroup(String groupName, String groupId, String creatorUid, String desp, boolean needValidation,
                     String avatarUrl, int setting, String account, String region, String members) {
        this.groupName = groupName;
        this.groupId = groupId;
        this.creatorUid = creatorUid;
        this.groupDesp = desp;
        this.needValidation = needValidation;
        this.avatarUrl = avatarUrl;
        this.setting = setting;
        this.account = account;
        this.region = region;
        this.members = members;
        buildPinYinInfo();
    }


    public void setPid(int pid) {
        this.pid = pid;
    }

    public void buildPinYinInfo() {
        // Every name maps to "#", so the name itself is never read here.
        pinyin = "#";
    }


    public String getGroupName() {

        return groupName;
    }

    public DuduGroup setGroupName(String groupName) {
        this.groupName = groupName;
        // Refreshes the sort key after the name changes; a later setPinyin call can still override
        // it.
        buildPinYinInfo();
        return this;
    }

    public String getGroupDesp() {
        return groupDesp;
    }

    public DuduGroup setGroupDesp(String groupDesp) {
        this.groupDesp = groupDesp;
        return this;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupCreator() {
        return creatorUid;
    }

    public DuduGroup setGroupCreator(String groupCreator) {
        this.creatorUid = groupCreator;
        return this;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public DuduGroup setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
        return this;
    }


    @Override
    public String getPinyin() {
        return pinyin;
    }

    public DuduGroup setPinyin(String pinyin) {
        this.pinyin = pinyin;
        return this;
    }

    public DuduGroup setSetting(int setting) {
        this.setting = setting;
        return this;
    }

    public boolean isTop() {
        return isTop;
    }

    public DuduGroup setTop(boolean top) {
        isTop = top;
        return this;
    }


    public DuduGroup setUser(String user) {
        this.user = user;
        return this;
    }

    public long getMessageSeq() {
        return messageSeq;
    }

    public DuduGroup setMessageSeq(long messageSeq) {
        this.messageSeq = messageSeq;
        return this;
    }

    public long getMessageSeqRec() {
        return messageSeqRec;
    }

    public DuduGroup setMessageSeqRec(long messageSeqRec) {
        this.messageSeqRec = messageSeqRec;
        return this;
    }

    public boolean isNeedValidation() {
        return needValidation;
    }

    public void setNeedValidation(boolean needValidation) {
        this.needValidation = needValidation;
    }

    public synchronized boolean isLoadContacts() {
        return isLoadContacts;
    }

    public synchronized void setIsLoadContacts(boolean isLoadContacts) {
        this.isLoadContacts = isLoadContacts;
    }

    public GroupVideoResult getVideoCallInfo() {
        return videoCallInfo;
    }

    public void setVideoCallInfo(GroupVideoResult videoCallInfo) {
        this.videoCallInfo = videoCallInfo;
    }

    public DuduGroup setGroupId(String groupId) {
        this.groupId = groupId;
        return this;
    }

    public String getGroupThird() {
        return groupThird;
    }

    public DuduGroup setGroupThird(String groupThird) {
        this.groupThird = groupThird;
        return this;
    }

    public String getCreatorUid() {
        return creatorUid;
    }

    public DuduGroup setCreatorUid(String creatorUid) {
        this.creatorUid = creatorUid;
        return this;
    }

    public void setLoadContacts(boolean loadContacts) {
        isLoadContacts = loadContacts;
    }

    public String getMembers() {
        return members;
    }

    public DuduGroup setMembers(String members) {
        this.members = members;
        return this;
    }

    public long getCreateTime() {
        return createTime;
    }

    public DuduGroup setCreateTime(long createTime) {
        this.createTime = createTime;
        return this;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public DuduGroup setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
        return this;
    }

    /**
     * Measures the group by writing it with Java serialization into an in-memory buffer and
     * returning the byte count, in-memory fields included. Any exception during writing, such as a
     * field value that is not Serializable, returns 0. Both streams are closed in finally, and a
     * failure while closing is only printed.
     */
    public int getObjectSize() {
        ByteArrayOutputStream bo = null;
        ObjectOutputStream oo = null;
        try {
            bo = new ByteArrayOutputStream();
            oo = new ObjectOutputStream(bo);
            oo.writeObject(this);
            return bo.size();
        } catch (Exception ex) {
            return 0;
        } finally {
            try {
                if (null != bo) {
                    bo.close();
                }
                if (null != oo) {
                    oo.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setSelectedStatus(int selectedStatues) {
        this.selectStatue = selectedStatues;
    }

    public int getSelectStatus() {
        return selectStatue;
    }

    @Override
    public boolean isGroup() {
        // Always true here, while a conversation derives the same flag from its type.
        return true;
    }

    public boolean isSendRequest() {
        return isSendRequest;
    }

    public void setIsSendRequest(boolean isSendRequest) {
        this.isSendRequest = isSendRequest;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    /**
     * Two groups are equal when groupId and user both match. Precondition: this object's groupId
     * and user are non-null, since equals is called on them directly.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DuduGroup duduGroup = (DuduGroup) o;

        if (!groupId.equals(duduGroup.groupId)) return false;
        return user.equals(duduGroup.user);

    }

    @Override
    public String toString() {
        // Leaves out region, visibility, times, video info, the join-request flag and selection
        // state.
        return "DuduGroup{" +
                "user='" + user + '\'' +
                ", pid=" + pid +
                ", groupName='" + groupName + '\'' +
                ", groupDesp='" + groupDesp + '\'' +
                ", groupId='" + groupId + '\'' +
                ", creatorUid='" + creatorUid + '\'' +
                ", avatarUrl='" + avatarUrl + '\'' +
                ", pinyin='" + pinyin + '\'' +
                ", setting=" + setting +
                ", isTop=" + isTop +
                ", messageSeq=" + messageSeq +
                ", messageSeqRec=" + messageSeqRec +
                ", needValidation=" + needValidation +
                ", isLoadContacts=" + isLoadContacts +
                ", members='" + members + '\'' +
                '}';
    }

    @Override
    public String getBaseId() {
        // The base id is groupId, not groupThird or pid.
        return this.groupId;
    }

    /**
     * Lower-cases the query once, then tries the inherited fitWord against the group name and then
     * the sort key, returning true on the first match. A null searchText fails at toLowerCase.
     */
    public boolean fitSearch(String searchText) {
        searchText = searchText.toLowerCase();
        if (fitWord(groupName, searchText)) {
            return true;
        }
        if (fitWord(pinyin, searchText)) {
            return true;
        }
        return false;
    }


    @Override
    public String getShowName() {
        return groupName;
    }

    @Override
    public String getPinyinInitial() {
        // Rebuilds the key lazily when it is null, for example after the no-argument constructor
        // or setPinyin(null), so the result is "#" rather than null.
        if (pinyin == null) {
            buildPinYinInfo();
        }
        return getPinyin();
    }
}
