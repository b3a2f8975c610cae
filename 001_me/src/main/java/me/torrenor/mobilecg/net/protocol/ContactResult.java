/*
 * Holds one user profile decoded by fastjson; many fields are bound to JSON keys that differ from
 * their Java names. toDuduContact copies most fields into a DuduContact database entity, and
 * ContactsResult and ContactsCharmResult call it once for each element they hold. hideTime, cert,
 * sessionId, locale and byMobile are not copied, though ContactsResult reads byMobile itself. It
 * is Serializable, so a parsed profile can be stored or passed on whole.
 */
package me.torrenor.mobilecg.net.protocol;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import me.torrenor.mobilecg.KeepAll;
import me.torrenor.mobilecg.database.entity.ContactType;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.Gender;

@KeepAll
public class ContactResult extends BaseResult implements Serializable {


	private static final long serialVersionUID = -3897484133971279372L;

	/**
	 * Bound to the id key; toDuduContact returns null when this is missing.
	 */
	@JSONField(name = "id")
	private String uid;
	
	@JSONField(name = "nickName")
	private String nickname;

	@JSONField(name = "mobile")
	private String mobile;

	@JSONField(name = "countrycode")
	private String countryCode;
	
	@JSONField(name = "sex")
	private Gender sex;
	
	@JSONField(name = "avatar_url")
	private String avatarUrl;
	
	@JSONField(name = "user_type")
	private ContactType type;

	@JSONField(name = "hide_time")
	private String hideTime;

	/**
	 * An int, not a boolean, and passed unchanged to setMobileVerified.
	 */
	@JSONField(name = "mobile_verify")
	private int mobileVerifyed;
	
	/**
	 * Read from createTimeMillis, but toDuduContact stores it as the entity's modify time.
	 */
	@JSONField(name = "createTimeMillis")
	private long createTime;

	@JSONField(name = "public_key")
	private String publicKey;
	
	@JSONField(name = "cert")
	private String cert;
	
	/**
	 * The conversation key maps to this int, which is copied to the entity's setting.
	 */
	@JSONField(name = "conversation")
	private int setting;
	
	@JSONField(name = "session_id")
	private String sessionId;
	
	@JSONField(name = "locale")
	private String locale;
	
	/**
	 * Becomes the entity's remark nickname in toDuduContact.
	 */
	@JSONField(name = "contact_name")
	private String contact_name;
	
	@JSONField(name = "account")
	private String account;
	
	@JSONField(name = "score")
	private int score;
	
	@JSONField(name = "total_score")
	private int totalScore;
	
	/**
	 * Not copied into the entity; ContactsResult.getDuduContacts reads it to decide whether to
	 * attach the queried phone number.
	 */
	@JSONField(name = "by_mobile")
	private boolean byMobile;
	
	/**
	 * appUserName and seq are public, so code can reach them directly as well as through their
	 * accessors.
	 */
	@JSONField(name = "app_user_name")
	public String appUserName;

	@JSONField(name = "seq")
	public int seq;

	@JSONField(name = "source")
	private int source;
	
	public String getUid() {
		return uid;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public Gender getSex() {
		return sex;
	}

	public void setSex(Gender sex) {
		this.sex = sex;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public ContactType getType() {
		return type;
	}

	public void setType(ContactType type) {
		this.type = type;
	}

	public String getHideTime() {
		return hideTime;
	}

	public void setHideTime(String hideTime) {
		this.hideTime = hideTime;
	}

	public int getMobileVerifyed() {
		return mobileVerifyed;
	}

	public void setMobileVerifyed(int mobileVerifyed) {
		this.mobileVerifyed = mobileVerifyed;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getCert() {
		return cert;
	}

	public void setCert(String cert) {
		this.cert = cert;
	}

	public int getSetting() {
		return setting;
	}

	public void setSetting(int setting) {
		this.setting = setting;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getContact_name() {
		return contact_name;
	}

	public void setContact_name(String contact_name) {
		this.contact_name = contact_name;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getTotalScore() {
		return totalScore;
	}

	public void setTotalScore(int totalScore) {
		this.totalScore = totalScore;
	}

	public boolean isByMobile() {
		return byMobile;
	}

	public void setByMobile(boolean byMobile) {
		this.byMobile = byMobile;
	}

	public String getAppUserName() {
		return appUserName;
	}

	public void setAppUserName(String appUserName) {
		this.appUserName = appUserName;
	}

	/**
	 * @return the seq
	 */
	public int getSeq() {
		return seq;
	}
	/**
	 * @param seq the seq to set
	 */
	public void setSeq(int seq) {
		this.seq = seq;
	}

	/**
	 * A profile without a uid yields null instead of an entity, so callers that loop over arrays
	 * get null slots they must check.
	 */
	public DuduContact toDuduContact() {
		if (uid == null)
			return null;
		// The chain works because each setter, and buildPinYinInfo, returns the entity.
		// buildPinYinInfo runs after both name fields are set, and setSeq is applied last.
		DuduContact d = new DuduContact()
				.setDuduUid(uid)
				.setDuduNickname(nickname)
				.setSex(sex)
				.setAvatarUrl(avatarUrl)
				.setMobile(mobile)
				.setCountryCode(countryCode)
				.setPersonType(type)
				.setMobileVerified(mobileVerifyed)
				.setPublicKey(publicKey)
				.setSetting(setting)
				.setRemarkNickName(contact_name)
				.setAccount(account)
				.setScore(score)
				.setTotalScore(totalScore)
				.setModifyTime(createTime)
				.setSource(source)
				.setAppUserName(appUserName)
				.buildPinYinInfo()
				.setSeq(seq);
		return d;
	}

	@Override
	public String toString() {
		// Lists every field, including the ones toDuduContact does not carry over.
		return "ContactResult{" +
				"uid='" + uid + '\'' +
				", nickname='" + nickname + '\'' +
				", mobile='" + mobile + '\'' +
				", countryCode='" + countryCode + '\'' +
				", sex=" + sex +
				", avatarUrl='" + avatarUrl + '\'' +
				", type=" + type +
				", hideTime='" + hideTime + '\'' +
				", mobileVerifyed=" + mobileVerifyed +
				", createTime=" + createTime +
				", publicKey='" + publicKey + '\'' +
				", cert='" + cert + '\'' +
				", setting=" + setting +
				", sessionId='" + sessionId + '\'' +
				", locale='" + locale + '\'' +
				", contact_name='" + contact_name + '\'' +
				", account='" + account + '\'' +
				", score=" + score +
				", totalScore=" + totalScore +
				", byMobile=" + byMobile +
				", appUserName='" + appUserName + '\'' +
				", seq=" + seq +
				", source=" + source +
				'}';
	}
}
