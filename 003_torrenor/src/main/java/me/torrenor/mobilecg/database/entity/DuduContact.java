/*
 * Models one contact as both an ORMLite row of the DuduContact table and a fastjson object, with
 * column and JSON names set per field by annotations. A display name is picked from remark
 * nickname, remark and nickname, and the pinyin fields and fitSearch are built on it. Two contacts
 * match by duduUid, and getBaseId returns that uid. Java serialization measures the object and
 * makes deep copies. toCallInfo and setCallInfo copy the uid, nickname, avatar, country code and
 * mobile to and from a CallInfo.
 */
package me.torrenor.mobilecg.database.entity;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import me.torrenor.mobilecg.KeepAll;
import me.torrenor.mobilecg.constant.SettingType;
import me.torrenor.mobilecg.database.entity.interfaces.ShowName;
import me.torrenor.mobilecg.model.CallInfo;

@DatabaseTable(tableName = "DuduContact")
@KeepAll
public class DuduContact extends BaseContact implements Serializable,ShowName {
    /**
     * A fixed serialVersionUID keeps the Java serialized form, as used by getObjectSize and
     * deepClone, stable while this class stays compatible.
     */
    private static final long serialVersionUID = 4544564741373831551L;
    /**
     * Values for contactFrom; new contacts start as CONTACT_FROM_CG.
     */
    public static final int CONTACT_FROM_CG = 0;
    public static final int CONTACT_FROM_LOCAL = 1;
    /**
     * Column-name constants; some columns below use literals with the same text ("number",
     * "create_time", "is_local"), so a constant and its literal must change together.
     */
    public static final String UID = "dudu_user_id";
    public static final String NUMBER = "number";
    public static final String NICKNAME = "dudu_nickname";
    public static final String PINYIN = "pinyin";
    public static final String PERSON_TYPE = "person_type";
    public static final String COUNTRY_CODE = "country_code";
    public static final String REMARK = "remark";
    public static final String USER = "user";
    public static final String REMARK_NICKNAME = "remark_nickname";
    public static final String CREATE_TIME = "create_time";
    public static final String GENDER="gender";
    public static final String MESSAGE_SEQ = "message_seq";
    public static final String MESSAGE_SEQ_RECEIVE = "message_seq_rec";
    public static final String NEED_UPDATE = "need_update";
    public static final String SOURCE = "source";
    public static final String IS_LOCAL = "is_local";
    public static final String IS_TOP = "set_top";
    public static final String THIRDID = "third_id";

    /**
     * Arrives as JSON key id and is stored in column dudu_user_id; hashCode, equals, isSecretary
     * and getBaseId all read it.
     */
    @JSONField(name = "id")
    @DatabaseField(columnName = UID)
    private String duduUid;

    /**
     * May be null; getDuduNickname turns null into "", but getShowName and toCallInfo read this
     * field directly.
     */
    @JSONField(name = "nickname")
    @DatabaseField(columnName = NICKNAME)
    private String duduNickname;

    /**
     * Column only, with no JSONField annotation.
     */
    @DatabaseField(columnName = THIRDID)
    private String thirdId;
    /**
     * 社交属性
     */
    @JSONField(name = "sex")
    @DatabaseField(columnName = GENDER)
    private int sex;

    /**
     * 备注
     */
    @DatabaseField(columnName = REMARK)
    private String remark;

    /**
     * Column name comes from the field name; buildPinYinInfo fills it from the show name, and
     * getPinyin reports an empty value as "#".
     */
    @DatabaseField()
    private String pinyin;

    /**
     * Built on demand: getPinyinInitial calls buildPinYinInfo when this is null.
     */
    @DatabaseField(columnName = "pinyin_initial")
    private String pinyinInitial;
    
    /**
     * Built from the nickname, not the show name; fitSearch checks it last.
     */
    @DatabaseField(columnName = "nickname_pinyin")
    private String nicknamePinyin;

    /**
     * 头像
     */
    @JSONField(name = "avatar_url")
    @DatabaseField(columnName = "avatar_url")
    private String avatarUrl;

    /**
     * 手机号
     */
    @JSONField(name = "mobile")
    @DatabaseField(columnName = "number")
    private String mobile;

    /**
     * 国际码
     */
    @JSONField(name = "countrycode")
    @DatabaseField(columnName = COUNTRY_CODE)
    private String countryCode;

    /**
     * 嘟嘟用户类型
     */
    @JSONField(name = "user_type")
    @DatabaseField(columnName = PERSON_TYPE)
    private ContactType personType;

    /**
     * 是否置顶
     */
    @DatabaseField(columnName = IS_TOP)
    private boolean isTop;

    /**
     * 拉黑时间
     */
    @JSONField(name = "hide_time")
    public String blockTime;

    /**
     * blockTime and appUserName carry only JSON names and no DatabaseField, so they are not stored
     * in the table.
     */
    @JSONField(name = "app_user_name")
    public String appUserName;

    /**
     * An int flag read by both isMobileVerified and getMobileVerified, which return the same
     * value.
     */
    @JSONField(name = "mobile_verify")
    @DatabaseField(columnName = "mobile_verify")
    private int mobileVerified;

    @JSONField(name = "public_key")
    @DatabaseField(columnName = "public_key")
    private String publicKey;

    /**
     * The two session keys are stored in columns and set only through their setters in this class.
     */
    @DatabaseField(columnName = "session_send_key")
    private String sessionSendKey;

    @DatabaseField(columnName = "session_receive_key")
    private String sessionReceiveKey;
    
    /**
     * Stored under the literal "is_local", the same text as IS_LOCAL; a new contact starts as not
     * local.
     */
    @DatabaseField(columnName = "is_local")
    private boolean isLocal=false;

    @DatabaseField(columnName = "mobile_plain")
    private String mobilePlain;

    /**
     * 备注姓名
     */
    @JSONField(name = "remark_nickname")
    @DatabaseField(columnName = REMARK_NICKNAME)
    private String remarkNickName;

    /**
     * Written only through setCreateTime; this class has no getter for it.
     */
    @DatabaseField(columnName = "create_time")
    private String createTime;

    /**
     * Two separate long counters in columns MESSAGE_SEQ and MESSAGE_SEQ_RECEIVE; only their
     * setters change them.
     */
    @DatabaseField(columnName = MESSAGE_SEQ)
    private long messageSeq;

    @DatabaseField(columnName = MESSAGE_SEQ_RECEIVE)
    private long messageSeqRec;

    /**
     * Stored flag, set through the void setNeedUpdate, so it cannot be chained.
     */
    @DatabaseField(columnName = NEED_UPDATE)
    private boolean needUpdate;

    /**
     * Stored in the table, unlike contactFrom, which lives only on the object and in its Java
     * serialized copies.
     */
    @DatabaseField(columnName = SOURCE)
    private int source;

    /**
     * 邀请人
     */
    private String inviter;

    /**
     * 备注姓名优先
     */
    @Override
    public String getShowName() {
        // The first non-empty of remarkNickName, remark and duduNickname wins, else "". For
        // example remarkNickName "" and remark "Bob" give "Bob". The result is never null.
        if (!TextUtils.isEmpty(remarkNickName)) {
            return remarkNickName;
        }

        if (!TextUtils.isEmpty(remark)) {
            return remark;
        }

        return !TextUtils.isEmpty(duduNickname) ? duduNickname : "";
    }

    /**
     * keyword must be non-null because it is lowercased first; the nickname, show name, pinyin and
     * nicknamePinyin are then tried in that order, and the first match returns true.
     */
    public boolean fitSearch(String keyword) {
        keyword = keyword.toLowerCase();
        if (this.fitWord(getDuduNickname(), keyword)) {
            return true;
        }
        if (this.fitWord(getShowName(), keyword)) {
            return true;
        }
        if (this.fitWord(pinyin, keyword)) {
            return true;
        }
        if (this.fitWord(nicknamePinyin, keyword)) {
            return true;
        }
        return false;
    }

    public String getRemarkNickName() {
        return remarkNickName;
    }

    /**
     * The show name may change with the remark nickname, so the pinyin fields are rebuilt at once.
     */
    public DuduContact setRemarkNickName(String remarkNickName) {
        this.remarkNickName = remarkNickName;
        this.buildPinYinInfo();
        return this;
    }

    /**
     * 首字母
     */
    private String belong = "#";

    /**
     * pageNum and positionOfPage have no DatabaseField and are not stored; setPosition sets both
     * at once.
     */
    private int pageNum;

    private int positionOfPage;

    /**
     * The UI state fields from here on are not stored in the table. They are not transient either,
     * so deepClone copies them.
     */
    private int selectStatus = 0;

    private boolean anchor = false;

    private boolean isDeleting = false;

    private boolean showAsFavi = false;

    /**
     * Defaults to CONTACT_FROM_CG.
     */
    private int contactFrom = CONTACT_FROM_CG;

    /**
     * score and totalScore start at 0 and change only through their setters.
     */
    private int score = 0;
    private int totalScore = 0;

    public int getTotalScore() {
        return totalScore;
    }

    public int getScore() {
        return score;
    }

    public DuduContact setScore(int score) {
        this.score = score;
        return this;
    }

    public DuduContact setTotalScore(int totalScore) {
        this.totalScore = totalScore;
        return this;
    }

    public int getContactFrom() {
        return contactFrom;
    }

    public DuduContact setContactFrom(int contactFrom) {
        this.contactFrom = contactFrom;
        return this;
    }

    public boolean isShowAsFavi() {
        return showAsFavi;
    }

    public DuduContact setShowAsFavi(boolean showAsFavi) {
        this.showAsFavi = showAsFavi;
        return this;
    }

    /**
     * The next setters write fields of BaseContact and return this, so they can be chained with
     * this class's own setters.
     */
    public DuduContact setPid(int pid) {
        this.pid = pid;
        return this;
    }

    public DuduContact setPublicKey(String publicKey) {
        this.publicKey = publicKey;
        return this;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public DuduContact setExtra(String extra) {
        this.extra = extra;
        return this;
    }

    public DuduContact setAddTime(long addTime) {
        this.addTime = addTime;
        return this;
    }

    public DuduContact setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
        return this;
    }

    public DuduContact setAccount(String account) {
        this.account = account;
        return this;
    }

    public DuduContact setSessionReceiveKey(String sessionReceiveKey) {
        this.sessionReceiveKey = sessionReceiveKey;
        return this;
    }

    public DuduContact setSessionSendKey(String sessionSendKey) {
        this.sessionSendKey = sessionSendKey;
        return this;
    }

    public String getSessionSendKey() {
        return sessionSendKey;
    }

    public String getSessionReceiveKey() {
        return sessionReceiveKey;
    }

    /**
     * Despite its name this returns the int flag, not a boolean; it gives the same value as
     * getMobileVerified.
     */
    public int isMobileVerified() {
        return mobileVerified;
    }

    public DuduContact setMobileVerified(int mobileVerified) {
        this.mobileVerified = mobileVerified;
        return this;
    }

    /**
     * Clears the inherited setting bits, so isFavi and isValidDuduFriend start from 0 until
     * setSetting is called.
     */
    public DuduContact() {
        this.setting = 0;
    }

    /**
     * pinyin and pinyinInitial come from the show name, nicknamePinyin from the nickname.
     * setDuduNickname does not call this, so nicknamePinyin stays stale until this runs again.
     */
    public DuduContact buildPinYinInfo() {
        String[] nicknamePinyin = this.getPinyin(this.getDuduNickname());
        String[] remarkNamePinyin = this.getPinyin(this.getShowName());
        this.pinyin = remarkNamePinyin[0];
        this.pinyinInitial = remarkNamePinyin[1];
        this.nicknamePinyin = nicknamePinyin[0];
        return this;
    }

    /**
     * Returns a pair of full form and initial; as written both entries are "#" for any name, so
     * every field built by buildPinYinInfo holds "#".
     */
    private String[] getPinyin(String name) {

        String[] pinyin = new String[2];
        pinyin[0] = "#";
        pinyin[1] = "#";
        return pinyin;

    }

    public String getCountryCode() {
        return countryCode;
    }

    public DuduContact setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    public String getDuduUid() {
        return duduUid;
    }

    public DuduContact setDuduUid(String duduUid) {
        this.duduUid = duduUid;
        return this;
    }

    /**
     * Maps null to "" so that callers such as fitSearch never receive null.
     */
    public String getDuduNickname() {
        if (null == duduNickname) {
            return "";
        }
        return duduNickname;
    }

    public DuduContact setDuduNickname(String duduNickname) {
        this.duduNickname = duduNickname;
        return this;
    }

    public int getSex() {
        return sex;
    }

    /**
     * A null gender is stored as Gender.UNKNOWN.ordinal(); otherwise Gender.getType() is stored,
     * so the field holds an int, not the enum.
     */
    public DuduContact setSex(Gender sex) {
        if (null == sex) {
            this.sex = Gender.UNKNOWN.ordinal();
        } else {
            this.sex = sex.getType();
        }
        return this;
    }

    public DuduContact setPinyin(String pinyin) {
        this.pinyin = pinyin;
        return this;
    }

    @Override
    public String getPinyin() {
        // Reports both null and "" as "#", so getFirstLetter always gets at least one character.
        if (TextUtils.isEmpty(pinyin)) {
            return "#";
        }
        return pinyin;
    }

    @Override
    public String getPinyinInitial() {
        // Only null triggers the rebuild; an empty string set through setPinyinInitial is returned
        // as is.
        if (pinyinInitial == null) {
            this.buildPinYinInfo();
        }
        return pinyinInitial;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public DuduContact setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
        return this;
    }

    public ContactType getPersonType() {
        return personType;
    }

    public DuduContact setPersonType(ContactType personType) {
        this.personType = personType;
        return this;
    }

    /**
     * transient, so Java serialization skips it; a deepClone copy has it null and falls back to
     * the show name.
     */
    private transient Spannable spanableNickName;

    public Spannable getSpanableNickName() {
        // TextUtils.isEmpty treats a null or zero-length span as empty; a new SpannableString of
        // the show name is made on each such call and is not cached.
        return (TextUtils.isEmpty(spanableNickName) ? new SpannableString(
                this.getShowName()) : spanableNickName);
    }

    public DuduContact setSpanableNickName(Spannable spanableNickName) {
        this.spanableNickName = spanableNickName;
        return this;
    }

    public DuduContact setSetting(int setting) {
        this.setting = setting;
        return this;
    }

    public boolean isTop() {
        return isTop;
    }

    public DuduContact setTop(boolean isTop) {
        this.isTop = isTop;
        return this;
    }

    public int getPageNum() {
        return pageNum;
    }

    public DuduContact setPageNum(int pageNum) {
        this.pageNum = pageNum;
        return this;
    }

    public int getPositionOfPage() {
        return positionOfPage;
    }

    public DuduContact setPositionOfPage(int positionOfPage) {
        this.positionOfPage = positionOfPage;
        return this;
    }

    public String getThirdId() {
        return thirdId;
    }

    public DuduContact setThirdId(String thirdId) {
        this.thirdId = thirdId;
        return this;
    }

    public DuduContact setPosition(int pages, int position) {
        this.pageNum = pages;
        this.positionOfPage = position;
        return this;
    }

    /**
     * Takes the first character of getPinyin, for example "zhang" gives "z" and an empty pinyin
     * gives "#".
     */
    public String getFirstLetter() {
        String pinyin = getPinyin();
        return TextUtils.isEmpty(pinyin) ? "" : pinyin.substring(0, 1);
    }

    public boolean isAnchor() {
        return anchor;
    }

    public DuduContact setAnchor(boolean anchor) {
        this.anchor = anchor;
        return this;
    }

    public int getSelectStatus() {
        return selectStatus;
    }

    public DuduContact setSelectStatus(int selectStatus) {
        this.selectStatus = selectStatus;
        return this;
    }

    @Override
    public int hashCode() {
        // duduUid must be set before the contact goes into a hash-based collection, or this call
        // throws NullPointerException.
        return this.getDuduUid().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean cmp = false;
        if (o instanceof DuduContact) {
            DuduContact contact = (DuduContact) o;
            // The uids are compared ignoring case. The other contact's uid must be non-null
            // because it is the receiver; a null uid on this side only gives false.
            cmp = contact.getDuduUid().equalsIgnoreCase(this.getDuduUid());
        }
        return cmp;
    }

    public boolean isDeleting() {
        return isDeleting;
    }

    public DuduContact setDeleting(boolean isDeleting) {
        this.isDeleting = isDeleting;
        return this;
    }

    public String getBelong() {
        return belong;
    }

    public DuduContact setBelong(String belong) {
        this.belong = belong;
        return this;
    }

    /**
     * Derived from the setting bits through SettingType, apart from the separate showAsFavi flag.
     */
    public boolean isFavi() {
        return SettingType.isStar(setting);
    }

    /**
     * Writes this object with Java serialization into memory and returns the byte count of the
     * buffer. Any failure, such as a field value that is not serializable, makes it return 0.
     */
    public int getObjectSize() {
        ByteArrayOutputStream byteOut = null;
        ObjectOutputStream objectOut = null;
        try {
            byteOut = new ByteArrayOutputStream();
            objectOut = new ObjectOutputStream(byteOut);
            objectOut.writeObject(this);

            // The return value is taken before the finally block closes the streams.
            return byteOut.size();
        } catch (Exception ex) {

        } finally {
            try {
                if (null != byteOut)
                    byteOut.close();
                if (null != objectOut)
                    objectOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * Makes a copy by serializing to a byte array and reading it back, so field objects are new
     * copies, not shared. It returns null if any step throws, and the transient span comes back
     * null.
     */
    public DuduContact deepClone() {
        ByteArrayOutputStream byteOut = null;
        ObjectOutputStream objectOut = null;
        ByteArrayInputStream byteIn = null;
        ObjectInputStream objectIn = null;
        try {
            byteOut = new ByteArrayOutputStream();
            objectOut = new ObjectOutputStream(byteOut);
            objectOut.writeObject(this);

            byteIn = new ByteArrayInputStream(byteOut.toByteArray());
            objectIn = new ObjectInputStream(byteIn);
            return (DuduContact) objectIn.readObject();
        } catch (Exception ex) {

        } finally {
            try {
                if (null != byteOut)
                    byteOut.close();
                if (null != objectOut)
                    objectOut.close();
                if (null != byteIn)
                    byteIn.close();
                if (null != objectIn)
                    objectIn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public String getRemark() {
        return remark;
    }

    public DuduContact setRemark(String remark) {
        this.remark = remark;
        this.buildPinYinInfo();
        return this;
    }

    public DuduContact setUser(String user) {
        this.user = user;
        return this;
    }

    /**
     * A contact whose setting has the black flag is never valid. Otherwise only NORMAL,
     * REQUEST_APPROVE and SYSTEM pass, and a null personType fails.
     */
    public boolean isValidDuduFriend() {
        if (SettingType.isBlack(this.getSetting())) {
            return false;
        }

        return personType == ContactType.NORMAL
                || personType == ContactType.REQUEST_APPROVE
                || personType == ContactType.SYSTEM;
    }

    /**
     * Copies just the five fields that setCallInfo reads back, so a round trip keeps those five
     * fields and nothing else.
     */
    public CallInfo toCallInfo() {
        return (new CallInfo())
                .setId(duduUid)
                .setNickname(duduNickname)
                .setMobile(mobile)
                .setCountrycode(countryCode)
                .setAvatar_url(avatarUrl);
    }

    @Override
    public String toString() {
        // Leaves out thirdId, nicknamePinyin, appUserName, isLocal, createTime, inviter and seq.
        return "DuduContact [user=" + user + ", pid=" + pid + ", duduUid="
                + duduUid + ", duduNickname=" + duduNickname + ", sex=" + sex
                + ", remark=" + remark + ", pinyin=" + pinyin
                + ", pinyinInitial=" + pinyinInitial + ", avatarUrl="
                + avatarUrl + ", mobile=" + mobile + ", countryCode="
                + countryCode + ", personType=" + personType + ", setting="
                + setting + ", isTop=" + isTop + ", blockTime=" + blockTime
                + ", mobileVerified=" + mobileVerified + ", publicKey="
                + publicKey + ", sessionSendKey=" + sessionSendKey
                + ", sessionReceiveKey=" + sessionReceiveKey + ", extra="
                + extra + ", mobilePlain=" + mobilePlain + ", remarkNickName="
                + remarkNickName + ", addTime=" + addTime + ", modifyTime="
                + modifyTime + ", account=" + account + ", messageSeq="
                + messageSeq + ", messageSeqRec=" + messageSeqRec
                + ", needUpdate=" + needUpdate + ", source=" + source
                + ", matchById=" + matchById + ", belong=" + belong
                + ", pageNum=" + pageNum + ", positionOfPage=" + positionOfPage
                + ", selectStatus=" + selectStatus + ", anchor=" + anchor
                + ", isDeleting=" + isDeleting + ", showAsFavi=" + showAsFavi
                + ", contactFrom=" + contactFrom + ", score=" + score
                + ", totalScore=" + totalScore + "]";
    }

    /**
     * A null info leaves the contact unchanged. The pinyin fields are not rebuilt after the
     * nickname changes here.
     */
    public DuduContact setCallInfo(CallInfo info) {
        if (null == info) {
            return this;
        }

        this.duduUid = info.getId();
        this.duduNickname = info.getNickname();
        this.avatarUrl = info.getAvatar_url();
        this.countryCode = info.getCountrycode();
        this.mobile = info.getMobile();
        return this;
    }

    public String getMobile() {
        return mobile;
    }

    public DuduContact setMobile(String mobile) {
        this.mobile = mobile;
        return this;
    }

    public String getBlockTime() {
        return this.blockTime;
    }

    public DuduContact setBlockTime(String blockTime) {
        this.blockTime = blockTime;
        return this;
    }

    public DuduContact setAppUserName(String appUserName) {
        this.appUserName = appUserName;
        return this;
    }

    public String getAppUserName() {
        return appUserName;
    }

    public int getMobileVerified() {
        return this.mobileVerified;
    }

    public DuduContact setPinyinInitial(String pinyinInitial) {
        this.pinyinInitial = pinyinInitial;
        return this;
    }

    public long getMessageSeq() {
        return messageSeq;
    }

    public DuduContact setMessageSeq(long messageSeq) {
        this.messageSeq = messageSeq;
        return this;
    }

    public long getMessageSeqRec() {
        return messageSeqRec;
    }

    public DuduContact setMessageSeqRec(long messageSeqRec) {
        this.messageSeqRec = messageSeqRec;
        return this;
    }

    public String getMobilePlain() {
        return mobilePlain;
    }

    public DuduContact setMobilePlain(String mobilePlain) {
        this.mobilePlain = mobilePlain;
        return this;
    }

    /**
     * Starts true; setMatchById returns void, unlike most setters here.
     */
    private boolean matchById = true;

    public boolean isMatchById() {
        return matchById;
    }

    public void setMatchById(boolean matchById) {
        this.matchById = matchById;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public DuduContact setSource(int source) {
        this.source = source;
        return this;
    }

    public int getSource() {
        return source;
    }

    /**
     * A plain int, not stored, and separate from the long messageSeq counters.
     */
    private int seq;

    public int getSeq() {
        return seq;
    }

    public DuduContact setSeq(int seq) {
        this.seq = seq;
        return this;
    }

    public String getInviter() {
        return inviter;
    }

    public void setInviter(String inviter) {
        this.inviter = inviter;
    }
    
    public boolean isLocal() {
        return isLocal;
    }
    
    public DuduContact setLocal(boolean isLocal) {
        this.isLocal = isLocal;
        return this;
    }

    public String getNicknamePinyin() {
        return nicknamePinyin;
    }

    public void setNicknamePinyin(String nicknamePinyin) {
        this.nicknamePinyin = nicknamePinyin;
    }

    /**
     * Compares duduUid with one fixed id, so duduUid must be non-null here.
     */
    public boolean isSecretary() {
        return duduUid.equals("88888888888888888888888888888888");
    }

    @Override
    public String getBaseId() {
        return duduUid;
    }

    /**
     * The only accessor for createTime in this class; it returns this for chaining.
     */
    public DuduContact setCreateTime(String createTime) {
        this.createTime = createTime;
        return this;
    }

}
