// Stand-in for the IM client library com.solrofen.im (outside code, not available here):
// the logged-in user as the library knows it. Id, session and region come from the login, the keys
// from UserService.setUserKey; the profile fields stay empty (profiles come from the HTTP API).
package com.solrofen.im;

import java.io.Serializable;

public class UserInfo implements Serializable {
    String nameMd5;
    String sessionId;
    String countryCode;
    String publicKey;
    String privateKey;
    String nickname;
    String avatarUrl;
    String signature;
    String account;
    int sex;
    int mobileVerify;
    boolean canAccountModify;

    public String getNameMd5() {
        return nameMd5;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getSignature() {
        return signature;
    }

    public String getAccount() {
        return account;
    }

    public int getSex() {
        return sex;
    }

    public int getMobileVerify() {
        return mobileVerify;
    }

    public boolean getCanAccountModify() {
        return canAccountModify;
    }
}
