/*
 * Carries a set of string fields plus a long bit mask, each mapped to a snake_case JSON key
 * through fastjson's JSONField, and is Java-Serializable with a fixed serialVersionUID. Setters
 * return this so calls can chain, except setGameId. functionBit is read as flags by isVoiceCall
 * and isBubbleGameEnable, and the latter also requires a version string whose first three
 * characters parse to at least 1.0. versionIsBigger compares this object's version with another by
 * packing each dotted three-part string into one int.
 */
package me.torrenor.mobilecg.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import me.torrenor.mobilecg.KeepAll;
import me.torrenor.mobilecg.util.Utils;

@KeepAll
public class CallInfo implements Serializable {
	/**
	 * Java serialization checks this value when reading, so changing it makes previously
	 * serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 3006696886540635239L;
	@JSONField(name = "id")
	private String id;
	@JSONField(name = "nickname")
	private String nickname;
	@JSONField(name = "mobile")
	private String mobile;
	@JSONField(name = "country_code")
	private String countryCode;
	@JSONField(name = "avatar_url")
	private String avatarUrl;
	@JSONField(name = "version")
	private String version;
	/**
	 * Read as bit flags: bit 0 (value 1) gates isBubbleGameEnable and bit 1 (value 2) marks a
	 * voice call, so a value of 3 sets both.
	 */
	@JSONField(name = "function_bit")
	private long functionBit;
	@JSONField(name = "mode")
	private String mode;

    @JSONField(name = "game_id")
    private String gameId;

	public static final int BUBBLE_GAME_FLAG=0;
	private static final int BUBBLE_GAME_ENABLE_FLAG = 1;
	public static final int FUNCTION_BIT_VOICE_CALL = 2;

	public String getId() {
		return id;
	}

	public CallInfo setId(String id) {
		this.id = id;
		return this;
	}

	public String getNickname() {
		return nickname;
	}

	public CallInfo setNickname(String nickname) {
		this.nickname = nickname;
		return this;
	}

	public String getMobile() {
		return mobile;
	}

	public CallInfo setMobile(String mobile) {
		this.mobile = mobile;
		return this;
	}

	public String getCountrycode() {
		return countryCode;
	}

	public CallInfo setCountrycode(String countrycode) {
		this.countryCode = countrycode;
		return this;
	}

	public String getAvatar_url() {
		return avatarUrl;
	}

	public CallInfo setAvatar_url(String avatar_url) {
		this.avatarUrl = avatar_url;
		return this;
	}

	public String getVersion() {
		return version;
	}

	public CallInfo setVersion(String version) {
		this.version = version;
		return this;
	}

	public long getFunctionBit() {
		return functionBit;
	}

	public CallInfo setFunctionBit(long funtionBit) {
		this.functionBit = funtionBit;
		return this;
	}

	@Override
	public String toString() {
		return "CallInfo{" + "id='" + id + '\'' + ", nickname='" + nickname + '\'' + ", mobile='" + mobile + '\''
				+ ", countryCode='" + countryCode + '\'' + ", avatarUrl='" + avatarUrl + '\'' + ", version='" + version
				+ '\''+", functionBit="+functionBit
                + ", mode='" + mode + '\''
                +", gameId='"+gameId+'\''
				+ '}';
	}

	/**
	 * Needs both bit 0 set and isValidVersion; functionBit 1 with version "3.6.0" gives true,
	 * while the same bits with version "0.9.1" give false.
	 */
	public boolean isBubbleGameEnable(){
		return ((functionBit & BUBBLE_GAME_ENABLE_FLAG)==BUBBLE_GAME_ENABLE_FLAG) && isValidVersion();
	}

	public boolean isVoiceCall() {
		return ((functionBit & FUNCTION_BIT_VOICE_CALL) == FUNCTION_BIT_VOICE_CALL);
	}
	private boolean isValidVersion() {
		try {
			// Only the first three characters are parsed, so "3.6.0" gives 3.6 and "10.2.1" gives
			// 10.0 from "10."; a null version or one shorter than three characters throws, and the
			// catch turns that into false.
			double subVersion = Double.parseDouble(version.substring(0, 3));
			return  subVersion>= 1.0;
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * Packs major, minor and patch into one int, with major shifted 16 bits, minor 8 and patch
	 * unshifted; "3.8.0" gives 196608 + 2048 = 198656. If Utils.isNull(version) holds or the
	 * string does not split into exactly three parts, the code is 0.
	 */
	private int getVersionCode(String version){
		if(Utils.isNull(version)) return 0;
		String[]codes = version.split("\\.");
		if(codes.length!=3) return 0;
		try{
			return (str2int(codes[0])<<16) + (str2int(codes[1])<<8) + str2int(codes[2]);
		}catch(Exception e){
			return 0;
		}
	}
	/**
	 * @param str
	 * @return 37 --> 37    -->37
	 * 	      01 --> 01     -->1
	 * 		  rc1 --> 1	   -->1
	 *        1.1 --> 1,1    -->11
	 */
	private int str2int(String str){
		try{
			// A part with no digits becomes an empty string, which parseInt rejects, so it yields
			// 0; a digit run too large for an int also yields 0.
			return Integer.parseInt(str.replaceAll("\\D",""));
		}catch (Exception e){
			return 0;
		}
    }

	/**
	 * True when this object's code is greater than or equal to the argument's, so equal versions
	 * count: "3.8.0" against "3.6.0" compares 198656 >= 198144 and gives true. Because unparseable
	 * strings both map to 0, two unparseable versions also compare as true.
	 */
	public boolean versionIsBigger(String version) {
		boolean ret= getVersionCode(this.version)>=getVersionCode(version);
		Utils.debugFormat("CallService checkVersion "+version+","+ret);
		return ret;
	}

	public String getMode() {
		return mode;
	}

	public CallInfo setMode(String mode) {
		this.mode = mode;
		return this;
	}

    public String getGameId() {
        return gameId;
    }

    /**
     * Unlike the other setters this returns void, so it cannot take part in a setter chain.
     */
    public void setGameId(String gameId) {
        this.gameId = gameId;
    }
}
