/*
 * Declares the app's settings as paired getters and setters. They cover server addresses, the
 * user's profile and keys, session and message markers, screen metrics, push tokens, face-beauty
 * settings, language choice, registration data and version data. Each value is read and written
 * through its own accessor. A group of no-argument clear methods resets several values in one
 * call.
 */
package me.torrenor.mobilecg.handler.interfaces;

public interface IConfig {
    /**
     * Main and back server addresses are separate strings, each with its own setter and getter.
     */
    void setMainServer(String mainServer);

    String getMainServer();

    void setBackServer(String backServer);

    String getBackServer();

    /**
     * Profile fields, including nickname, uid, third id, avatar URL, mobile, register mobile and
     * signature, are plain strings with one setter and one getter each.
     */
    String getNickname();

    void setNickname(String nickname);

    String getUid();

    void setUid(String uid);

    void setThirdId(String thirdId);

    String getThirdId();

    String getAvatarUrl();

    void setAvatarUrl(String avatarUrl);

    String getMobile();

    void setMobile(String mobile);

    String getRegisterMobile();

    void setRegisterMobile(String registerMobile);

    String getSignature();

    void setSignature(String sign);

    /**
     * getLastFaceAvatarPath and getPushToken have no setter in this interface.
     */
    String getPhoneCode();

    void setPhoneCode(String phoneCode);

    /**
     * Public and private key are separate strings, and the signatures fix no encoding for either.
     */
    String getPublicKey();

    void setPublicKey(String publicKey);

    String getPrivateKey();

    void setPrivateKey(String privateKey);

    void setTorreNorId(String torreNorId);

    String getTorreNorId();

    /**
     * This flag is read through isUseHttps. Boolean accessors here mix is- and get- prefixes, so
     * check the exact name before calling.
     */
    void setUseHttps(boolean useHttps);

    boolean isUseHttps();

    void setNeedUpdateSecretary(boolean needUpdateSecretary);

    boolean isNeedUpdateSecretary();

    /**
     * The record and share record screens each keep their own int tab index, set and read
     * independently.
     */
    void setLastRecordTab(int lastTab);

    int getLastRecordTab();

    void setLastShareRecordTab(int lastShareTab);

    int getLastShareRecordTab();

    String getLastFaceAvatarPath();

    /**
     * Cache clear time is a long, and this signature gives no unit.
     */
    void setLastCacheClearTime(long lastClearTime);

    long getLastCacheClearTime();

    void setRecordingBurn(boolean burn);

    boolean isRecordingBurn();

    /**
     * Sex is an int code, and registerGender below is a separate int, so setting one does not set
     * the other through this interface.
     */
    int getSex();

    void setSex(int sex);

    boolean isTorreNorIdChanged();

    void setTorreNorIdChanged(boolean changed);

    boolean isAvatarChanged();

    void setAvatarChanged(boolean changed);

    boolean isServerContactLoaded();

    void setServerContactLoaded(boolean loaded);

    /**
     * Last message id is a long, the same type that IDBHandler methods such as
     * getDuduMessageByMsgId take.
     */
    long getLastMessageId();

    void setLastMessageId(long lastMsgId);

    String getSessionId();

    void setSessionId(String sessionId);

    /**
     * Screen width, height and status bar height have separate int setters, so a size change needs
     * both setScreenWidth and setScreenHeight.
     */
    int getScreenWidth();

    int getScreenHeight();

    void setScreenWidth(int width);

    void setScreenHeight(int height);

    void setStatusBarHeight(int height);

    int getStatusBarHeight();

    void setCpuCapacity(int capacity);

    int getCpuCapacity();

    void setPhoneLocal(boolean local);

    boolean isPhoneLocal();

    void setPhoneLastUpdate(long time);

    long getPhoneLastUpdate();

    /**
     * Each push provider has its own token setter and getter. getPushToken has no setter, and the
     * provider itself is stored as a string name.
     */
    void setPushHuaweiToken(String token);

    String getPushHuaweiToken();

    void setPushXiaomiToken(String token);

    String getPushXiaomiToken();

    void setPushGoogleToken(String token);

    String getPushGoogleToken();

    String getPushToken();

    void setPushProvider(String provider);

    String getPushProvider();

    /**
     * Upload state is read with getTokenUploaded, which uses a get- prefix rather than is-.
     */
    void setTokenUploaded(boolean uploaded);

    boolean getTokenUploaded();

    /**
     * Face-beauty settings hold enable, default and set flags; int levels for light, color and
     * epo; a template index; and a template value kept as a string.
     */
    void setFaceBeautyEnable(boolean enable);

    boolean isFaceBeautyEnable();

    void setFaceBeautyDefault(boolean use);

    boolean isFaceBeautyDefault();

    void setFaceBeautyLightLevel(int level);

    int getFaceBeautyLightLevel();

    void setFaceBeautyColorLevel(int level);

    int getFaceBeautyColorLevel();

    void setFaceBeautyEpoLevel(int level);

    int getFaceBeautyEpoLevel();

    void setFaceBeautySetFlag(boolean isSet);

    boolean isFaceBeautySet();

    void setFaceBeautyTemplateIndex(int templateIndex);

    int getFaceBeautyTemplateIndex();

    void setFaceBeautyTemplateValue(String templateValue);

    String getFaceBeautyTemplateValue();

    /**
     * Language settings keep the selected and last language and country as four separate strings,
     * plus a changed flag read through getLanguageLocaleChanged.
     */
    void setSelectedLanguage(String selectedLanguage);

    String getSelectedLanguage();

    void setSelectedLanguageCountry(String selectedLanguageCountry);

    String getSelectedLanguageCountry();

    void setLanguageLocaleChanged(boolean changed);

    boolean getLanguageLocaleChanged();

    void setLanguageLast(String lastLanguage);

    String getLanguageLast();

    void setLastLanguageCountry(String lastLanguageCountry);

    String getLastLanguageCountry();

    void setLastSession(String lastSession);

    String getLastSession();

    void setNotifyOnGoingShowNotify(boolean showNotify);

    boolean getNotifyOnGoingShowNotify();

    /**
     * Registration data holds a register flag, name, avatar, temp avatar, phone, country code,
     * country and an int gender, each with its own accessor.
     */
    void setIsRegister(boolean isRegister);

    boolean isRegister();

    void setRegisterName(String registerName);

    String getRegisterName();

    void setRegisterAvatar(String registerAvatar);

    String getRegisterAvatar();

    void setRegisterTempAvatar(String registerTempAvatar);

    String getRegisterTempAvatar();

    void setRegisterPhone(String registerPhone);

    String getRegisterPhone();

    void setRegisterCountryCode(String registerCountryCode);

    String getRegisterCountryCode();

    void setRegisterCountry(String registerCountry);

    String getRegisterCountry();

    void setRegisterGender(int registerGender);

    int getRegisterGender();

    /**
     * File and TCP server addresses sit beside a long update time, apart from the main and back
     * servers above.
     */
    void setFileServer(String fileServer);

    String getFileServer();

    void setTcpServer(String tcpServer);

    String getTcpServer();

    void setServerUpdateTime(long serverUpdateTime);

    long getServerUpdateTime();

    void setStatus(int status);

    int getStatus();

    void setLastSendVerify(long lastSendVerify);

    long getLastSendVerify();

    void setSystemCalling(boolean isCalling);

    boolean isSystemCalling();

    void setLoginSuccess(boolean loginSuccess);

    boolean isLoginSuccess();

    void setEmojiVersion(int version);

    int getEmojiVersion();

    void setUpdateConfig(String updateConfig);

    String getUpdateConfig();

    void setUpdateConfigVersion(String updateConfigVersion);

    String getUpdateConfigVersion();

    /**
     * The clear methods take no arguments, and this interface does not state which fields each one
     * resets.
     */
    void clearRegisterInfo();

    void clearLastMessage();

    void clearSystemSP();

    void setUserInfoVerified(boolean verified);

    boolean getUserInfoVerified();

    void clearUserInfo();

    void clearUserSetting();

    void setIsLoudSpeaker(boolean isLoudSpeaker);

    boolean isLoudSpeaker();

    void clearVersion();

    void clearSession();

    /**
     * Version code is an int and version name a string, set and read separately.
     */
    void setVersionCode(int versionCode);

    int getVersionCode();

    void setVersionName(String versionName);

    String getVersionName();

    void setAppId(String appId);

    String getAppId();

    /**
     * The chat room string has a setter, a getter and its own clearChatRoom.
     */
    String getChatRoom();

    void setChatRoom(String chatRoom);

    void clearChatRoom();

    /**
     * Per-provider app id and key are separate strings, each with a setter and getter.
     */
    void setXiaomiAppId(String xAppId);

    String getXiaomiAppId();

    void setXiaomiAppKey(String xAppKey);

    String getXiaomiAppKey();

    /**
     * Live level is an int, and no range is stated here.
     */
    void setLiveLevel(int liveLevel);

    int getLiveLevel();

    void clearServerSp();

    /**
     * The auto orientation flag is read through isAutoOrientation.
     */
    void setAutoOrientation(boolean autoOrientation);

    boolean isAutoOrientation();

}
