/*
 * Android service that keeps the app's link to the IM server and turns its events into config
 * changes, local broadcasts and SDK notifications. On creation, afterInject fills every helper
 * field from its singleton, retries unsent messages, fetches offline messages and installs a
 * connect listener and a user listener on the IM service; doCreate then registers the service with
 * the event sender. Connect events go to handleTcpServerLogin, handleTcpDisconnect,
 * handleLogoutResult and handleKickOff, while user events handle bind and register results,
 * session keys and system notifications. These paths share the config status value, the
 * TCP-connected flag in systemStatus, the app's loading-offline flag, and a delayed disconnect
 * task that a successful login cancels.
 */
package me.torrenor.mobilecg;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Keep;
import android.support.v4.content.LocalBroadcastManager;

import com.solrofen.im.ConnectListener;
import com.solrofen.im.GroupInfo;
import com.solrofen.im.UserInfo;
import com.solrofen.im.UserListener;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;
import java.util.Locale;

import me.torrenor.mobilecg.actions.ConversationActions;
import me.torrenor.mobilecg.actions.DuduMessageActions;
import me.torrenor.mobilecg.actions.MessageUtils;
import me.torrenor.mobilecg.actions.SystemActions;
import me.torrenor.mobilecg.actions.interfaces.IConversationActions;
import me.torrenor.mobilecg.actions.interfaces.IDuduMessageActions;
import me.torrenor.mobilecg.actions.interfaces.IMessageUtils;
import me.torrenor.mobilecg.actions.interfaces.ISystemActions;
import me.torrenor.mobilecg.call.CallService;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.handler.CameraHandler;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.JsonHandler;
import me.torrenor.mobilecg.handler.LogService;
import me.torrenor.mobilecg.handler.PushHandler;
import me.torrenor.mobilecg.handler.SystemStatus;
import me.torrenor.mobilecg.handler.UserHandler;
import me.torrenor.mobilecg.handler.VoipAndroidManager;
import me.torrenor.mobilecg.handler.interfaces.ICamera;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.IJsonHandler;
import me.torrenor.mobilecg.handler.interfaces.IPushHandler;
import me.torrenor.mobilecg.handler.interfaces.ISystemStatus;
import me.torrenor.mobilecg.handler.interfaces.IUserHandler;
import me.torrenor.mobilecg.intent.BindResult;
import me.torrenor.mobilecg.intent.TCPLoginIntent;
import me.torrenor.mobilecg.net.INetHandler;
import me.torrenor.mobilecg.net.NetHandler;
import me.torrenor.mobilecg.net.NetHandlerRetryInvocationHandler;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.CallUtils;
import me.torrenor.mobilecg.util.Device;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.JsonUtils;
import me.torrenor.mobilecg.util.LanguageUtils;
import me.torrenor.mobilecg.util.NetworkUtils;
import me.torrenor.mobilecg.util.NotifyMessageUtils;
import me.torrenor.mobilecg.util.NotifyUtils;
import me.torrenor.mobilecg.util.TimeUtils;
import me.torrenor.mobilecg.util.UiThreadExecutor;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.UtilsImpl;
import me.torrenor.mobilecg.util.interfaces.ICallUtils;
import me.torrenor.mobilecg.util.interfaces.IDevice;
import me.torrenor.mobilecg.util.interfaces.IImageUtils;
import me.torrenor.mobilecg.util.interfaces.IJsonUtils;
import me.torrenor.mobilecg.util.interfaces.ILanguageUtils;
import me.torrenor.mobilecg.util.interfaces.INetwork;
import me.torrenor.mobilecg.util.interfaces.INotifyMessageUtils;
import me.torrenor.mobilecg.util.interfaces.INotifyUtils;
import me.torrenor.mobilecg.util.interfaces.ITimeUtils;
import me.torrenor.mobilecg.util.interfaces.IUtils;
import me.torrenor.mobilecg.viewinterfaces.IConversationView;

@Keep
public class MessageService extends Service implements IConversationView {
    /**
     * Task id of the delayed disconnect broadcast scheduled in handleTcpDisconnect.
     * handleTcpServerLogin cancels it by this id after a successful login.
     */
    private static final String TCP_DISCONNECT_ID = "tcp_disconnect";
    private static final String RECONNECT_TCP_SERVER = "tcp_reconnect";

    /**
     * Set to this in afterInject. Every LocalBroadcastManager call here uses it, so broadcasts
     * must not be sent before afterInject has run.
     */
    private Context context;

    /**
     * The fields below stay null until init assigns them. Any handler that runs before init would
     * fail on them.
     */
    MainApp app;
    IMService imService;
    ICallUtils callUtils;
    IDevice device;
    IJsonHandler jsonHandler;
    IJsonUtils jsonUtils;
    INetHandler netHandler;
    INetwork network;
    IDBHandler dbHandler;
    IImageUtils imageUtils;
    ITimeUtils mTimeUtils;
    IPushHandler pushHandler;
    IUserHandler userHandler;
    INotifyUtils notifyUtils;
    INotifyMessageUtils notifyMessageUtils;
    IUtils utils;
    ISystemStatus systemStatus;
    ICamera cameraHandler;
    ILanguageUtils languageUtils;
    IEventSender eventSender;
    ISystemActions systemAction;
    IMessageUtils messageUtils;
    IConfig config;
    LogService logService;
    IDuduMessageActions duduMessageActions;
    IConversationActions conversationActions;

    /**
     * When this is true at a successful disconnect, the flag is reset and a fresh server URL
     * lookup is started, so one disconnect triggers at most one lookup.
     */
    boolean needReconnect = false;

    /**
     * afterInject runs before super.onCreate, and doCreate runs last. The helpers and listeners
     * are therefore in place before the service registers with the event sender.
     */
    @Override
    public void onCreate() {
        afterInject();
        super.onCreate();
        doCreate();
    }

    /**
     * init must come first because every later step uses the helper fields. Unsent messages are
     * queued again before offline messages are requested. The listeners are installed last, and
     * setIMServiceConnectListener itself handles a login that finished before the listener
     * existed.
     */
    public void afterInject() {
        init();
        duduMessageActions.processUnsendDuduMessages();
        Utils.debug("debug: messageservice start...id = " + Thread.currentThread().getId());
        context = this;

        conversationActions.getOfflineMessages();
        registerReceivers();
        setIMServiceConnectListener();
        setIMServiceUserListener();

    }

    /**
     * Fetches each collaborator from its singleton factory, passing this service as the context
     * and, where needed, as the conversation view. Nothing is created per call, so the service
     * shares state with whatever else uses these singletons.
     */
    private void init() {
        app = MainApp.getInstance();
        config = ConfigHandler.getInstance_(this);
        duduMessageActions = DuduMessageActions.getInstance_(this, this);
        conversationActions = ConversationActions.getInstance_(this, this);
        device = Device.getInstance(this);
        network = NetworkUtils.getInstance(this);
        jsonHandler = JsonHandler.getInstance();
        jsonUtils = JsonUtils.getInstance_();
        mTimeUtils = TimeUtils.getInstance_(this);
        messageUtils = MessageUtils.getInstance_(this);
        systemAction = SystemActions.getInstance_(this, this);
        systemStatus = SystemStatus.getInstance_();
        eventSender = EventSender.getInstance_();
        cameraHandler = CameraHandler.getInstance_(this);
        imageUtils = ImageUtils.getInstance_(this);
        languageUtils = LanguageUtils.getInstance_(this);
        utils = UtilsImpl.getInstance_(this);
        logService = LogService.getInstance_();
        callUtils = CallUtils.getInstance_(this);
        notifyUtils = NotifyUtils.getInstance_(this);
        dbHandler = DBHandler.getInstance_(this);
        pushHandler = PushHandler.getInstance_(this);
        userHandler = UserHandler.getInstance_(this);
        imService = IMService.getInstance_(this);
        netHandler = NetHandler.getInstance_(this);
        // The raw NetHandler is replaced by a dynamic proxy built by
        // NetHandlerRetryInvocationHandler. Later calls such as netHandler.init in saveLoginInfo
        // go through that invocation handler instead of reaching NetHandler directly.
        netHandler = (INetHandler) NetHandlerRetryInvocationHandler.newInstance(netHandler);
        notifyMessageUtils = NotifyMessageUtils.getInstance_(this);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Each start command fetches offline messages again and starts CallService. START_STICKY asks
     * the system to recreate the service after it is killed; the intent argument is not read, so a
     * null intent on restart does no harm.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utils.debug("MessageService start");
        conversationActions.getOfflineMessages();
        Intent intent1 = new Intent(this, CallService.class);
        startService(intent1);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unRegisterReceivers();
        Utils.debug("debug: messageservice stop...");
        logService.onDestroy();
        eventSender.unregister(this);
        super.onDestroy();
    }

    private void registerReceivers() {
    }

    private void unRegisterReceivers() {
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

    }

    /**
     * Registers this service with the event sender. onDestroy pairs this with unregister.
     */
    public void doCreate() {
        super.onCreate();
        eventSender.register(this);
    }

    /**
     * Most callbacks in this listener are left empty. Only system notifications, bind and register
     * results, and session-key updates change any state.
     */
    private void setIMServiceUserListener() {
        imService.setUserListener(new UserListener() {
            @Override
            public void groupCreate(long uuid, String group, String content, long timestamp) {
            }

            @Override
            public void userExitFromGroup(long uuid, String group, String nameMd5, String content, long timestamp) {
            }

            @Override
            public void groupUpdate(long uuid, String group, String content, long timestamp) {
            }

            @Override
            public void groupDismiss(long uuid, String groupId, String content, long timestamp) {
            }

            @Override
            public void userUpdate(long uuid, String nameMd5, String content, long timestamp) {
            }

            @Override
            public void systemNotify(long uuid, String from, String to, String content, long timestamp, String msgUuid) {
                // System notifications are dropped while the app flag says offline messages are
                // loading. handleTcpServerLogin sets that flag on each successful login.
                if (app.isLoadingOfflineMsg()) {
                    return;
                }
                // The notification's uuid is reported back to the IM service before the content is
                // processed.
                imService.messageReceived(uuid);

                // When the handler reports a change, both the message view and the conversation
                // view are told to refresh.
                boolean refresh = notifyMessageUtils.handleSystemNotifyMessage(uuid, from, to, content, timestamp, msgUuid);
                if (refresh) {
                    eventSender.messageUpdate();
                    eventSender.conversationUpdate();
                }
            }

            @Override
            public void userRegisterNotify(long uuid, String nameMd5, String mobile, String nickname, String content, long timestamp) {
            }

            @Override
            public void userDeletedFromGroup(long uuid, String groupId, String nameMd5, String content, long timestamp) {
            }

            @Override
            public void userAddedToGroup(long uuid, String group, String nameMd5, String content, long timestamp) {
            }

            // The TCP and file server lists and the update time are stored before handleBindDevice
            // runs. saveLoginInfo and the receivers of the bind-result broadcast therefore already
            // see the new servers.
            @Override
            public void bindDeviceSuccess(int status, String message, String tcpServers, String fileServers) {
                Utils.debug("debug:bindDeviceSuccess status = " + status + ",arg1 = " + message + ",tcpServers=" + tcpServers + "fileServer = " + fileServers);

                config.setTcpServer(tcpServers);
                config.setFileServer(fileServers);
                config.setServerUpdateTime(System.currentTimeMillis());
                handleBindDevice(status, true);

                // The locale is reapplied only when the user has picked a language. The Locale is
                // built from the current language and country, for example language "en" with
                // country "US" gives en_US.
                if (Utils.isNotNull(config.getSelectedLanguage())) {
                    Locale locale = new Locale(languageUtils.getCurrentLanguage(),
                            languageUtils.getCurrentCountry());
                    Utils.debug("updateLocale bindDeviceSuccess : " + locale.toString());
                    systemAction.updateLocale(locale);
                }
            }

            @Override
            public void bindDeviceStart(int status, String message) {
            }

            @Override
            public void bindDeviceError(int status, String message) {
                handleBindDevice(status, false);
            }

            @Override
            public void contactAddSuccess(int status, String message, UserInfo info) {
            }

            @Override
            public void contactAddStart(int status, String message) {
            }

            @Override
            public void contactAddError(int status, String message) {
            }

            @Override
            public void contactsGetSuccess(int status, String timestamp, List<UserInfo> userInfos, List<GroupInfo> groupInfos) {
            }

            @Override
            public void contactsGetStart(int status, String message) {
            }

            @Override
            public void contactsGetError(int status, String content) {
            }

            @Override
            public void deviceLoginSuccess(int status, String message) {
            }

            @Override
            public void deviceLoginStart(int status, String message) {
            }

            @Override
            public void deviceLoginError(int status, String message) {
            }

            @Override
            public void registerStart(int status, String message) {
            }

            // Registration success takes the same path as a device bind, so a newly registered
            // user is saved and broadcast exactly like a bound one.
            @Override
            public void registerSuccess(int status, String message, String tcpServers, String fileServers) {
                Utils.debug("registerSuccess : status = " + status + ", message = " + message + ", tcpServers = " + tcpServers + ", fileServers = " + fileServers);
                bindDeviceSuccess(status, message, tcpServers, fileServers);
            }

            // Registration failure is reported through bindDeviceError, so receivers see a failed
            // bind result carrying this status.
            @Override
            public void registerError(int status, String message) {
                Utils.debug("registerError : " + status + ", " + message);
                bindDeviceError(status, message);
            }

            // Updates are ignored for a contact that is not in the database. Each key is written
            // only when Utils.isNull rejects it, so a missing send or receive key keeps its stored
            // value. The contact row is rewritten even when neither key changed.
            @Override
            public void updateSessionKey(String userid, String publicKey, String sendKey, String recvKey) {
                DuduContact data = dbHandler.getDuduContact(userid);
                if (null == data) {
                    return;
                }

                if (!Utils.isNull(sendKey)) {
                    data.setSessionSendKey(sendKey);
                }

                if (!Utils.isNull(recvKey)) {
                    data.setSessionReceiveKey(recvKey);
                }
                dbHandler.updateDuduContact(data);
            }

            @Override
            public void getMessageServerStart(int status, String msg) {
            }

            @Override
            public void getMessageServerSuccess(int status, String msg) {
            }

            @Override
            public void getMessageServerError(int status, String msg) {
            }
        });
    }

    /**
     * Installs the connect listener. Its callbacks mostly log, but login, disconnect, connect
     * error, heartbeat success and kick-off events update the config status, systemStatus and
     * broadcasts.
     */
    private void setIMServiceConnectListener() {
        Utils.debug("setIMServiceConnectListener");
        imService.setConnectListener(new ConnectListener() {
            @Override
            public void messageServerLoginSuccess(int status, String message) {
                Utils.debugFormat("IMServiceConnectListener messageServerLoginSuccess status: %d message: %s", status, message);
                handleMessageServerLoginSuccess();
            }

            @Override
            public void messageServerLoginStart(int status, String message) {
                Utils.debugFormat("IMServiceConnectListener messageServerLoginStart status: %d message: %s", status, message);
            }

            @Override
            public void messageServerLoginError(int status, String message) {
                Utils.debugFormat("IMServiceConnectListener messageServerLoginError status: %d message: %s", status, message);
                handleTcpServerLogin(false, status);
            }

            @Override
            public void messageServerDisconnectSuccess(int status, String message) {
                Utils.debug("IMServiceConnectListener MessageServer Disconnect Success.");
                // The order here is: mark TCP as down, notify the SDK and schedule the delayed
                // disconnect broadcast, then broadcast the logout result.
                systemStatus.setTcpConnected(false);
                handleTcpDisconnect();
                handleLogoutResult();
                // The client mode passed to the IM service is 2 when MainApp.wasInBackground is
                // set and 1 otherwise.
                imService.setClientMode(MainApp.wasInBackground ? 2 : 1);
                // A pending reconnect request is consumed here. It requests the server URL using
                // the current language and the stored phone code.
                if (needReconnect) {
                    needReconnect = false;
                    String langCountry = languageUtils.getCurrentLanguage();
                    String regionCode = config.getPhoneCode();
                    systemAction.doGetServerUrl(langCountry, regionCode);
                }
            }

            @Override
            public void messageServerDisconnectStart(int status, String message) {
                Utils.debugFormat("IMServiceConnectListener messageServerDisconnectStart status: %d message: %s", status, message);
            }

            @Override
            public void messageServerDisconnectError(int status, String message) {
                // A failed disconnect still sends the logout result, so listeners waiting for
                // logout are always answered.
                Utils.debugFormat("IMServiceConnectListener messageServerDisconnectError status: %d message: %s", status, message);
                handleLogoutResult();
            }

            @Override
            public void messageServerConnectSuccess(int status, String message) {
                Utils.debugFormat("IMServiceConnectListener messageServerConnectSuccess status: %d message: %s", status, message);
            }

            @Override
            public void messageServerConnectError(int status, String message) {
                Utils.debugFormat("IMServiceConnectListener messageServerConnectError status: %d message: %s", status, message);
                // A connect error sets config status 0 and sends a non-heartbeat failure
                // notification. A heartbeat success sets status 2 and sends a heartbeat success
                // notification.
                config.setStatus(0);
                sendNetStatusNotification(false, false);
                systemStatus.setTcpConnected(false);
            }

            @Override
            public void tcpServerHeartbeatSuccess(int status, String message) {
                Utils.debug("IMServiceConnectListener tcpServerHeartbeatSuccess : " + status + ", " + message);
                config.setStatus(2);
                sendNetStatusNotification(true, true);
                systemStatus.setTcpConnected(true);
            }

            @Override
            public void tcpServerHeartbeating(int status, String message) {
                Utils.debugFormat("IMServiceConnectListener tcpServerHeartbeating status: %d message: %s", status, message);
            }

            @Override
            public void tcpServerHeartbeatError(int status, String message) {
                Utils.debugFormat("IMServiceConnectListener tcpServerHeartbeatError status: %d message: %s", status, message);
            }

            @Override
            public void messageServerConnectStart(int status, String message) {
                Utils.debugFormat("IMServiceConnectListener messageServerConnectStart status: %d message: %s", status, message);
            }

            @Override
            public void udpServerConnectSuccess(int status, String message) {
                Utils.debugFormat("IMServiceConnectListener udpServerConnectSuccess status: %d message: %s", status, message);
            }

            @Override
            public void udpServerConnectError(int status, String message) {
                Utils.debugFormat("IMServiceConnectListener udpServerConnectError status: %d message: %s", status, message);
            }

            @Override
            public void udpServerDisconnectSuccess(int status, String message) {
                Utils.debugFormat("IMServiceConnectListener udpServerDisconnectSuccess status: %d message: %s", status, message);
            }

            @Override
            public void udpServerDisconnectError(int status, String message) {
                Utils.debugFormat("IMServiceConnectListener udpServerDisconnectError status: %d message: %s", status, message);
            }

            @Override
            public void p2pConnectSuccess(int status, String message) {
                Utils.debugFormat("IMServiceConnectListener p2pConnectSuccess status: %d message: %s", status, message);
            }

            @Override
            public void p2pConnectError(int status, String message) {
                Utils.debugFormat("IMServiceConnectListener p2pConnectError status: %d message: %s", status, message);
            }

            @Override
            public void p2pDisconnectSuccess(int status, String message) {
                Utils.debugFormat("IMServiceConnectListener p2pDisconnectSuccess status: %d message: %s", status, message);
            }

            // A server kick-off is the only path that calls handleKickOff with needDialog true.
            // Kick-offs caused by login errors pass false.
            public void messageServerKickoff(int status, String message) {
                Utils.debug("IMServiceConnectListener messageServerKickoff : " + status + ", " + message);
                handleKickOff(true);
            }
        });

        // If the IM service is already logged in, the success callback may have fired before this
        // listener was installed, so the success handling is run directly instead.
        if (imService.messageServerIsLogined()) {
            handleMessageServerLoginSuccess();
        }
    }

    /**
     * Sets config status 2, reapplies the locale only when the config reports a language change,
     * and then runs the shared login path with success and code 200.
     */
    void handleMessageServerLoginSuccess() {
        config.setStatus(2);
        if (config.getLanguageLocaleChanged()) {
            Locale locale = new Locale(languageUtils.getCurrentLanguage(),
                    languageUtils.getCurrentCountry());
            Utils.debug("updateLocale messageServerLoginSuccess : " + locale.toString());
            systemAction.updateLocale(locale);
        }
        handleTcpServerLogin(true, 200);
    }

    /**
     * Tears the session down in this order: log out of the message server, stop the heartbeat
     * alarm, release the camera and audio, wipe the stored user info, status and message caches,
     * cancel all notifications, then tell the SDK (with the needDialog flag) and CallService.
     */
    private void handleKickOff(boolean needDialog) {
        Utils.debug("handleKickOff needDialog : " + needDialog);

        imService.logoutFromMessageServer();
        app.stopHeartBeatAlarm();
        clearResource();
        Utils.clearLastUserInfo();
        systemStatus.clear();
        messageUtils.clear();
        notifyUtils.cancelAllNotification();
        CGSDKClientImpl.getInternalInstance().notifyKickedOff(needDialog);
        CallService.getInstance().onLogout();
    }

    /**
     * Stops the camera, passing null, and turns off audio input and output through the VoIP
     * manager.
     */
    private void clearResource() {
        cameraHandler.stopCamera(null);
        VoipAndroidManager.getInstance_(getApplicationContext()).disableAudioIO();
    }

    /**
     * Reports the state to the SDK and also sends a local broadcast with the extras "is_succ" and
     * "is_heart_beat". For example, a heartbeat success sends true and true, and a connect error
     * sends false and false.
     */
    private void sendNetStatusNotification(boolean isOK, boolean isHeartBeat) {
        CGSDKClientImpl.getInternalInstance().notifyTcpConnection(isOK);
        Intent intent = new Intent("me.torrenor.open_net_status");
        intent.putExtra("is_succ", isOK);
        intent.putExtra("is_heart_beat", isHeartBeat);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Only a successful bind saves the login info and refreshes the push token. The BindResult
     * broadcast is sent in both cases and carries the IM service's current UserInfo even on
     * failure.
     */
    private void handleBindDevice(int status, boolean isSucc) {
        Utils.debug("debug:BindDeviceResult:" + isSucc + "," + status);
        if (isSucc) {
            saveLoginInfo();
            pushHandler.updateToken();
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new BindResult()
                        .setStatus(status)
                        .setSuccess(isSucc)
                        .setUserInfo(imService.getUserInfo())
                        .getIntent_());
    }

    /**
     * Copies the IM user profile into config. The phone code is always set to "0086", whatever
     * country code the user info holds. Verified is true only when mobileVerify equals 1, and the
     * id-changed flag is the inverse of canAccountModify. netHandler is initialised last, with the
     * session id and country code.
     */
    private void saveLoginInfo() {
        UserInfo info = imService.getUserInfo();
        config.setUid(info.getNameMd5());
        config.setNickname(info.getNickname());
        config.setAvatarUrl(info.getAvatarUrl());
        config.setSignature(info.getSignature());
        config.setSex(info.getSex());
        config.setPhoneCode("0086");
        config.setPublicKey(info.getPublicKey());
        config.setPrivateKey(info.getPrivateKey());
        config.setUserInfoVerified(info.getMobileVerify() == 1);
        config.setTorreNorId(info.getAccount());
        config.setTorreNorIdChanged(!info.getCanAccountModify());
        config.setLoginSuccess(true);
        Utils.debug("debug:info.getCanAccountModify=" + info.getCanAccountModify());
        netHandler.init(info.getSessionId(), info.getCountryCode());
    }

    /**
     * The SDK learns of the disconnect at once, but the local broadcast waits 5000 ms as a
     * background task under TCP_DISCONNECT_ID.
     */
    public void handleTcpDisconnect() {
        CGSDKClientImpl.getInternalInstance().notifyTcpConnection(false);
        // Reported as disconnected unless a TCP login succeeds within 5 seconds.
        BackgroundExecutor.execute(() -> handleTcpDisconnect_(),
                TCP_DISCONNECT_ID, 5000L, "", BackgroundExecutor.ThreadType.CALCULATION);

    }

    /**
     * Runs when the delayed disconnect task fires. It sends the TCP-disconnect local broadcast.
     */
    public void handleTcpDisconnect_() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("me.torrenor.open_tcp_disconnect"));
    }


    /**
     * Sends the logout-result broadcast and clears the TCP-connected flag. The
     * successful-disconnect path and the failed-disconnect path both reach this.
     */
    private void handleLogoutResult() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("me.torrenor.open_logout_result"));
        systemStatus.setTcpConnected(false);
    }

    /**
     * Starts the loading indicator on every call, whether the login succeeded or failed.
     * showOfOfflineMessages_ is what turns it off. After either branch the TCPLoginIntent
     * broadcast and the SDK connection notice are always sent with the same result.
     */
    private void handleTcpServerLogin(boolean isSucc, int errorCode) {
        Utils.debug("TCP login isSucc ---> " + isSucc + ", " + errorCode);
        sendLoadingBroadcast(true);
        systemStatus.setTcpConnected(isSucc);
        if (isSucc) {
            notifyUtils.cancelIncomingNotification();
            MiPushClient.clearNotification(getApplicationContext());

            // Setting the loading flag before the offline fetch makes systemNotify ignore live
            // notifications during the fetch. Cancelling TCP_DISCONNECT_ID drops any disconnect
            // broadcast still waiting from the last 5-second delay.
            app.setLoadingOfflineMsg(true);
            app.startHeartBeatAlarm();
            conversationActions.getOfflineMessages();
            pushHandler.updateToken();
            BackgroundExecutor.cancelAll(TCP_DISCONNECT_ID, true);
        } else {
            Utils.debug("TCP login status ---> " + errorCode);
            // Error codes 1106 and 1108 both end the session through handleKickOff without a
            // dialog. Any other code only produces the failure broadcast below.
            switch (errorCode) {
                case 1106:
                    handleKickOff(false);
                    break;
                case 1108:
                    handleKickOff(false);
                    break;
                default:
                    break;
            }
        }
        Intent intent = new TCPLoginIntent()
                .setErrorCode(errorCode)
                .setSuccess(isSucc)
                .getIntent_();
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        CGSDKClientImpl.getInternalInstance().notifyTcpConnection(isSucc);
    }

    /**
     * Conversation actions may call this from a worker thread, so the real work is posted to the
     * UI thread.
     */
    @Override
    public void showOfOfflineMessages(int number) {
        UiThreadExecutor.runTask(() -> showOfOfflineMessages_(number));
    }

    @Override
    @Deprecated
    public List<DuduMessage> getShowingMessages() {
        return null;
    }

    /**
     * Ends the loading state started in handleTcpServerLogin. A conversation refresh is sent only
     * when number is above 0; with 0 only the loading-off event goes out.
     */
    public void showOfOfflineMessages_(int number) {
        Utils.debug("showOfOfflineMessages " + number);
        sendLoadingBroadcast(false);

        if (number > 0) {
            eventSender.conversationUpdate();
        }
    }

    /**
     * The loading state goes through the event sender, not through a LocalBroadcastManager intent.
     */
    private void sendLoadingBroadcast(boolean isLoading) {
        eventSender.sendLoadingStatus(isLoading);
    }
}
