// Stand-in for the IM client library com.solrofen.im (outside code, not available here): the
// user's side of the library: client details, keys, system messages (to users or groups, through
// the relay, reported to the receiver's UserListener.systemNotify) and the heartbeat. Messages
// travel unencrypted here, so there is nothing to decrypt and no session keys to exchange.
package com.solrofen.im;

import com.solrofen.im.relay.Frame;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserService {
    /** Flags of a system message's server type (as the SDK sets them). */
    private static final int FLAG_SAVE = 0x01;
    private static final int FLAG_GROUP = 0x20;

    private final UserAgentProxy proxy;
    final UserInfo info = new UserInfo();
    private volatile UserListener listener;
    private final Map<String, String> details = new ConcurrentHashMap<>();
    private final Map<String, String[]> sessionKeys = new ConcurrentHashMap<>();
    volatile String osInfo = "";
    volatile String voipSdp = "";
    volatile int screenAspect;

    UserService(UserAgentProxy proxy) {
        this.proxy = proxy;
    }

    /** The HTTP API base; the SDK's own HTTP client does the API calls, so it is only kept. */
    public void setHttpApi(String httpApi, String userAgent, boolean sslVerify) {
        put("http_api", httpApi);
        put("http_user_agent", userAgent);
    }

    public void setClientVersion(String version) {
        put("client_version", version);
    }

    public void setOSInfo(String os) {
        osInfo = os == null ? "" : os;
        put("os", os);
    }

    /** Nothing native runs here that could leave a crash dump; the settings are only kept. */
    public void setMinidumpPath(String path, String uploadUrl, String version) {
        put("minidump_path", path);
    }

    public boolean setLogFilePath(String filePath) {
        put("log_file", filePath);
        return true;
    }

    public void setClientMode(int clientMode) {
        put("client_mode", String.valueOf(clientMode));
    }

    public void setAppID(int appId) {
        put("app_id", String.valueOf(appId));
    }

    /** Sent to the peer with each call this client makes or accepts. */
    public boolean setVoipSdp(String sdp) {
        voipSdp = sdp == null ? "" : sdp;
        return true;
    }

    public boolean setScreenAspect(int aspect) {
        screenAspect = aspect;
        return true;
    }

    public Map<String, String> getDetailInfo2() {
        Map<String, String> all = new LinkedHashMap<>(details);
        all.put("version", proxy.version);
        all.put("user_agent", proxy.userAgent);
        all.put("user", String.valueOf(info.nameMd5));
        all.put("server", String.valueOf(proxy.link.server()));
        all.put("logined", String.valueOf(proxy.link.isLoggedIn()));
        all.put("network", proxy.link.networkType.name());
        all.put("session_keys", String.valueOf(sessionKeys.size()));
        return all;
    }

    public String decryptMessage(String uid, String message) {
        return message;
    }

    public boolean requestForSessionkey(String uid, String msg_uuid) {
        return false;
    }

    public boolean replyForSessionkey(String uid, String sendKey, String recvKey, String msg_uuid) {
        return false;
    }

    public boolean setEncrypt(boolean enable) {
        put("encrypt", String.valueOf(enable));
        return true;
    }

    public boolean setUserKey(String publicKey, String privateKey) {
        info.publicKey = publicKey;
        info.privateKey = privateKey;
        return true;
    }

    public boolean setSessionKey(String nameMd5, String publicKey, String sendKey, String recvKey) {
        if (nameMd5 == null) {
            return false;
        }
        sessionKeys.put(nameMd5, new String[]{publicKey, sendKey, recvKey});
        return true;
    }

    // The account calls below are not reached from the SDK (it registers, binds the device and
    // fetches contacts through its own HTTP client), so this stand-in does not do them: false, and
    // nothing is reported.

    public boolean deviceLogin(String nameMd5, String deviceId, String cert, String osVersion) {
        return false;
    }

    public boolean addContact(String mobile) {
        return false;
    }

    public boolean register(String sessionid, String mobile, String deviceType, String appId, String code,
                            String language, String country, String osVersion, String nickname, String filepath,
                            String sex) {
        return false;
    }

    public boolean bindDevice(String session, String mobile, String type, String osVersion, String language,
                              String country, String appId, String code, String sex) {
        return false;
    }

    public boolean getContacts(String timestamp) {
        return false;
    }

    public void setUserListener(UserListener listener) {
        this.listener = listener;
    }

    public UserInfo getUserInfo() {
        return info;
    }

    /**
     * messageServertype holds flags: FLAG_GROUP sends to the members of group "to", FLAG_SAVE keeps
     * the message for a receiver who is offline. The result comes as for a chat message
     * (MessageListener.messageResponse with msg_uuid). There is no push service here, so the push
     * text is not used; a kept message stays until its receiver logs in, whatever expired says.
     */
    public boolean sendSystemMessage(int messageType, int messageServertype, String from, String to, long expired,
                                     String pushMessage, String message, String msg_uuid) {
        Map<String, String> frame = Frame.of("t", "msg", "kind", "system", "to", to, "from", from,
                "group", (messageServertype & FLAG_GROUP) != 0 ? "1" : "0", "msg_uuid", msg_uuid,
                "content", message, "ack", "1",
                "keep", (messageServertype & FLAG_SAVE) != 0 ? "1" : "0");
        return proxy.messageService.sendConfirmed(frame, msg_uuid);
    }

    public void backGroudSendHeartBeat() {
        proxy.link.heartbeat();
    }

    void onSystemMessage(Map<String, String> f) {
        UserListener l = listener;
        if (l != null) {
            l.systemNotify(Frame.number(f, "uuid"), f.get("from"), f.get("to"), f.get("content"),
                    Frame.number(f, "ts"), f.get("msg_uuid"));
        }
    }

    void put(String key, String value) {
        if (value == null) {
            details.remove(key);
        } else {
            details.put(key, value);
        }
    }
}
