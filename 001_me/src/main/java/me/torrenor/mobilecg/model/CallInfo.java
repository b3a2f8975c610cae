/*
 * Holds caller details (id, nickname, mobile, country code, avatar, version, feature bits, mode,
 * game id, extra) as a Serializable bean that fastjson maps through the JSONField key names.
 * Setters return this for chaining, except setGameId. Two derived checks read bits of functionBit.
 * versionIsBigger compares dotted three-part versions packed into one integer.
 */
package me.torrenor.mobilecg.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import me.torrenor.mobilecg.KeepAll;
import me.torrenor.mobilecg.util.Utils;

@KeepAll
public class CallInfo implements Serializable {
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
   * Bit flags: value 1 marks the bubble game and value 2 marks a voice call, so 3 sets both.
   */
  @JSONField(name = "function_bit")
  private long functionBit;

  @JSONField(name = "mode")
  private String mode;

  @JSONField(name = "game_id")
  private String gameId;

  @JSONField(name = "extra")
  private String extra;

  /**
   * 泡泡游戏标记位
   */
  public static final int BUBBLE_GAME_FLAG = 0x00;
  private static final int BUBBLE_GAME_ENABLE_FLAG = 0x01;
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
    return "CallInfo{" +
        "id='" + id + '\'' +
        ", nickname='" + nickname + '\'' +
        ", mobile='" + mobile + '\'' +
        ", countryCode='" + countryCode + '\'' +
        ", version='" + version + '\'' +
        ", functionBit=" + functionBit +
        ", mode='" + mode + '\'' +
        ", gameId='" + gameId + '\'' +
        ", extra='" + extra + '\'' +
        '}';
  }

  /**
   * 获取泡泡游戏标记
   */
  @JSONField(deserialize = false, serialize = false)
  public boolean isBubbleGameEnable() {
    // Needs bit 1 set and isValidVersion: functionBit 3 with version "1.2.0" gives true,
    // functionBit 2 gives false for any version. The JSONField flags keep this out of JSON.
    return (functionBit & BUBBLE_GAME_ENABLE_FLAG) == BUBBLE_GAME_ENABLE_FLAG && isValidVersion();
  }

  /**
   * 获取音频标记
   */
  @JSONField(deserialize = false, serialize = false)
  public boolean isVoiceCall() {
    return (functionBit & FUNCTION_BIT_VOICE_CALL) == FUNCTION_BIT_VOICE_CALL;
  }

  private boolean isValidVersion() {
    try {
      // Parses only the first three characters: "1.2.0" gives 1.2 and passes, "0.9.1" gives 0.9
      // and fails, and a null or shorter version throws and returns false.
      double subVersion = Double.parseDouble(this.version.substring(0, 3));
      return subVersion >= 1.0;
    } catch (Exception e) {
      return false;
    }
  }

  private int getVersionCode(String version) {
    if (Utils.isNull(version)) {
      return 0;
    }
    String[] codes = version.split("\\.");
    if (codes.length != 3) {
      return 0;
    }
    try {
      // Requires exactly three parts, else 0. Packs major, minor and patch with 8 bits each for
      // minor and patch: "1.2.3" becomes 65536 + 512 + 3 = 66051. Order holds only while minor and
      // patch stay within 0 to 255.
      int i = (str2int(codes[0]) << 16) + (str2int(codes[1]) << 8) + str2int(codes[2]);
      return i;
    } catch (Exception e) {
      return 0;
    }
  }

  private int str2int(String text) {
    try {
      // Strips non-digits first, so "3-beta" reads as 3; a part with no digits fails to parse and
      // returns 0.
      return Integer.parseInt(text.replaceAll("\\D", ""));
    } catch (Exception e) {
      return 0;
    }
  }

  public boolean versionIsBigger(String version) {
    // True when this version's code is at least the argument's, so equal versions, or two that
    // both map to 0, give true.
    boolean ret = (getVersionCode(this.version) >= getVersionCode(version));
    Utils.debugFormat("CallService checkVersion " + version + "," + ret);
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

  public void setGameId(String gameId) {
    this.gameId = gameId;
  }

  public String getExtra() {
    return extra;
  }

  public CallInfo setExtra(String extra) {
    this.extra = extra;
    return this;
  }
}
