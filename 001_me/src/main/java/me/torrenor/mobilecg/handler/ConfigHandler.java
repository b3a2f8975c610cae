/*
 * Stores the user, session, registration, server, device, setting, version, last-message and
 * chat-room values as typed getter and setter pairs, each keyed by a fixed string in one of nine
 * private prefs files. Every read and write goes through sp(), which opens the named file on the
 * stored context each time. Writes use apply(), so a later read sees the new value at once while
 * the disk write happens in the background. Each getter supplies its own default, so an unset key
 * reads as "", 0, false or a value computed at read time.
 */
package me.torrenor.mobilecg.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import me.torrenor.mobilecg.constant.Constant;
import me.torrenor.mobilecg.handler.interfaces.IConfig;

/**
 * Process-wide settings kept in SharedPreferences, so they survive a restart. Each group lives in
 * its own prefs file and each clear method empties one file. NetHandler reads the session from
 * "SessionSP"/"session" and the phone code from "UserInfoSP"/"phoneCode" itself, so those names
 * must stay. String getters never return null (request headers are built from them).
 */
public class ConfigHandler implements IConfig {

    /**
     * Names of the prefs files, one per group; renaming one leaves the old values in the old file,
     * and the getters then fall back to their defaults.
     */
    private static final String USER = "UserInfoSP";
    private static final String SESSION = "SessionSP";
    private static final String REGISTER = "RegisterSP";
    private static final String SERVER = "ServerSP";
    private static final String SYSTEM = "SystemSP";
    private static final String SETTING = "UserSettingSP";
    private static final String VERSION = "VersionSP";
    private static final String MESSAGE = "LastMessageSP";
    private static final String ROOM = "ChatRoomSP";

    /**
     * Created by the first getInstance_ call and never replaced; the class lock keeps two threads
     * from both creating it.
     */
    private static ConfigHandler instance_;
    /**
     * Set once in the constructor; it holds the application context whenever one is available, so
     * the singleton does not keep an Activity alive.
     */
    private Context context_;

    private ConfigHandler(Context context) {
        context_ = context;
    }

    /**
     * Only the first caller's context matters; if getApplicationContext returns null, the passed
     * context itself is kept.
     */
    public static synchronized ConfigHandler getInstance_(Context context) {
        if (instance_ == null) {
            Context app = context.getApplicationContext();
            instance_ = new ConfigHandler(app != null ? app : context);
        }
        return instance_;
    }

    /**
     * The file is looked up on every access instead of being cached in a field; Android returns
     * the same SharedPreferences object for a given name within a process.
     */
    private SharedPreferences sp(String name) {
        return context_.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Returns def when the key is absent, which is how every string getter below avoids null.
     */
    private String getString(String name, String key, String def) {
        return sp(name).getString(key, def);
    }

    /**
     * Passing null as the value removes the key, so the next getString returns the default again;
     * apply() reports no disk failure.
     */
    private void putString(String name, String key, String value) {
        sp(name).edit().putString(key, value).apply();
    }

    /**
     * SharedPreferences throws ClassCastException if a key holds a different type, so each key
     * must keep the one type its getter and setter use.
     */
    private int getInt(String name, String key, int def) {
        return sp(name).getInt(key, def);
    }

    private void putInt(String name, String key, int value) {
        sp(name).edit().putInt(key, value).apply();
    }

    /**
     * Unlike the other readers this one takes no default, so every long value here reads 0 until
     * it is first set, for example getLastSendVerify before any save.
     */
    private long getLong(String name, String key) {
        return sp(name).getLong(key, 0L);
    }

    private void putLong(String name, String key, long value) {
        sp(name).edit().putLong(key, value).apply();
    }

    private boolean getBoolean(String name, String key, boolean def) {
        return sp(name).getBoolean(key, def);
    }

    private void putBoolean(String name, String key, boolean value) {
        sp(name).edit().putBoolean(key, value).apply();
    }

    /**
     * Empties one file only. After clearUserInfo, getPhoneCode returns its default "0086" again,
     * while the session id in SESSION is untouched.
     */
    private void clear(String name) {
        sp(name).edit().clear().apply();
    }

    // 用户信息
    public String getNickname() { return getString(USER, "nickname", ""); }
    /**
     * Values in the USER group; all of them, including the public and private key strings, are
     * removed together by clearUserInfo.
     */
    public void setNickname(String nickname) { putString(USER, "nickname", nickname); }
    public String getUid() { return getString(USER, "uid", ""); }
    public void setUid(String uid) { putString(USER, "uid", uid); }
    public String getThirdId() { return getString(USER, "thirdId", ""); }
    public void setThirdId(String thirdId) { putString(USER, "thirdId", thirdId); }
    public String getAvatarUrl() { return getString(USER, "avatarUrl", ""); }
    public void setAvatarUrl(String avatarUrl) { putString(USER, "avatarUrl", avatarUrl); }
    public String getMobile() { return getString(USER, "mobile", ""); }
    public void setMobile(String mobile) { putString(USER, "mobile", mobile); }
    public String getSignature() { return getString(USER, "signature", ""); }
    public void setSignature(String sign) { putString(USER, "signature", sign); }
    // 区号, 默认中国 (Region.CHINA)
    public String getPhoneCode() { return getString(USER, "phoneCode", "0086"); }
    public void setPhoneCode(String phoneCode) { putString(USER, "phoneCode", phoneCode); }
    public String getPublicKey() { return getString(USER, "publicKey", ""); }
    public void setPublicKey(String publicKey) { putString(USER, "publicKey", publicKey); }
    public String getPrivateKey() { return getString(USER, "privateKey", ""); }
    public void setPrivateKey(String privateKey) { putString(USER, "privateKey", privateKey); }
    public String getTorreNorId() { return getString(USER, "torreNorId", ""); }
    public void setTorreNorId(String torreNorId) { putString(USER, "torreNorId", torreNorId); }
    /**
     * An unset or cleared value reads 0.
     */
    public int getSex() { return getInt(USER, "sex", 0); }
    public void setSex(int sex) { putInt(USER, "sex", sex); }
    public boolean isTorreNorIdChanged() { return getBoolean(USER, "torreNorIdChanged", false); }
    public void setTorreNorIdChanged(boolean changed) { putBoolean(USER, "torreNorIdChanged", changed); }
    public boolean isAvatarChanged() { return getBoolean(USER, "avatarChanged", false); }
    public void setAvatarChanged(boolean changed) { putBoolean(USER, "avatarChanged", changed); }
    public boolean isServerContactLoaded() { return getBoolean(USER, "serverContactLoaded", false); }
    public void setServerContactLoaded(boolean loaded) { putBoolean(USER, "serverContactLoaded", loaded); }
    /**
     * Lives in USER, so clearUserInfo also resets it to false.
     */
    public boolean isLoginSuccess() { return getBoolean(USER, "loginSuccess", false); }
    public void setLoginSuccess(boolean loginSuccess) { putBoolean(USER, "loginSuccess", loginSuccess); }
    public boolean getUserInfoVerified() { return getBoolean(USER, "userInfoVerified", false); }
    public void setUserInfoVerified(boolean verified) { putBoolean(USER, "userInfoVerified", verified); }
    public int getLiveLevel() { return getInt(USER, "liveLevel", 0); }
    public void setLiveLevel(int liveLevel) { putInt(USER, "liveLevel", liveLevel); }
    /**
     * Does not touch SESSION, REGISTER or SETTING; the session id survives unless clearSession is
     * also called.
     */
    public void clearUserInfo() { clear(USER); }

    /**
     * Returns "" when no session is stored; the key and file name are read elsewhere under the
     * same strings, so both must stay.
     */
    public String getSessionId() { return getString(SESSION, "session", ""); }
    public void setSessionId(String sessionId) { putString(SESSION, "session", sessionId); }
    /**
     * Clears only the session id; lastSession in SETTING is a separate key and is kept.
     */
    public void clearSession() { clear(SESSION); }

    // 注册信息
    public String getRegisterMobile() { return getString(REGISTER, "registerMobile", ""); }
    /**
     * Registration values sit in their own file, so clearRegisterInfo can drop a half-finished
     * registration without touching USER.
     */
    public void setRegisterMobile(String registerMobile) { putString(REGISTER, "registerMobile", registerMobile); }
    public boolean isRegister() { return getBoolean(REGISTER, "isRegister", false); }
    public void setIsRegister(boolean isRegister) { putBoolean(REGISTER, "isRegister", isRegister); }
    public String getRegisterName() { return getString(REGISTER, "registerName", ""); }
    public void setRegisterName(String registerName) { putString(REGISTER, "registerName", registerName); }
    public String getRegisterAvatar() { return getString(REGISTER, "registerAvatar", ""); }
    public void setRegisterAvatar(String registerAvatar) { putString(REGISTER, "registerAvatar", registerAvatar); }
    public String getRegisterTempAvatar() { return getString(REGISTER, "registerTempAvatar", ""); }
    public void setRegisterTempAvatar(String registerTempAvatar) { putString(REGISTER, "registerTempAvatar", registerTempAvatar); }
    public String getRegisterPhone() { return getString(REGISTER, "registerPhone", ""); }
    public void setRegisterPhone(String registerPhone) { putString(REGISTER, "registerPhone", registerPhone); }
    public String getRegisterCountryCode() { return getString(REGISTER, "registerCountryCode", ""); }
    public void setRegisterCountryCode(String registerCountryCode) { putString(REGISTER, "registerCountryCode", registerCountryCode); }
    public String getRegisterCountry() { return getString(REGISTER, "registerCountry", ""); }
    public void setRegisterCountry(String registerCountry) { putString(REGISTER, "registerCountry", registerCountry); }
    public int getRegisterGender() { return getInt(REGISTER, "registerGender", 0); }
    public void setRegisterGender(int registerGender) { putInt(REGISTER, "registerGender", registerGender); }
    /**
     * Reads 0 when nothing has been saved.
     */
    public long getLastSendVerify() { return getLong(REGISTER, "lastSendVerify"); }
    public void setLastSendVerify(long lastSendVerify) { putLong(REGISTER, "lastSendVerify", lastSendVerify); }
    public void clearRegisterInfo() { clear(REGISTER); }

    // 服务器地址: 没有保存时指向 Constant 中的服务器 (本机的替身服务器)
    public String getMainServer() { return getString(SERVER, "mainServer", ""); }
    /**
     * Main and back servers default to "", unlike the file and TCP servers below, which have
     * computed defaults.
     */
    public void setMainServer(String mainServer) { putString(SERVER, "mainServer", mainServer); }
    public String getBackServer() { return getString(SERVER, "backServer", ""); }
    public void setBackServer(String backServer) { putString(SERVER, "backServer", backServer); }
    /**
     * Defaults to false until set.
     */
    public boolean isUseHttps() { return getBoolean(SERVER, "useHttps", false); }
    public void setUseHttps(boolean useHttps) { putBoolean(SERVER, "useHttps", useHttps); }
    /**
     * The default is the text of a one-element JSON array built around
     * Constant.getServerUrlName(), so a name srv gives ["srv"]; the value is computed on every
     * read while the key is unset.
     */
    public String getFileServer() { return getString(SERVER, "fileServer", "[\"" + Constant.getServerUrlName() + "\"]"); }
    public void setFileServer(String fileServer) { putString(SERVER, "fileServer", fileServer); }
    /**
     * Same pattern as the file server: an unset key reads as a one-element JSON array holding
     * Constant.SERVER_TCP.
     */
    public String getTcpServer() { return getString(SERVER, "tcpServer", "[\"" + Constant.SERVER_TCP + "\"]"); }
    public void setTcpServer(String tcpServer) { putString(SERVER, "tcpServer", tcpServer); }
    /**
     * Reads 0 until a first update time has been saved.
     */
    public long getServerUpdateTime() { return getLong(SERVER, "serverUpdateTime"); }
    public void setServerUpdateTime(long serverUpdateTime) { putLong(SERVER, "serverUpdateTime", serverUpdateTime); }
    /**
     * After clearing, getFileServer and getTcpServer return their Constant-based arrays again and
     * the main and back servers return "".
     */
    public void clearServerSp() { clear(SERVER); }

    // 系统和设备
    public int getScreenWidth() { return getInt(SYSTEM, "screenWidth", context_.getResources().getDisplayMetrics().widthPixels); }
    public void setScreenWidth(int width) { putInt(SYSTEM, "screenWidth", width); }
    /**
     * As with the width getter above, an unset key falls back to the context's current display
     * metrics, read anew on each call; once a value is saved, that value wins even if the screen
     * later rotates.
     */
    public int getScreenHeight() { return getInt(SYSTEM, "screenHeight", context_.getResources().getDisplayMetrics().heightPixels); }
    public void setScreenHeight(int height) { putInt(SYSTEM, "screenHeight", height); }
    /**
     * While unset, the platform's status bar dimension is looked up on every call, and the result
     * is 0 when the platform has none.
     */
    public int getStatusBarHeight() { return getInt(SYSTEM, "statusBarHeight", systemStatusBarHeight()); }
    public void setStatusBarHeight(int height) { putInt(SYSTEM, "statusBarHeight", height); }
    // 与 VoipAndroidManager 的默认等级相同
    public int getCpuCapacity() { return getInt(SYSTEM, "cpuCapacity", 2); }
    public void setCpuCapacity(int capacity) { putInt(SYSTEM, "cpuCapacity", capacity); }
    public boolean isPhoneLocal() { return getBoolean(SYSTEM, "phoneLocal", false); }
    public void setPhoneLocal(boolean local) { putBoolean(SYSTEM, "phoneLocal", local); }
    /**
     * Reads 0 until set.
     */
    public long getPhoneLastUpdate() { return getLong(SYSTEM, "phoneLastUpdate"); }
    public void setPhoneLastUpdate(long time) { putLong(SYSTEM, "phoneLastUpdate", time); }
    public long getLastCacheClearTime() { return getLong(SYSTEM, "lastCacheClearTime"); }
    public void setLastCacheClearTime(long lastClearTime) { putLong(SYSTEM, "lastCacheClearTime", lastClearTime); }
    /**
     * Each provider's token has its own key, so saving one never overwrites another; getPushToken
     * chooses among them.
     */
    public String getPushHuaweiToken() { return getString(SYSTEM, "pushHuaweiToken", ""); }
    public void setPushHuaweiToken(String token) { putString(SYSTEM, "pushHuaweiToken", token); }
    public String getPushXiaomiToken() { return getString(SYSTEM, "pushXiaomiToken", ""); }
    public void setPushXiaomiToken(String token) { putString(SYSTEM, "pushXiaomiToken", token); }
    public String getPushGoogleToken() { return getString(SYSTEM, "pushGoogleToken", ""); }
    public void setPushGoogleToken(String token) { putString(SYSTEM, "pushGoogleToken", token); }
    /**
     * An unset provider reads "", which makes getPushToken return "".
     */
    public String getPushProvider() { return getString(SYSTEM, "pushProvider", ""); }
    public void setPushProvider(String provider) { putString(SYSTEM, "pushProvider", provider); }
    /**
     * Reads false until set, and clearSystemSP resets it along with the tokens.
     */
    public boolean getTokenUploaded() { return getBoolean(SYSTEM, "tokenUploaded", false); }
    public void setTokenUploaded(boolean uploaded) { putBoolean(SYSTEM, "tokenUploaded", uploaded); }
    public int getStatus() { return getInt(SYSTEM, "status", 0); }
    public void setStatus(int status) { putInt(SYSTEM, "status", status); }
    /**
     * Stored in SYSTEM, so the value survives a restart until it is set false or clearSystemSP
     * runs.
     */
    public boolean isSystemCalling() { return getBoolean(SYSTEM, "systemCalling", false); }
    public void setSystemCalling(boolean isCalling) { putBoolean(SYSTEM, "systemCalling", isCalling); }
    /**
     * Both the update config and its version read "" until set.
     */
    public String getUpdateConfig() { return getString(SYSTEM, "updateConfig", ""); }
    public void setUpdateConfig(String updateConfig) { putString(SYSTEM, "updateConfig", updateConfig); }
    public String getUpdateConfigVersion() { return getString(SYSTEM, "updateConfigVersion", ""); }
    public void setUpdateConfigVersion(String updateConfigVersion) { putString(SYSTEM, "updateConfigVersion", updateConfigVersion); }
    public String getAppId() { return getString(SYSTEM, "appId", ""); }
    public void setAppId(String appId) { putString(SYSTEM, "appId", appId); }
    public String getXiaomiAppId() { return getString(SYSTEM, "xiaomiAppId", ""); }
    public void setXiaomiAppId(String xAppId) { putString(SYSTEM, "xiaomiAppId", xAppId); }
    public String getXiaomiAppKey() { return getString(SYSTEM, "xiaomiAppKey", ""); }
    public void setXiaomiAppKey(String xAppKey) { putString(SYSTEM, "xiaomiAppKey", xAppKey); }
    /**
     * Also drops the saved screen width, height and status bar height, so those getters return
     * live values again, and removes every push token and the provider.
     */
    public void clearSystemSP() { clear(SYSTEM); }

    /**
     * The token of the current provider: "7" Xiaomi, "6" Huawei, "1" Google (see PushHandler).
     */
    public String getPushToken() {
        String provider = getPushProvider();
        if ("7".equals(provider)) {
            return getPushXiaomiToken();
        }
        if ("6".equals(provider)) {
            return getPushHuaweiToken();
        }
        // Provider "6" returns getPushHuaweiToken(); any code other than the three listed,
        // including "", returns "" without reading any token.
        return "1".equals(provider) ? getPushGoogleToken() : "";
    }

    /**
     * getIdentifier looks the dimension up by name in the "android" package and returns 0 when it
     * is not found, which the id > 0 test turns into a height of 0.
     */
    private int systemStatusBarHeight() {
        Resources res = context_.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    // 用户设置
    public boolean isNeedUpdateSecretary() { return getBoolean(SETTING, "needUpdateSecretary", false); }
    public void setNeedUpdateSecretary(boolean needUpdateSecretary) { putBoolean(SETTING, "needUpdateSecretary", needUpdateSecretary); }
    /**
     * Both tab indexes read 0 until set.
     */
    public int getLastRecordTab() { return getInt(SETTING, "lastRecordTab", 0); }
    public void setLastRecordTab(int lastTab) { putInt(SETTING, "lastRecordTab", lastTab); }
    public int getLastShareRecordTab() { return getInt(SETTING, "lastShareRecordTab", 0); }
    public void setLastShareRecordTab(int lastShareTab) { putInt(SETTING, "lastShareRecordTab", lastShareTab); }
    public String getLastFaceAvatarPath() { return getString(SETTING, "lastFaceAvatarPath", ""); }
    public boolean isRecordingBurn() { return getBoolean(SETTING, "recordingBurn", false); }
    public void setRecordingBurn(boolean burn) { putBoolean(SETTING, "recordingBurn", burn); }
    public boolean isFaceBeautyEnable() { return getBoolean(SETTING, "faceBeautyEnable", false); }
    public void setFaceBeautyEnable(boolean enable) { putBoolean(SETTING, "faceBeautyEnable", enable); }
    // 第一次启动时按 CPU 等级自动开关美颜, 之后清掉
    public boolean isFaceBeautyDefault() { return getBoolean(SETTING, "faceBeautyDefault", true); }
    /**
     * Unlike the other flags here, the getter defaults to true, so after clearUserSetting the
     * first-launch automatic choice applies again until this is set false.
     */
    public void setFaceBeautyDefault(boolean use) { putBoolean(SETTING, "faceBeautyDefault", use); }
    /**
     * The three level values read 0 until set.
     */
    public int getFaceBeautyLightLevel() { return getInt(SETTING, "faceBeautyLightLevel", 0); }
    public void setFaceBeautyLightLevel(int level) { putInt(SETTING, "faceBeautyLightLevel", level); }
    public int getFaceBeautyColorLevel() { return getInt(SETTING, "faceBeautyColorLevel", 0); }
    public void setFaceBeautyColorLevel(int level) { putInt(SETTING, "faceBeautyColorLevel", level); }
    public int getFaceBeautyEpoLevel() { return getInt(SETTING, "faceBeautyEpoLevel", 0); }
    public void setFaceBeautyEpoLevel(int level) { putInt(SETTING, "faceBeautyEpoLevel", level); }
    /**
     * Reads false until setFaceBeautySetFlag stores true.
     */
    public boolean isFaceBeautySet() { return getBoolean(SETTING, "faceBeautySet", false); }
    public void setFaceBeautySetFlag(boolean isSet) { putBoolean(SETTING, "faceBeautySet", isSet); }
    // 模板 1 是原图模式
    public int getFaceBeautyTemplateIndex() { return getInt(SETTING, "faceBeautyTemplateIndex", 1); }
    /**
     * The index and its template value string are stored separately; the index read defaults to 1
     * and the value read defaults to "".
     */
    public void setFaceBeautyTemplateIndex(int templateIndex) { putInt(SETTING, "faceBeautyTemplateIndex", templateIndex); }
    public String getFaceBeautyTemplateValue() { return getString(SETTING, "faceBeautyTemplateValue", ""); }
    public void setFaceBeautyTemplateValue(String templateValue) { putString(SETTING, "faceBeautyTemplateValue", templateValue); }
    /**
     * Both language values read "" until a language has been chosen and saved.
     */
    public String getSelectedLanguage() { return getString(SETTING, "selectedLanguage", ""); }
    public void setSelectedLanguage(String selectedLanguage) { putString(SETTING, "selectedLanguage", selectedLanguage); }
    public String getSelectedLanguageCountry() { return getString(SETTING, "selectedLanguageCountry", ""); }
    public void setSelectedLanguageCountry(String selectedLanguageCountry) { putString(SETTING, "selectedLanguageCountry", selectedLanguageCountry); }
    /**
     * Reads false until set.
     */
    public boolean getLanguageLocaleChanged() { return getBoolean(SETTING, "languageLocaleChanged", false); }
    public void setLanguageLocaleChanged(boolean changed) { putBoolean(SETTING, "languageLocaleChanged", changed); }
    public String getLanguageLast() { return getString(SETTING, "languageLast", ""); }
    public void setLanguageLast(String lastLanguage) { putString(SETTING, "languageLast", lastLanguage); }
    public String getLastLanguageCountry() { return getString(SETTING, "lastLanguageCountry", ""); }
    public void setLastLanguageCountry(String lastLanguageCountry) { putString(SETTING, "lastLanguageCountry", lastLanguageCountry); }
    /**
     * Kept in SETTING, apart from the session id in SESSION, so clearSession does not remove it.
     */
    public String getLastSession() { return getString(SETTING, "lastSession", ""); }
    public void setLastSession(String lastSession) { putString(SETTING, "lastSession", lastSession); }
    /**
     * Defaults to false, like the speaker and orientation flags below.
     */
    public boolean getNotifyOnGoingShowNotify() { return getBoolean(SETTING, "notifyOnGoingShowNotify", false); }
    public void setNotifyOnGoingShowNotify(boolean showNotify) { putBoolean(SETTING, "notifyOnGoingShowNotify", showNotify); }
    public boolean isLoudSpeaker() { return getBoolean(SETTING, "loudSpeaker", false); }
    public void setIsLoudSpeaker(boolean isLoudSpeaker) { putBoolean(SETTING, "loudSpeaker", isLoudSpeaker); }
    public boolean isAutoOrientation() { return getBoolean(SETTING, "autoOrientation", false); }
    public void setAutoOrientation(boolean autoOrientation) { putBoolean(SETTING, "autoOrientation", autoOrientation); }
    /**
     * Resets every SETTING key, including faceBeautyDefault, which then reads true again.
     */
    public void clearUserSetting() { clear(SETTING); }

    /**
     * The version values read 0 or "" until saved; clearVersion returns them to those defaults.
     */
    public int getVersionCode() { return getInt(VERSION, "versionCode", 0); }
    public void setVersionCode(int versionCode) { putInt(VERSION, "versionCode", versionCode); }
    public String getVersionName() { return getString(VERSION, "versionName", ""); }
    public void setVersionName(String versionName) { putString(VERSION, "versionName", versionName); }
    public int getEmojiVersion() { return getInt(VERSION, "emojiVersion", 0); }
    public void setEmojiVersion(int version) { putInt(VERSION, "emojiVersion", version); }
    public void clearVersion() { clear(VERSION); }

    /**
     * Reads 0 until a message id is saved, and again after clearLastMessage.
     */
    public long getLastMessageId() { return getLong(MESSAGE, "lastMessageId"); }
    public void setLastMessageId(long lastMsgId) { putLong(MESSAGE, "lastMessageId", lastMsgId); }
    public void clearLastMessage() { clear(MESSAGE); }

    /**
     * Reads "" until set or after clearChatRoom.
     */
    public String getChatRoom() { return getString(ROOM, "chatRoom", ""); }
    public void setChatRoom(String chatRoom) { putString(ROOM, "chatRoom", chatRoom); }
    public void clearChatRoom() { clear(ROOM); }
}
