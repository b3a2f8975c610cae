/*
 * Wraps the IM library's UserAgentProxy as a process-wide singleton that the app uses for
 * accounts, connections, calls, chat messages, media streams and generic request messages. The
 * first getInstance_ or newInstance_ call builds the object, looks up the app's helper singletons
 * in init, and then, unless the process name ends in pushservice, initialises the proxy and takes
 * its user, connect, call, message and media services. Nearly every public method forwards
 * straight to one of those services, so they can only be used after a successful proxy init. The
 * class also caches the last network state to drop repeated setNetwork calls, and schedules a
 * timed failure reply for each generic message it sends.
 */
package me.torrenor.mobilecg;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.solrofen.im.CallListener;
import com.solrofen.im.CallService;
import com.solrofen.im.ConnectListener;
import com.solrofen.im.ConnectService;
import com.solrofen.im.HttpDownloadListener;
import com.solrofen.im.HttpListener;
import com.solrofen.im.HttpUploadListener;
import com.solrofen.im.MediaListener;
import com.solrofen.im.MediaService;
import com.solrofen.im.MessageListener;
import com.solrofen.im.NetworkType;
import com.solrofen.im.UserAgentProxy;
import com.solrofen.im.UserInfo;
import com.solrofen.im.UserListener;
import com.solrofen.im.UserService;
import com.solrofen.im.generic.BytesMessageListener;
import com.solrofen.im.generic.MapMessageListener;
import com.solrofen.im.generic.MessageHead;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.UUID;

import me.torrenor.mobilecg.actions.HostAction;
import me.torrenor.mobilecg.actions.interfaces.IHost;
import me.torrenor.mobilecg.database.entity.GenericMessage;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.util.FileHandler;
import me.torrenor.mobilecg.handler.MessageManager;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.handler.interfaces.IMessageManager;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.Device;
import me.torrenor.mobilecg.util.FileUtils;
import me.torrenor.mobilecg.util.NetworkUtils;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IDevice;
import me.torrenor.mobilecg.util.interfaces.IFile;
import me.torrenor.mobilecg.util.interfaces.INetwork;

import org.json.JSONObject;

public class IMService {

    /**
     * Always the application context, so the singleton does not keep an activity or a service
     * alive.
     */
    Context context;

    /**
     * These helper references are package-private and are all filled by init before the proxy is
     * set up.
     */
    IHost hostAction;

    IMessageManager messageManager;

    IFile fileUtils;

    INetwork network;
    IFileHandler fileHandler;

    IDevice device;

    IEventSender eventSender;
    IConfig config;

    /**
     * Set only when afterInject gets past the pushservice check; in that process it stays null.
     */
    private UserAgentProxy proxy;

    /**
     * These five services are taken from the proxy only after proxy.init returns true; until then
     * they are null, and every method that forwards to them would throw a NullPointerException.
     */
    private UserService userService;
    private ConnectService connectService;
    private CallService callService;
    private com.solrofen.im.MessageService messageService;
    private MediaService mediaService;

    /**
     * Last values handed to the connect service by setNetwork; setNetwork compares new input
     * against them to drop repeated updates.
     */
    private boolean networkEnable = false;
    private NetworkType networkType = NetworkType.NETWORK_WIFI;
    private String localIP = "";

    /**
     * Written inside newInstance_ under the class lock and read without the lock by getInstance_.
     */
    private static IMService instance_;

    private IMService(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Fast path reads instance_ without locking; when it is still null, newInstance_ takes the
     * class lock and checks again, so two racing threads still end up sharing one object.
     */
    public static IMService getInstance_(Context context) {
        if (instance_ == null) {
            return newInstance_(context);
        }
        return instance_;
    }

    /**
     * The field is assigned before afterInject runs, so a getInstance_ call made from inside the
     * initialisation chain receives this same, partly initialised object instead of building a
     * second one.
     */
    public static synchronized IMService newInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new IMService(context.getApplicationContext());
            instance_.afterInject();
        }
        return instance_;
    }

    /**
     * Order matters: init must run first because the proxy setup below reads config, fileUtils and
     * messageManager.
     */
    void afterInject() {
        init();

        String processName = Utils.getProcessNameByPid(context, android.os.Process.myPid());

        Utils.debug("IMService GET ProcessName in IMService init. NAME : " + processName);

        // A process whose name ends in pushservice keeps only the helper references from init and
        // never creates the proxy or its services. A null process name is treated as the main
        // process.
        if (processName != null) {
            if (processName.endsWith("pushservice")) {
                Utils.debug("Not TorreNor Main Process. IMService init canceled.");
                return;
            }
        }

        // The client identifier passed to proxy.init is the app's version name prefixed with
        // torrenor-, and the CPU capacity comes from config.
        Device device = Device.getInstance(context);
        Utils.debugFormat("IMService init %s %s %d", "2.0.0", "torrenor-" + device.getVersionName(),
                config.getCpuCapacity());
        proxy = UserAgentProxy.getInstance();
        // The proxy gets the app's file directory as its pid path, together with the package name.
        String pidPath = fileUtils.getFileDir();
        // 0 starts the keep-alive process, -2 does not
        if (proxy.init(
                "2.0.0",
                "torrenor-" + device.getVersionName(),
                config.getCpuCapacity(),
                needStartKeepAliveProcess() ? 0 : -2, pidPath,
                context.getPackageName())) {

            Utils.debug("IMService init");

            // The services are fetched and the message manager is linked back to this object
            // before setBaseInterface, because setBaseInterface already calls into userService.
            userService = proxy.getUserService();
            connectService = proxy.getConnectService();
            callService = proxy.getCallService();
            messageService = proxy.getMessageService();
            mediaService = proxy.getMediaService();
            messageManager.setIMService(this);

            setBaseInterface();

        } else {
            Utils.debug("IMService proxy init fail ...");
        }
        Utils.debug("IMService proxy init success ...");
    }

    /**
     * Each helper comes from its own singleton accessor; some take the application context and
     * some take none.
     */
    private void init() {
        device = Device.getInstance(context);
        config = ConfigHandler.getInstance_(context);
        hostAction = HostAction.getInstance_(context);
        network = NetworkUtils.getInstance(context);
        fileUtils = FileUtils.getInstance_(context);
        fileHandler = FileHandler.getInstance_(context);
        eventSender = EventSender.getInstance_();
        messageManager = MessageManager.getInstance_();
    }

    /**
     * Returns true only when Build.BRAND matches one of two brand names, ignoring case;
     * afterInject turns that into proxy mode 0 instead of -2.
     */
    private boolean needStartKeepAliveProcess() {
        if (Build.BRAND.equalsIgnoreCase("OPPO")) {
            Utils.debug("needStartKeepAliveProcess oppo");
            return true;
        }
        if (Build.BRAND.equalsIgnoreCase("Lenovo")) {
            Utils.debug("needStartKeepAliveProcess lenovo");
            return true;
        }
        return false;
    }

    /**
     * Runs the ps command and scans its output for rows containing the app package name. Each such
     * row is split on runs of whitespace and its second column is read as a PID; the first
     * matching row whose PID differs from the current process returns true. A read error is
     * printed and yields false, as does output with no other matching row.
     */
    private boolean forkStarted() {
        int pid = android.os.Process.myPid();
        Utils.debug("Fork cur pid:" + pid);
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("ps");
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (line.contains("me.torrenor.mobilecg")) {
                    String[] params = line.split("\\s+");
                    if (Integer.parseInt(params[1]) != pid) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Gives the user service its starting configuration: HTTP API base (host URL plus /api, custom
     * user agent, SSL verification on), client version, an OS string made of ANDROID- and the
     * build's device name, the numeric app ID and the current network. Crash dumps are written to
     * the LOG data directory.
     */
    private void setBaseInterface() {
        userService.setHttpApi(hostAction.getHostUrl()
                + "/api", Utils.getCustomUA(), true);
        userService.setClientVersion(device.getVersionName());
        userService.setOSInfo("ANDROID-" + Build.DEVICE);
        setAppId(config.getAppId());
        // networkEnable and networkType are set to the current values first, so the setNetwork
        // call below reaches the connect service only if the device IP differs from the cached
        // localIP.
        networkEnable = network.isNetworkAvailable();
        networkType = network.getNetworkType();
        setNetwork(network.isNetworkAvailable(), network.getNetworkType(), device.getIpAddress());
        userService.setMinidumpPath(fileHandler.getFileDirByType(IFileHandler.DataDir.LOG),
                "http://crash.vendor.example/upload_t", device.getVersionName());
    }

    /**
     * The game options mode, name and session_uuid travel as a JSON object encoded with the
     * default charset. Each invite gets a fresh call ID: a random UUID with its four hyphens
     * removed, which turns the 36-character form into 32 hex digits. A failure while filling the
     * JSON is only printed, so the invite is still sent with whichever fields were set.
     */
    public boolean inviteGame(String peer_name, int gameId, int mediaType, int gameMode,
                              String gameName, String session_uuid) {

        JSONObject obj = new JSONObject();
        try {
            obj.put("mode", gameMode);
            obj.put("name", gameName);
            obj.put("session_uuid", session_uuid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Utils.debug("inviteGame : " + peer_name + ", " + gameId + ", " + mediaType + ", " + obj.toString());
        return callService.inviteGame(peer_name,
                UUID.randomUUID().toString().replace("-", ""), gameId, mediaType,
                obj.toString().getBytes());
    }

    public boolean acceptGame(String peer_name, int gameId, int mediaType) {
        Utils.debug("acceptGame : " + peer_name + ", " + gameId + ", " + mediaType);
        // Accepting sends no extra data, unlike inviteGame, which always sends its JSON options.
        return callService.acceptGame(peer_name, gameId, mediaType, null);
    }

    public boolean rejectGame(String peer_name, int gameId, int mediaType) {
        Utils.debug("rejectGame : " + peer_name + ", " + gameId + ", " + mediaType);
        return callService.rejectGame(peer_name, gameId, mediaType);
    }

    public boolean hangupGame(String peer_name, int gameId, int mediaType, byte[] extraData) {
        Utils.debug("hangupGame : " + peer_name + ", " + gameId + ", " + mediaType);
        return callService.hangupGame(peer_name, gameId, mediaType, extraData);
    }

    public boolean setSDP(String sdp) {
        return callService.setSDP(sdp);
    }

    public boolean setVoipSdp(String voipSdp) {
        return userService.setVoipSdp(voipSdp);
    }

    public Map<String, String> getDetailInfo() {
        return userService.getDetailInfo2();
    }

    public void destroy() {
        Utils.debug("IMService proxy destroy...");

    }

    public boolean setLogFilePath(String filePath) {
        return userService.setLogFilePath(filePath);
    }

    public boolean setScreenAspect(int screenAspect) {
        Utils.debug("setScreenAspect:" + screenAspect);
        return userService.setScreenAspect(screenAspect);
    }

    public void peerAudioEnabled(boolean enable) {
        mediaService.peerAudioEnabled(enable);
    }

    public void peerVideoEnabled(boolean enable) {
        mediaService.peerVideoEnabled(enable);
    }

    public void setHttpApi(String httpApi, String userAgent, boolean sslVerify) {
        userService.setHttpApi(httpApi, userAgent, sslVerify);
    }

    /**
     * The call service writes its counters into one-element arrays; each starts at -1, so a slot
     * the service leaves untouched comes back as -1. The result is ordered as sent bytes, then
     * received bytes.
     */
    public long[] getTrafficDatas() {
        long[] sendBytes = new long[1];
        sendBytes[0] = -1;

        long[] recvBytes = new long[1];
        recvBytes[0] = -1;

        callService.getTransferFlow(sendBytes, recvBytes);
        return new long[]{sendBytes[0], recvBytes[0]};
    }

    public String decryptMessage(String uid, String message) {
        return userService.decryptMessage(uid, message);
    }

    public boolean requestForSessionkey(String uid, String msg_uuid) {
        return userService.requestForSessionkey(uid, msg_uuid);
    }

    public boolean replyForSessionkey(String uid, String sendKey, String recvKey,
                                      String msg_uuid) {
        return userService.replyForSessionkey(uid, sendKey, recvKey, msg_uuid);
    }

    public boolean setEncrypt(boolean enable) {
        try {
            return userService.setEncrypt(enable);
        } catch (Exception exc) {
            Utils.debug("IMService setEncypt error : " + exc.getMessage());
            exc.printStackTrace();
            return true;
        }
    }

    public boolean setUserKey(String publicKey, String privateKey) {
        return userService.setUserKey(publicKey, privateKey);
    }

    public boolean setSessionKey(String nameMd5, String publicKey, String sendKey,
                                 String recvKey) {
        return userService.setSessionKey(nameMd5, publicKey, sendKey, recvKey);
    }

    public boolean deviceLogin(String nameMd5, String deviceId, String cert,
                               String osVersion) {
        return userService.deviceLogin(nameMd5, deviceId, cert, osVersion);
    }

    public boolean addContact(String mobile) {

        return userService.addContact(mobile);
    }

    public void setUserListener(UserListener listener) {
        userService.setUserListener(listener);
    }

    public UserInfo getUserInfo() {
        return userService.getUserInfo();
    }

    /**
     * The HTTP API base is rebuilt from hostAction before registering, so a host URL changed since
     * setBaseInterface is used for this request.
     */
    public boolean register(String sessionid, String mobile, String deviceType,
                            String appId, String code, String language, String country,
                            String osVersion, String nickname, String filepath, String sex) {
        userService.setHttpApi(hostAction.getHostUrl()
                + "/api", Utils.getCustomUA(), true);
        return userService.register(sessionid, mobile, deviceType, appId, code,
                language, country, osVersion, nickname, filepath, sex);
    }

    public boolean bindDevice(String session, String mobile, String type,
                              String osVersion, String language, String country, String appId,
                              String code, String sex) {
        // Same HTTP API reset as register, so binding also uses the current host URL.
        userService.setHttpApi(hostAction.getHostUrl()
                + "/api", Utils.getCustomUA(), true);
        return userService.bindDevice(session, mobile, type, osVersion, language,
                country, appId, code, sex);
    }

    public boolean getContacts(String timestamp) {
        return userService.getContacts(timestamp);
    }

    // =========================connectService===========================

    public void setLocalIp(String ip) {
        // Exceptions from the connect service are logged and not rethrown, and the method returns
        // nothing, so callers get no sign of the outcome.
        try {
            connectService.setLocalIp(ip);
        } catch (Exception exc) {
            Utils.debug("IMService setLocalIp error : " + exc.getMessage());
            exc.printStackTrace();
        }
    }

    public boolean udpServerIsConnected() {
        return connectService.udpServerIsConnected();
    }

    public boolean messageServerIsLogined() {
        return connectService.messageServerIsLogined();
    }

    public boolean logoutFromMessageServer() {
        return connectService.logoutFromMessageServer();
    }

    public boolean httpCancel(int request_id) {
        return connectService.httpCancel(request_id);
    }

    public void setConnectListener(ConnectListener listener) {
        connectService.setConnectListener(listener);
    }

    public boolean enableUpnp(boolean enable) {
        return connectService.enableUpnp(enable);
    }

    /**
     * Returns false without touching the connect service when the enable flag, the network type
     * (compared by ordinal) and the IP (ignoring case) all equal the cached values. For example, a
     * second call with the same flag, type and IP is dropped, while a change of the IP alone goes
     * through.
     */
    public boolean setNetwork(boolean bEnable, NetworkType type, String ip) {
        Utils.debug("setNetwork bEnable: " + bEnable + " type: " + type + " ip: " + ip);

        if (bEnable == networkEnable && networkType.ordinal() == type.ordinal() && localIP.equalsIgnoreCase(ip)) {
            Utils.debug("setNetwork no change");
            return false;
        }

        // The cache is updated before the connect service is called, so if that call fails or
        // throws, repeating it with the same values is treated as no change.
        localIP = ip;
        networkEnable = bEnable;
        networkType = type;

        Utils.debug("setNetwork in connectService");
        try {
            // The IP is kept only in the cache; the connect service receives just the flag and the
            // type.
            return connectService.setNetwork(bEnable, type);
        } catch (Exception exc) {
            Utils.debug("IMService setNetwork error : " + exc.getMessage());
            return false;
        }
    }

    public boolean httpPost(String url, Map<String, String> params,
                            boolean sendSessionId, HttpListener listener, int[] local_id) {
        return connectService.httpPost(url, params, sendSessionId, listener,
                local_id);
    }

    public boolean httpGet(String url, Map<String, String> params,
                           boolean sendSessionId, HttpListener listener, int[] local_id) {
        return connectService.httpGet(url, params, sendSessionId, listener,
                local_id);
    }

    public boolean httpUploadResume(String headUrl, String url,
                                    String file, String fileName, String fieldName,
                                    Map<String, String> headers, Map<String, String> params,
                                    HttpUploadListener listener, int[] local_id) {
        return connectService.httpUploadResume(headUrl, url, file, fileName,
                fieldName, headers, params, listener, local_id);
    }

    public boolean httpUpload(String url, String file, String fieldName,
                              Map<String, String> params, boolean sendSessionId,
                              HttpUploadListener listener, int[] local_id) {
        return connectService.httpUpload(url, file, fieldName, params, sendSessionId,
                listener, local_id);
    }

    public boolean httpDownload(String url, String file,
                                Map<String, String> params, boolean sendSessionId, HttpDownloadListener listener, int[] local_id) {
        return connectService.httpDownload(url, file, params, sendSessionId,
                listener, local_id);
    }

    /**
     * Check and login take identical arguments and differ only in which connect service method
     * they reach.
     */
    public boolean checkLoginToMessageServer(String nameMd5, String sessionId, String hostname, String language, String regionCode) {
        return connectService.checkLoginToMessageServer(nameMd5, sessionId, hostname, language, regionCode);
    }

    public boolean loginToMessageServer(String nameMd5, String sessionId, String hostname, String language, String regionCode) {
        return connectService.loginToMessageServer(nameMd5, sessionId, hostname, language, regionCode);
    }

    // =========================connectService===========================

    // =========================callService===========================

    public boolean videoCall(String peer_name, String extra) {
        // Like inviteGame, each call gets a 32-character call ID from a random UUID without
        // hyphens; extra is sent as default-charset bytes, so a null extra throws before the call
        // service is reached.
        Utils.debug("videoCall : " + peer_name + ", " + extra);
        byte[] datas = extra.getBytes();
        return callService.videoCall(peer_name,
                UUID.randomUUID().toString().replace("-", ""), datas);
    }

    /**
     * Unlike videoCall and audioCall, groupCall takes its room ID from the caller instead of
     * generating a call ID.
     */
    public boolean groupCall(String groupId, String roomId, int ssrc, int contactInnerId, String udpServer, String extra) {
        Utils.debug("groupCall groupId: " + groupId + ", roomId: " + roomId + ", ssrc: " + ssrc + ", contactInnerId: " + contactInnerId + ", udpServer: " + udpServer + ", extra: " + extra);
        byte[] datas = extra.getBytes();
        return callService.groupCall(groupId, roomId, ssrc, contactInnerId, udpServer, datas);
    }

    public boolean audioCall(String peer_name, String extra) {
        Utils.debug("audioCall : " + peer_name + ", " + extra);
        byte[] datas = extra.getBytes();
        return callService.audioCall(peer_name,
                UUID.randomUUID().toString().replace("-", ""), datas);
    }

    public boolean acceptVideo(String extra) {

        // The extra string is converted with the default charset; a null extra throws before the
        // call service is reached, and the same holds in acceptVoice.
        byte[] datas = extra.getBytes();
        return callService.acceptVideo(datas);
    }

    public boolean acceptVoice(String extra) {
        byte[] datas = extra.getBytes();
        return callService.acceptAudio(datas);
    }

    public boolean reject() {
        return callService.reject();
    }

    public boolean busyCall() {
        return callService.busyCall();
    }

    public boolean hangup(byte[] extraData) {
        return callService.hangup();
    }

    public void setCallListener(CallListener listener) {
        callService.setCallListener(listener);
    }

    // =========================callService===========================

    // =========================messageService===========================

    public boolean sendTextMessageToGroup(String group_name, String content,
                                          String msg_uuid, boolean isReSend, int extraType) {
        // Each send method here forwards the caller's msg_uuid and isReSend unchanged; the group
        // variants also pass extraType through.
        return messageService.sendTextMessageToGroup(group_name, content,
                msg_uuid, isReSend, extraType);
    }

    public boolean sendTextMessageToUser(String peer_name, String content,
                                         String msg_uuid, boolean isReSend) {
        return messageService.sendTextMessageToUser(peer_name, content, msg_uuid,
                isReSend);
    }

    public boolean sendImageUrlToGroup(String peer_name, String url,
                                       String msg_uuid, boolean isReSend, int extraType) {
        return messageService.sendImageUrlToGroup(peer_name, url, msg_uuid,
                isReSend, extraType);
    }

    public boolean sendImageUrlToUser(String peer_name, String url,
                                      String msg_uuid, boolean isReSend) {
        return messageService.sendImageUrlToUser(peer_name, url, msg_uuid,
                isReSend);
    }

    public boolean sendAudioMessageToUser(String peer_name, String audioUrl, String msg_uuid, boolean isReSend) {
        return messageService.sendAudioMessageToUser(peer_name, audioUrl, msg_uuid, isReSend);
    }

    public boolean sendAudioMessageToGroup(String group_name, String audioUrl, String msg_uuid, boolean isReSend, int extraType) {
        return messageService.sendAudioMessageToGroup(group_name, audioUrl,
                msg_uuid, isReSend, extraType);
    }

    public boolean sendContactToUser(String peer_name, String contact,
                                     String msg_uuid, boolean isReSend) {
        return messageService.sendContactToUser(peer_name, contact, msg_uuid,
                isReSend);
    }

    public boolean sendForwardDataToBothUser(String peer_name, byte[] data,
                                             String msg_uuid, boolean isReSend) {
        return messageService.sendForwardDataToBothUser(peer_name, data,
                msg_uuid, isReSend);
    }

    public boolean sendForwardDataToUser(String peer_name, byte[] data,
                                         String msg_uuid, boolean isReSend) {
        return messageService.sendForwardDataToUser(peer_name, data, msg_uuid,
                isReSend);
    }

    public boolean sendForwardDataToGroup(String peer_name, byte[] data,
                                          String msg_uuid, boolean isReSend) {
        return messageService.sendForwardDataToGroup(peer_name, data, msg_uuid,
                isReSend);
    }

    public boolean sendForwardDataInCall(String peer_name, byte[] data,
                                         String msg_uuid, boolean isReSend) {
        return messageService.sendForwardDataInCall(peer_name, data, msg_uuid,
                isReSend);
    }

    public boolean sendVideoMessageToUser(String peer_name, String extraData,
                                          String snapUrl, String videoUrl, String msg_uuid,
                                          boolean isReSend) {
        return messageService.sendVideoMessageToUser(peer_name, extraData,
                snapUrl, videoUrl, msg_uuid, isReSend);
    }

    public boolean sendVideoMessageToGroup(String group_name, String extraData, String snapUrl, String videoUrl,
                                           String msg_uuid, boolean isReSend, int extraType) {
        return messageService.sendVideoMessageToGroup(group_name,
                extraData, snapUrl, videoUrl, msg_uuid, isReSend, extraType);
    }

    public void setLogEnable(boolean enable) {
        // This goes to the proxy itself rather than one of its services, so it needs afterInject
        // to have got past the pushservice check.
        proxy.setLogEnable(enable);
    }

    public void setMessageListener(MessageListener listener) {
        messageService.setMessageListener(listener);
    }

    public boolean messageReceived(long uuid) {
        return messageService.messageReceived(uuid);
    }

    // =========================messageService===========================

    // =========================mediaService===========================

    public boolean sendEncodedVideoData(byte[] data, int len, int encode_type,
                                        int key_frame, int video_direction, int camPosition, int fitRate) {
        return mediaService.sendEncodedVideoData(data, len, encode_type,
                key_frame, video_direction, camPosition, fitRate);
    }

    public void setMediaListener(MediaListener listener) {
        mediaService.setMediaListener(listener);
    }

    public void enableAudioStream(boolean enable) {
        mediaService.enableAudioStream(enable);
    }

    public void enableVideoStream(boolean enable) {
        mediaService.enableVideoStream(enable);
    }

    // =========================mediaService===========================

    public boolean sendSystemMessage(int messageType, int messageServertype,
                                     String from, String to, long expired, String pushMessage,
                                     String message, String msg_uuid) {
        return userService.sendSystemMessage(messageType, messageServertype,
                from, to, expired, pushMessage, message, msg_uuid);
    }

    public String getRoomId() {
        return callService.getRoomId();
    }

    public void backGroudSendHeartBeat() {
        // Asks the user service to send a heartbeat first and only then reports the heartbeat
        // start through the event sender.
        userService.backGroudSendHeartBeat();
        eventSender.sendHeartBeatStart();
    }

    public void setClientMode(int clientMode) {
        userService.setClientMode(clientMode);
    }

    public boolean getRelayServer(String roomId, int timeout) {
        return callService.getRelayServer(roomId, timeout);
    }

    public void setAppId(String appId) {
        try {
            Utils.debugFormat("[cgtest] setAppId: %s", appId);
            // appId arrives as a string and is parsed as a decimal int; a non-numeric value such
            // as abc, or null, throws inside the try, is printed, and setAppID is never called.
            userService.setAppID(Integer.parseInt(appId));
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }


    public boolean liveCall(String liveRoom, int csrc, int method, int role, String param, byte[] extraData) {
        return callService.liveCall(liveRoom, csrc, method, role, param, extraData);
    }

    public boolean liveHangup(String liveRoom, byte[] extraData) {
        return callService.liveHangup(liveRoom, extraData);
    }

    // Generic

    public void registerGenericMessageListener(String messageName,
                                               MessageManager messageManager_) {
        // The same MessageManager is registered twice under one message name, once as a
        // BytesMessageListener and once as a MapMessageListener, so it receives that message in
        // either form; the casts throw a ClassCastException if it does not implement both.
        proxy.getGenericMessageManager().register(messageName,
                (BytesMessageListener) messageManager_);
        proxy.getGenericMessageManager().register(messageName,
                (MapMessageListener) messageManager_);
    }

    /**
     * The timeout is scheduled before the message is sent, so a response that comes back at once
     * still cancels it. A null body is logged as an empty string, and the body bytes are decoded
     * with the default charset for the log only.
     */
    public void sendGenericMessage(MessageHead head, byte[] body) {
        // The head object given here is also captured by the timeout task, which may later rewrite
        // its service field.
        delayResponseSendMessage(head, body);
        proxy.getGenericMessageManager().send(head, body);
        Utils.debugFormat("sendGenericMessage service: %s data: %s",
                head.getService(), null != body ? new String(body) : "");
    }

    // After 700 ms, answers with a failed result if no response has arrived
    private void delayResponseSendMessage(final MessageHead head, final byte[] body) {
        // The message ID doubles as the executor's task ID, and the task runs on the CALCULATION
        // thread type.
        BackgroundExecutor.execute(() -> delayResponseSendMessage_(head, body),
                head.getMessageID(), 700L, "delay_response_send_message", BackgroundExecutor.ThreadType.CALCULATION);
    }

    /**
     * Looks up the service name that responses to head's service use; with no mapping, nothing is
     * delivered. Otherwise it rewrites the shared head to that response service and hands the
     * manager a GenericMessage with result -1, serialised as JSON bytes, as the overtime response.
     */
    private void delayResponseSendMessage_(final MessageHead head, final byte[] body) {
        String responseServer = messageManager.getResponseServer(head.getService());
        GenericMessage responseMessage = new GenericMessage().setResult(-1);
        if (!TextUtils.isEmpty(responseServer)) {
            head.setService(responseServer);
            messageManager.onOverTimeResponse(head, responseMessage.toJson()
                    .getBytes());
        }
    }

}
