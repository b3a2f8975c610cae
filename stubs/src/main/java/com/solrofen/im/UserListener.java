// Stand-in for the IM client library com.solrofen.im (outside code, not available here):
// user, group and account events. This stand-in reports system messages (systemNotify); the
// account calls (register, bind, contacts) are not reached from the SDK and report nothing.
package com.solrofen.im;

import java.util.List;

public interface UserListener {
    void groupCreate(long uuid, String group, String content, long timestamp);

    void userExitFromGroup(long uuid, String group, String nameMd5, String content, long timestamp);

    void groupUpdate(long uuid, String group, String content, long timestamp);

    void groupDismiss(long uuid, String groupId, String content, long timestamp);

    void userUpdate(long uuid, String nameMd5, String content, long timestamp);

    void systemNotify(long uuid, String from, String to, String content, long timestamp, String msgUuid);

    void userRegisterNotify(long uuid, String nameMd5, String mobile, String nickname, String content, long timestamp);

    void userDeletedFromGroup(long uuid, String groupId, String nameMd5, String content, long timestamp);

    void userAddedToGroup(long uuid, String group, String nameMd5, String content, long timestamp);

    void bindDeviceSuccess(int status, String message, String tcpServers, String fileServers);

    void bindDeviceStart(int status, String message);

    void bindDeviceError(int status, String message);

    void contactAddSuccess(int status, String message, UserInfo info);

    void contactAddStart(int status, String message);

    void contactAddError(int status, String message);

    void contactsGetSuccess(int status, String timestamp, List<UserInfo> userInfos, List<GroupInfo> groupInfos);

    void contactsGetStart(int status, String message);

    void contactsGetError(int status, String content);

    void deviceLoginSuccess(int status, String message);

    void deviceLoginStart(int status, String message);

    void deviceLoginError(int status, String message);

    void registerStart(int status, String message);

    void registerSuccess(int status, String message, String tcpServers, String fileServers);

    void registerError(int status, String message);

    void updateSessionKey(String userid, String publicKey, String sendKey, String recvKey);

    void getMessageServerStart(int status, String msg);

    void getMessageServerSuccess(int status, String msg);

    void getMessageServerError(int status, String msg);
}
