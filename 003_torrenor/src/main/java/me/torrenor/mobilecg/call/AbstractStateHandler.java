/*
 * Provides the shared base for call-state handlers, which receive one-to-one, group, game and live
 * callbacks. Nearly every callback here only logs the event together with this state's toString,
 * so a concrete state reacts only to the events it overrides. The base also holds the common
 * helpers: writing call records into the message database, sending status commands to the peer,
 * starting the camera with encoder and face-beauty settings, and broadcasting local intents or SDK
 * events. Collaborators are fetched once from singletons in the constructor. State changes all go
 * through callService.setState, and close, kickoff and closeLiveVideo move to the idle handler.
 */
package me.torrenor.mobilecg.call;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;

import com.solrofen.im.CallListener;
import com.solrofen.im.CallType;
import com.solrofen.im.NetworkType;
import com.solrofen.im.generic.MessageHead;
import com.galvanix.proxy.JsonProxy;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.actions.DuduMessageActions;
import me.torrenor.mobilecg.actions.interfaces.IDuduMessageActions;
import me.torrenor.mobilecg.database.entity.ConversationType;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.database.entity.GenericMessage;
import me.torrenor.mobilecg.events.CallEventInfo;
import me.torrenor.mobilecg.handler.BroadcastHandler;
import me.torrenor.mobilecg.handler.CameraHandler;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.IBroadcastHandler;
import me.torrenor.mobilecg.handler.JsonHandler;
import me.torrenor.mobilecg.handler.MissCallNotificationHandler;
import me.torrenor.mobilecg.handler.SpeakerHandler;
import me.torrenor.mobilecg.handler.SystemStatus;
import me.torrenor.mobilecg.handler.UserHandler;
import me.torrenor.mobilecg.handler.VoipAndroidManager;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.IMissCallNotificationHandler;
import me.torrenor.mobilecg.handler.interfaces.ISpeakerHandler;
import me.torrenor.mobilecg.handler.interfaces.ISystemStatus;
import me.torrenor.mobilecg.handler.interfaces.IUserHandler;
import me.torrenor.mobilecg.handler.interfaces.IVoipAndroidManager;
import me.torrenor.mobilecg.model.ActivityResult;
import me.torrenor.mobilecg.model.CallInfo;
import me.torrenor.mobilecg.model.CallMessageRaw;
import me.torrenor.mobilecg.net.protocol.GroupVideoResult;
import me.torrenor.mobilecg.net.protocol.LiveVideoInfo;
import me.torrenor.mobilecg.sdk.CGSDKClient;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.sdk.CGSDKInternal;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.CallUtils;
import me.torrenor.mobilecg.util.Device;
import me.torrenor.mobilecg.util.JsonUtils;
import me.torrenor.mobilecg.util.NetworkUtils;
import me.torrenor.mobilecg.util.NotifyUtils;
import me.torrenor.mobilecg.util.SequenceGenerator;
import me.torrenor.mobilecg.util.ToastUtils;
import me.torrenor.mobilecg.util.UiThreadExecutor;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.ICallUtils;
import me.torrenor.mobilecg.util.interfaces.IDevice;
import me.torrenor.mobilecg.util.interfaces.IJsonUtils;
import me.torrenor.mobilecg.util.interfaces.INetwork;
import me.torrenor.mobilecg.util.interfaces.INotifyUtils;
import me.torrenor.mobilecg.util.interfaces.IToastUtils;
import me.torrenor.voip.VoipAndroid;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract state in a state machine owned by the call service: the service keeps one current
 * handler, forwards each callback to it, and swaps handlers through setState, calling onEnter and
 * onLeave hooks that states may override.
 */
public abstract class AbstractStateHandler implements CallListener {
    /**
     * Used for system services, string resources and local broadcasts; init__ also casts it to
     * ICallService, so it must be the call service itself.
     */
    protected Context context_;
    /**
     * Same object as context_, seen through ICallService; it supplies peer id, room ids, both
     * sides' CallInfo, the camera-facing flag and the handler switching.
     */
    public ICallService callService;//服务
    protected ISpeakerHandler speakerHandler;
    public CameraHandler cameraHandler;
    public IEventSender eventSender;
    public IUserHandler userHandler;
    public IBroadcastHandler broadcastHandler;
    public IMissCallNotificationHandler missCallNotificationHandler;
    public SequenceGenerator sequenceGenerator;
    public IJsonUtils jsonUtils;
    /**
     * Internal SDK instance that is told about saved call records and received live-show messages
     * so the host app hears of them.
     */
    public CGSDKInternal cgsdkClient;
    public AudioManager audioManager;

    public IDevice device;
    public INetwork networkUtils;
    public ISystemStatus systemStatus;
    public IConfig configHandler;
    public ICallUtils callUtils;
    public IToastUtils toastUtils;
    public INotifyUtils notifyUtils;
    public IDBHandler dbHandler;
    public IVoipAndroidManager voipAndroidManager;
    public IDuduMessageActions duduMessageActions;
    public MainApp app;

    //quality
    public int bubbleClickCount;
    /**
     * Sent to the camera pipeline as codec_aspect by getParamsMap; nothing in this class changes
     * it.
     */
    public int screenAspect = 1820;

    /**
     * The beauty fields below hold only start values; initBeauty overwrites all of them from
     * config every time setFaceBeautyLevel runs.
     */
    public boolean isBeautyOn = true;
    public int faceBeautyLightLevel = 7;
    public int faceBeautyColorLevel = 10;
    public int faceBeautyTemplateStrength = 125;
    public int faceBeautyEpoLevel = 3;
    public int faceBeautyTemplateIndex = 0;

    /**
     * Sent as codec_bitrate in getParamsMap; this class never changes it.
     */
    public int defBitrate = 256;

    /**
     * Sent as cpu_capacity in getParamsMap and reloaded from config by initBeauty. In startCamera
     * the params map is built before setFaceBeautyLevel, so a start uses the value from the
     * previous initBeauty, or 3 if none has run yet.
     */
    public int cpuCapacity = 3;

    /**
     * Runs init__ before any subclass constructor body, so subclasses can use every collaborator
     * field from their own constructor onward.
     */
    public AbstractStateHandler(Context context) {
        context_ = context;
        init__();
    }

    /**
     * Fills the collaborator fields from process-wide singletons. The message-actions singleton is
     * handed this handler, and the final cast throws ClassCastException if the context is not an
     * ICallService.
     */
    private void init__() {
        audioManager = ((AudioManager) context_.getSystemService(Context.AUDIO_SERVICE));
        app = MainApp.getInstance();
        toastUtils = ToastUtils.getInstance_(context_);
        userHandler = UserHandler.getInstance_(context_);
        callUtils = CallUtils.getInstance_(context_);
        systemStatus = SystemStatus.getInstance_();
        cameraHandler = CameraHandler.getInstance_(context_);
        missCallNotificationHandler = MissCallNotificationHandler.getInstance_(context_);
        dbHandler = DBHandler.getInstance_(context_);
        broadcastHandler = BroadcastHandler.getInstance_(context_);
        notifyUtils = NotifyUtils.getInstance_(context_);
        configHandler = ConfigHandler.getInstance_(app);
        voipAndroidManager = VoipAndroidManager.getInstance_(app);
        duduMessageActions = DuduMessageActions.getInstance_(app, this);
        device = Device.getInstance(app);
        networkUtils = NetworkUtils.getInstance(app);
        jsonUtils = JsonUtils.getInstance_();
        eventSender = EventSender.getInstance_();
        sequenceGenerator = SequenceGenerator.getInstance_();
        speakerHandler = SpeakerHandler.getInstance_(app);

        // The service doubles as the context, so this cast ties each handler to the service that
        // built it.
        callService = (ICallService) context_;
        cgsdkClient = CGSDKClientImpl.getInternalInstance();
    }

    /**
     * Default callback: records only that the event reached this state. A state that must act on
     * it overrides the method; the same pattern holds for the other log-only callbacks below.
     */
    public void audioAccept(int i, String s, byte[] bytes) {
        Utils.debug("CallService audioAccept in current state " + this);
    }

    @Deprecated
    public void audioIncoming(int i, String s, byte[] bytes) {
        Utils.debug("CallService audioIncoming in current state " + this);
    }

    public void busy(int tid, String peerId) {
        Utils.debug("CallService busy in current state " + this);
    }

    public void callAcceptTogether(int i, String s, byte[] bytes) {
        Utils.debug("CallService callAcceptTogether in current state " + this);
    }

    public void gameAccept(int i, String s, int i2, int i3, byte[] bytes) {
        Utils.debug("CallService gameAccept in current state " + this);
    }

    public void gameAcceptTogether(int i, String s, int i2, int i3, byte[] bytes) {
        Utils.debug("CallService gameAcceptTogether in current state " + this);
    }

    public void gameHangup(int i, String s, int i2, int i3) {
        Utils.debug("CallService gameHangup in current state " + this);
    }

    public void gameIncoming(int i, String s, int i2, int i3, byte[] bytes) {
        Utils.debug("CallService gameIncoming in current state " + this);
    }

    @Deprecated
    public void gameStart(int i, String s, int i2, int i3, String s2) {
        Utils.debug("CallService gameStart in current state " + this);
    }

    public void hangup(int tid, String peerId) {
        Utils.debug("CallService hangup in current state " + this);
    }

    /**
     * Missed audio calls are stored exactly like missed video calls, so both go through
     * missVideoCall and then the IO thread.
     */
    public void missAudioCall(int tid, String peerId, byte[] extra, String roomId) {
        Utils.debug("CallService missAudioCall in current state " + this);
        missVideoCall(tid, peerId, extra, roomId);
    }

    public void missGameCall(int i, String s, int i2, int i3, byte[] bytes, String s2) {
        Utils.debug("CallService missGameCall in current state " + this);
    }

    /**
     * Returns at once; the contact lookup and database writes run on the IO executor so the
     * calling thread is not blocked.
     */
    public void missVideoCall(int status, String nameMd5, byte[] extra, String roomId) {
        BackgroundExecutor.execute(() -> missVideoCall_(status, nameMd5, extra, roomId), BackgroundExecutor.ThreadType.IO);
    }

    /**
     * Builds and saves a missed incoming call record from the peer. If the peer is not a known
     * contact, nothing is saved and no unread count or notification is produced. A null or
     * unparseable extra still gives a default CallInfo, so the game id and mode fall back to its
     * defaults.
     */
    void missVideoCall_(int status, String nameMd5, byte[] extra, String roomId) {
        Utils.debug("CallService missVideoCall ");
        CallInfo callInfo = getCallInfo(extra);
        DuduContact contact = userHandler.getUserInfo(nameMd5);
        if (contact == null) {
            Utils.debug("CallService missVideoCall contact is null");
            return;
        }
        List<ActivityResult> gameResults = new ArrayList<>();
        // Talk time is zero and the game results list is empty because the call never connected;
        // the reason text comes from a string resource.
        CallMessage callMessage = CallMessage.newInstance()
                .setGameId(callInfo.getGameId())
                .setIncoming(true)
                .setMissed(true)
                .setGameResults(gameResults)
                .setMode(callInfo.getMode())
                .setReason(app.getString(R.string.solrofen_call_tip_noresponse))
                .setTips("")
                .setTrafficData("")
                .setUnReadPlusOne(true)
                .setUseTime(0L);
        // Holds null if serialization threw, and that null is stored as the raw body.
        String msgRaw = saveMsgrawToJson(callMessage);
        DuduMessage duduMessage = new DuduMessage().setMsgType("video_call")
                .setSender(nameMd5)
                .setConversationId(nameMd5)
                .setMsgRaw(msgRaw)
                .setNickname(contact.getShowName())
                .setAvatarUrl(contact.getAvatarUrl())
                .setRoomId(roomId);
        // Passes saveUnread as true, so the peer's unread count goes up and a missed-call
        // notification may fire; the contact's setting decides how the DB stores the row.
        addCallMessage(duduMessage, true, contact.getSetting());
    }

    public void peerAckCall(int i, String s) {
        Utils.debug("CallService peerAckCall in current state " + this);
    }

    public void peerOffline(int i, String s) {
        Utils.debug("CallService peerOffline in current state " + this);
    }

    public void reject(int i, String s) {
        Utils.debug("CallService reject in current state " + this);
    }

    public void sendMediaDataStart(int i, String s, CallType callType, NetworkType networkType, int i2, int i3, String s2, String s3, String s4, int i4) {
        Utils.debug("CallService sendMediaDataStart in current state " + this);
    }

    public void setQosParameter(String s) {
        Utils.debug("CallService setQosParameter in current state " + this);
    }

    public void serverAckCall(int i, String s) {
        Utils.debug("CallService serverAckCall in current state " + this);
    }

    public void videoAccept(int i, String s, byte[] bytes) {
        Utils.debug("CallService videoAccept in current state " + this);
    }

    public void videoIncoming(int i, String s, byte[] bytes) {
        Utils.debug("CallService videoIncoming in current state " + this);
    }

    public void waitingData(int i, String s, int i2) {
        Utils.debug("CallService waitingData in current state " + i2);
    }

    public void recoverData(int i, String s) {
        Utils.debug("CallService recoverData in current state " + this);
    }

    public void groupAccept(int i, String groupId, byte[] bytes) {
        Utils.debug("CallService groupAccept in current state " + this);
    }

    public void groupReject(int i, String groupId, byte[] bytes) {
        Utils.debug("CallService groupReject in current state " + this);
    }

    public void groupHangup(int i, String groupId, byte[] bytes) {
        Utils.debug("CallService groupHangup in current state " + this);
    }

    /**
     * Starts the camera before logging. startCamera does nothing if the user closed the camera
     * manually, so live readiness does not reopen it.
     */
    public void onLiveReady() {
        startCamera();
        Utils.debug("CallService onLiveReady in current state " + this);
    }

    public void closeGroupCall() {
        Utils.debug("CallService closeGroupCall " + this);
    }

    public void finishGroupCall() {
        Utils.debug("CallService group user hangup " + this);
    }

    /**
     * Unlike the other callbacks, this log line is written only in debug builds.
     */
    public void onUserAccept(String extra) {
        if (Utils.BUILD_CONFIG_DEBUG_MODE) Utils.debug("CallService onUserAccept in current state " + this);
    }

    public void onUserReject() {
        Utils.debug("CallService onUserReject in current state " + this);
    }

    /**
     * Hook run when this handler becomes current, with the handler it replaces; the base does
     * nothing.
     */
    public void onEnter(AbstractStateHandler prev) {
    }

    /**
     * Hook run when this handler is replaced by next; the base does nothing.
     */
    public void onLeave(AbstractStateHandler next) {
    }

    public void userHangup() {
        Utils.debug("CallService huangup in current state " + this);
    }

    public void switchCamera() {
        Utils.debug("CallService switchCamera in current state " + this);

    }

    public void switchCameraWithoutFullscreen() {
        Utils.debug("CallService switchCameraWithoutFullscreen in current state " + this);
    }

    /**
     * By default any group call attempt counts as failed: processGroupCallFail broadcasts the busy
     * intent for the service's calling group id.
     */
    public void onUserGroupCall(String groupId, int clickTimes, GroupVideoResult callResponse) {
        Utils.debug("CallService onUserGroupCall in current state " + this);
        processGroupCallFail();
    }

    public void onActivityPause() {
        Utils.debug("CallService onActivityPause in current state " + this);
    }

    /**
     * Every state cancels the ongoing-call notification when the call screen comes back to the
     * foreground; only the logging can be overridden away.
     */
    public void onActivityResume() {
        notifyUtils.cancelTalkingNotification();
        Utils.debug("CallService onActivityResume in current state " + this);
    }

    public void bubbleClick() {
        Utils.debug("CallService bubbleClick in current state " + this);
    }

    public void onCommand(int type, JSONObject json) {
        Utils.debugFormat("CallService onCommand in current state %s", this);
    }

    public void onCommandByteArray(byte[] command) {
        Utils.debugFormat("CallService onCommandByteArray in current state %s", this);
    }

    public void gameUserHangup() {
        Utils.debug("CallService gameUserHangup in current state " + this);
    }

    public void onGameEnter() {
        Utils.debug("CallService onGameEnter in current state " + this);
    }

    public void onGameLeave() {
        Utils.debug("CallService onGameLeave in current state " + this);
    }

    public void setDescription(String description, String extraDesc) {
        Utils.debug("CallService setDescription in current state " + this);
    }

    public void onActivityRestore() {
        Utils.debug("CallService onActivityRestore in current state " + this);
    }

    public void onBitRateChange(int recvBW) {
        Utils.debug("CallService onBitRateChange in current state " + this);
    }

    public void onMediaSwitch(int audioOnly) {
        Utils.debug("CallService onMediaSwitch in current state " + this);
    }

    public NetworkType getNetworkType() {
        return networkUtils.getNetworkType();
    }

    /**
     * Marks this side as not the caller and copies the call mode from the peer's CallInfo. That
     * CallInfo must already be set, for example by sendCallInfo, or the getMode call fails on
     * null.
     */
    protected void setGameInfo() {
        // current one is peer, so clear isCaller
        CallState.getInstance().setIsCaller(false);
        CallState.getInstance().setMode(callService.getCallInfoPeer().getMode());
    }

    /**
     * 发送对方的高宽值等信息
     *
     * @param extra
     */
    protected void sendCallInfo(byte[] extra) {
        // Parses the peer's extra into CallInfo, stores it in CallState and in the service, and
        // marks the call as video unless the info says voice. It then broadcasts the info so the
        // UI can use the peer's size values.
        Intent intent = new Intent("live_other_side_callinfo");
        CallInfo callInfo = getCallInfo(extra);
        CallState.getInstance().setPeerCallInfo(callInfo);
        CallState.getInstance().setVideoCall(!callInfo.isVoiceCall());
        callService.setCallInfoPeer(callInfo);
        intent.putExtra("call_info", callInfo);
        broadcastHandler.send(intent);
    }

    /**
     * These helpers only emit events through eventSender; the UI listening for them decides what
     * changes on screen.
     */
    protected void stateChanged() {
        eventSender.sendLiveStateChangeEvent();
    }

    protected void myCameraOpenCloseChange() {
        eventSender.sendLiveMyCameraChangeEvent();
    }

    protected void peerCameraOpenCloseChange(boolean needToast) {
        eventSender.sendLivePeerCameraOpenCloseChangeEvent(needToast);
    }

    public void bringActivityToFront() {
        Utils.debug("CallService bringActivityToFront");
        android.support.v4.content.LocalBroadcastManager bcm = android.support.v4.content.LocalBroadcastManager.getInstance(context_);
        bcm.sendBroadcast(new Intent("live.activity.bringtofront"));
    }

    protected void peerProximityChange() {
        eventSender.sendLivePeerProximityChangeEvent();
    }

    /**
     * notVisible true sends value 0 and false sends value 1. The command goes out through
     * sendStatusCommand, so it is also sent while still ringing out.
     */
    protected void sendVideoPauseOrResumeCommand(boolean notVisible) {
        // 7 stand for status resume or pause
        sendStatusCommand(7, notVisible ? 0 : 1);
    }

    /**
     * Same value mapping as the one-to-one version, but sent as a group status command to the peer
     * and full room id.
     */
    protected void sendGroupVideoPauseOrResumeCommand(boolean notVisible) {
        sendGroupStatusCommand(7, notVisible ? 0 : 1);
    }

    /***************************** start group call ********************************/

    /**
     * 开始群呼直播
     *
     * @param groupId           群ID
     */
    public void startGroupVideo(String groupId, String groupRegion, int seq) {
        // The group-call entry points below only log here; a state that supports group video
        // overrides them.
        Utils.debugFormat("CallService startGroupVideo %s -%s", groupId, toString());
    }

    /**
     * 加入群视频
     */
    public void joinGroupVideo(String groupId, int contactSeq) {
        Utils.debugFormat("CallService joinGroupVideo %s -%s", groupId, toString());
    }

    /**
     * 观看群视频
     */
    public void watchGroupVideo(String groupId, int contactSeq) {
        Utils.debugFormat("CallService watchGroupVideo %s -%s", groupId, toString());
    }


    /**
     * 退出群视频
     *
     * @param groupId 群ID
     */
    public void exitGroupVideo(String groupId) {
        Utils.debugFormat("CallService exitGroupVideo %s -%s", groupId, toString());
    }

    /**
     * 用户处于忙线状态
     */
    public void onGroupVideoCallBusy() {
        Utils.debugFormat("CallService onGroupVideoCallBusy -%s", toString());
    }

    /***************************** end group call************************************************/
    public void setMute(boolean enable){

    } 
    
    /**
     * Empty defaults: a state without camera or mute control leaves these calls without effect.
     */
    public void closeCamera(){

    }

    public void openCamera(){

    }


    public void onUserCall(CallEventInfo callEventInfo) {
        Utils.debug("CallService onUserCall in current state " + this);
    }

    /**
     * 直播切换横竖屏
     */
    public void onLiveSwitch() {
        Utils.debugFormat("CallService onLiveSwitch %s",toString());
    }

    public void voiceMessaagePlayOver() {
        Utils.debugFormat("CallService voiceMessaagePlayOver %s",toString());
    }

    public void onEarPhoneStateChange(boolean isEarPhone) {
        Utils.debugFormat("CallService onEarPhoneStateChange state:%s ",isEarPhone,toString());
    }

    public void onGameClosed(boolean closeLive) {
        Utils.debugFormat("CallService onGameClosed state:%s ",toString());
    }

    public void setRemoteVideoLevel(VoipAndroid.WindowSizeLevel level){
        Utils.debugFormat("CallService setRemoteVideoLevel %s %s", level, toString());
    }

    /**
     * Toasts must be shown on the UI thread, so the work is posted there and the caller can be on
     * any thread.
     */
    protected void showCallToast(final String text) {
        UiThreadExecutor.runTask(()->showCallToast_(text));
    }

    void showCallToast_(final String text) {
        Resources resources = MainApp.getInstance().getResources();
        // Places the toast a fixed dimension below the top of the screen instead of at the default
        // toast spot.
        int y = resources.getDimensionPixelSize(R.dimen.solrofen_call_tips_top);
        toastUtils.toastTop(text, y);
    }

    /**
     * Resolves the resource string on the calling thread, then follows the same UI-thread path as
     * the text overload.
     */
    protected void showCallToast(int resId) {
        showCallToast(MainApp.getInstance().getString(resId));
    }

    /***************************************************群呼直播相关**************************************************************************/

    /**
     * 直播间申请连线
     */
    public void requestLineMicro(String liveRoom, int csrc, int method, String param, byte[] extraData) {
        Utils.debug("CallService requestLineMicro liveRoom:%s,csrc:%d,method:%d,param:%d");
    }

    public void onGenericMessage(MessageHead messageHead, Map data) {
        Utils.debugFormat("onGenericMessage %s -%s", messageHead.getService(), toString() + data.toString());
    }

    public void startLiveVideoCall() {
        Utils.debug("CallService startLiveVideoCall");
    }

    public void liveVideoHangup(String liveRoom, byte[] ext, boolean imResult) {
        Utils.debugFormat("CallService liveVideoHangup liveRoom :%s,im success %s", liveRoom, imResult);
    }

    public void joinLiveVideo(final String roomId) {
        Utils.debugFormat("CallService joinChatRoom roomId :%s", roomId);
    }

    public void exitWatchLiving() {
        Utils.debugFormat("CallService exitWatchLiving");
    }

    public void onJoinChatRoomResponse(GenericMessage message) {
        Utils.debugFormat("CallService onJoinChatRoomResponse message : %s", message.toString());
    }

    public void onSendMessageResponse(GenericMessage message) {
        Utils.debugFormat("CallService onSendMessageResponse message : %s", message);
    }

    /**
     * In every state, messages received in a chat room are forwarded to the SDK client so the host
     * sees live-show messages even when the state ignores them.
     */
    public void onReceiveMessage(GenericMessage message) {
        Utils.debugFormat("CallService onReceiveMessage message : %s", message);
        cgsdkClient.notifyLiveShowMessageReceived(message);
    }

    public void onLeaveChatRoomResponse(GenericMessage message) {
        Utils.debugFormat("CallService onLeaveChatRoomResponse message : %s", message);
    }

    public void onReceiveSystemMessage(GenericMessage message) {
        Utils.debugFormat("CallService onReceiveSystemMessage message : %s", message);
    }

    public void requestLineMicro() {
        Utils.debugFormat("CallService requestLineMicro");
    }

    public void doLiveVideoHangup() {
        Utils.debugFormat("CallService doLiveVideoHangup ");
    }

    public void rejectLineMicroRequest() {
        Utils.debugFormat("CallService rejectLineMicroRequest ");
    }



    /**
     * 直播申请连线通知回调
     * @param extras
     */
    public void startLineVideo(LiveVideoInfo extras) {
        Utils.debugFormat("CallService startLineVideo ");
    }

    public void startLineMicro(final String chatRoomId, final String userId) {
        Utils.debugFormat("CallService startLineMicro roomId %s userId %s", chatRoomId, userId);
    }

    public void exitLineLiving() {
        Utils.debugFormat("CallService exitLineLiving");
    }

    public void hangupOneLine(String userId, int innerId, String stopLinkUserId) {
        Utils.debugFormat("CallService hangupOnLine userid %s,innerId : %d,stopLinkUserId :%s", userId, innerId, stopLinkUserId);
    }

    public void goBack2Live() {
    }

    public void onFloatVideoClose(){}

    public void onFloatVideoOpen(){}

    public void startLiveCallOverTime(String liveRoom){
        Utils.debugFormat("CallService startLiveCallOverTime live room id : %s",liveRoom);
    }

    public void exitLineMicro() {
        // Logs the local user id from config, not the peer's.
        Utils.debugFormat("CallService exitLineMicro userid: %s",configHandler.getUid());
    }

    public void getOutOneLinePlayer(String userId , int csrc) {
        Utils.debugFormat("CallService getOutOneLinePlayer stopLinkUserId: %s ,csrc : %d", userId, csrc);
    }

    /***************************************************群呼直播相关**************************************************************************/
    /********************公用方法**************************************/
    public CallInfo getCallInfo(byte[] extra){
        if (null==extra) return new CallInfo();
        String callContent = new String(extra, Charset.forName("UTF-8"));
        Utils.debug("getCallInfo : "+callContent);
        CallInfo callInfo= JsonHandler.getInstance().fromJson(callContent,CallInfo.class);
        if (null==callInfo) callInfo=new CallInfo();
        return callInfo;
    }

    /**
     * Same UTF-8 JSON decoding and default-on-null-result as getCallInfo, applied to the group
     * call payload.
     */
    public CallInfo getGroupCallInfo(byte[] extra){
        String callContent = new String(extra, Charset.forName("UTF-8"));
        Utils.debug("getCallInfo : "+callContent);
        CallInfo callInfo= JsonHandler.getInstance().fromJson(callContent,CallInfo.class);
        if (null==callInfo) callInfo=new CallInfo();
        return callInfo;
    }

    /**
     * 添加一行
     * @param duduMessage
     */
    public void addCallMessage(DuduMessage duduMessage,boolean saveUnread,int mStranger) {
        long msgId = System.currentTimeMillis();
        duduMessage.setMsgUUID(Utils.getUUID())
                .setSendTime(System.currentTimeMillis())
                .setMsgId(msgId)
                .setConversationType(ConversationType.USER)
                .setMsgStatus(3);
        // An empty or null session id means no logged-in user, so neither the insert nor the chat
        // list refresh happens.
        String sessionId = configHandler.getSessionId();
        // 已登录且该房间的消息尚未保存时才保存
        if (!Utils.isNull(sessionId)) {
            // Keeps one call record per room id: a second callback for the same room is not
            // inserted or reported to the SDK again. The unread and refresh steps below still run.
            if (dbHandler.getDuduMessageByRoomId(duduMessage.getRoomId()) == null) {
                dbHandler.addDuduMessage(duduMessage,mStranger);
                cgsdkClient.notifyMessageReceived(duduMessage);
                cgsdkClient.notifyCallMessage(duduMessage);
            }
        }
        //需要saveunread，就更新msg表的unread_sum
        if (saveUnread){
            // Bumps the conversation's unread sum by one for this message type. A missed-call
            // notification is raised only when the service was started from the background.
            dbHandler.unReadSumPlus(duduMessage.getConversationId(), 1, duduMessage.getMsgType());
            if (callService.isLaunchFromBackground()) {
                missCallNotificationHandler.triggerMissCallNotification();
            }
        }

        // Emits conversation-update and new-message events so open chat screens show the record
        // without reloading.
        if (Utils.isNotNull(sessionId)) {
            refreshChatList(duduMessage, saveUnread);
        }
        // Clears the background-launch flag after every record, so only the first record after
        // such a launch can raise the notification.
        callService.setLaunchFromBackground(false);
    }

    /**
     * 创建一个普通信息，包括音视频等
     */
    public CallMessage buildNormalMessage() {
        String mode = CallState.getInstance().getMode();

        CallMessage callMessage = CallMessage.newInstance()
                .setBubbleCount(0)
                .setGameResults(CallState.getInstance().getActivityResults())
                .setMode(mode)
                .setTips("")
                .setTrafficData("")
                .setUseTime(0)
                .setUnReadPlusOne(true)
                .setMissed(false)
                .setIncoming(false);
        return callMessage;
    }

    /**
     * 媒体消息的添加方法，包括音频和视频
     * @param callMessage
     */
    public void addCallMessage(CallMessage callMessage) {
        String msgRaw = saveMsgrawToJson(callMessage);
        Utils.debug("CallService addCallMessage ");
        String msgType = null;
        if (callMessage.isIncoming()) {
            msgType = "video_call";
        } else {
            msgType = "video_call_out";
        }

        DuduMessage duduMessage = new DuduMessage().setMsgType(msgType)
                .setSender(callMessage.isIncoming() ? callService.getPeerId() : configHandler.getUid())
                .setConversationId(callService.getPeerId())
                .setMsgRaw(msgRaw)
                .setNickname(callService.isIncoming() ? callService.getNickName() : configHandler.getNickname())
                .setAvatarUrl(callService.isIncoming() ? callService.getAvatarUrl() : configHandler.getAvatarUrl())
                .setRoomId(callService.getRoomId());

        addCallMessage(duduMessage,callMessage.isUnReadPlusOne(),callService.getContactSetting());
        addCameraForbiddenMessage();
        addAudioForbiddenMessage();
    }

    /**
     * 添加相机禁用的消息提醒
     */
    private void addCameraForbiddenMessage() {
        if (systemStatus.isCameraForbidden()) {
            systemStatus.setCameraForbidden(false);
            DuduContact contact = userHandler.getUserInfo("88888888888888888888888888888888");
            String content = context_.getString(R.string.solrofen_camera_forbidden_reminder);
            DuduMessage forbiddenMsg = new DuduMessage()
                    .setMsgType("text")
                    .setConversationId("88888888888888888888888888888888")
                    .setSender("88888888888888888888888888888888")
                    .setNickname(contact.getDuduNickname())
                    .setMsgRaw(content)
                    .setAvatarUrl(contact.getAvatarUrl())
                    .setMsgId(sequenceGenerator.getSequence());
            dbHandler.addDuduMessage(forbiddenMsg, contact.getSetting());
            dbHandler.unReadSumPlus(forbiddenMsg.getConversationId(), 1, forbiddenMsg.getMsgType());
        }
    }

    /**
     * 添加麦克风禁用的消息提醒
     */
    private void addAudioForbiddenMessage() {
        if (systemStatus.isAudioForbidden()) {
            systemStatus.setAudioForbidden(false);
            DuduContact contact = userHandler.getUserInfo("88888888888888888888888888888888");
            String content = context_.getString(R.string.solrofen_audio_forbidden_reminder);
            DuduMessage forbiddenMsg = new DuduMessage()
                    .setMsgType("text")
                    .setConversationId("88888888888888888888888888888888")
                    .setSender("88888888888888888888888888888888")
                    .setNickname(contact.getDuduNickname())
                    .setMsgRaw(content)
                    .setAvatarUrl(contact.getAvatarUrl())
                    .setMsgId(sequenceGenerator.getSequence());
            dbHandler.addDuduMessage(forbiddenMsg, contact.getSetting());
            dbHandler.unReadSumPlus(forbiddenMsg.getConversationId(), 1, forbiddenMsg.getMsgType());
        }
    }

    /**
     * Sends the conversation-list update before the new-message event, passing saveUnread so
     * listeners know whether the record counts as unread.
     */
    private void refreshChatList(DuduMessage duduMessage, boolean saveUnread) {
        eventSender.conversationUpdate();
        Utils.debug("CallService refreshChatList " + duduMessage.toString());
        eventSender.newMessages(new DuduMessage[]{duduMessage}, saveUnread);
    }

    /**
     * Serializes only results, talk time, missed as 1 or 0, traffic data and reason; mode, game id
     * and tips are not written. Any exception is logged and gives null, so a failed record is
     * still saved with a null body.
     */
    private String saveMsgrawToJson(CallMessage callMessage) {
        try {
            CallMessageRaw objRaw = new CallMessageRaw()
                    .setActivityResults(callMessage.getGameResults())
                    .setTalkTime(callMessage.getUseTime())
                    .setMissed(callMessage.isMissed()?1:0)
                    .setTrafficData(callMessage.getTrafficData())
                    .setReason(callMessage.getReason());
            return JsonProxy.toJson(objRaw);
        } catch (Exception e) {
            Utils.debugFormat("saveMsgrawToJson error : %s", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 系统来电开始会调用此方法
     */
    public void onSystemCallStart(){
    }

    /**
     * 系统电话结束会调用此方法
     */
    public void onSystemCallEnd(){
    }


    /**
     * 视频相关的在 通话 中发送
     * @param type
     * @param value
     */
    public void sendStatusCommand(int type, int value) {
        doSendStatusCommand(type, value, true);
    }

    /**
     * 视频相关的在 通话 中发送
     * @param type
     * @param value
     */
    public void sendStatusCommandInCall(int type, int value) {
        doSendStatusCommand(type, value, false);
    }

    /**
     * Returns early with no peer id, so commands issued after the call state cleared the peer are
     * dropped. The flag picks between the ring-out-capable and the in-call-only action, and both
     * send the full room id.
     */
    private void doSendStatusCommand(int type, int value, boolean availableWhenRingOut) {
        String peerId = callService.getPeerId();
        if (peerId == null) {
            Utils.debug("CallService peerId is null, return");
            return;
        }
        String roomId = callService.getRoomId();
        Utils.debugFormat("CallService sendStatusCommand type : %d, value : %d, roomId : %s", type, value, roomId);

        if (availableWhenRingOut) {
            duduMessageActions.sendStatusCommand(peerId, type, value, roomId);
        } else {
            duduMessageActions.sendStatusCommandInCall(peerId, type, value, roomId);
        }
    }

    @Deprecated
    public void sendCommandInCall(int api, JSONObject command) {
        try {
            command.put("type", api);
            String roomId = callService.getShortRoomId();
            command.put("roomId", roomId);
            duduMessageActions.sendCommandStrInCall(callService.getPeerId(), command.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the command type and short room id into the caller's object, then sends the string as a
     * status command. Example: onCameraStatusChanged(true, false) sends value 1, need_toast false,
     * type 5 and the short room id. Unlike doSendStatusCommand, it has no null-peer check here.
     */
    public void sendCommand(int api, JSONObject command) {
        try {
            command.put("type", api);
            String roomId = callService.getShortRoomId();
            command.put("roomId", roomId);
            String commandString = command.toString();
            Utils.debugFormat("CallService sendCommand type: %d command: %s", api, commandString);
            duduMessageActions.sendStatusCommandStr(callService.getPeerId(), commandString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Group form of the status command: it also drops the command when the peer id is null, and
     * sends the full room id rather than the short one.
     */
    public void sendGroupStatusCommand(int type, int value) {
        String peerId = callService.getPeerId();
        if (peerId == null) {
            Utils.debug("CallService peerId is null,return");
            return;
        }
        String roomId = callService.getRoomId();
        Utils.debugFormat("CallService sendStatusCommand type:%d value:%d roomId:%s",type,value,roomId);
        duduMessageActions.sendGroupStatusCommand(peerId,type,value,roomId);
    }

    /**
     * 开启摄像头，设置(打开)视频编码器
     */
    public void initOrResetVideoEncoder() {
    }

    /**
     * 开启相机相关
     */
    public void startCamera() {
        if(!CallState.getInstance().isMyManualCloseCamera()) {
            CallState.getInstance().setMyCameraOpen(true);
            callService.startCamera(getParamsMap());
            setFaceBeautyLevel();
            LocalBroadcastManager.getInstance(context_).sendBroadcast(new Intent("live.camera.start"));
        }
    }

    /**
     * Builds the string map the camera pipeline takes. With the front camera and the starting
     * field values, it gives camera_position front, codec_bitrate 256, codec_aspect 1820 and
     * cpu_capacity 3.
     */
    public Map<String, String> getParamsMap() {
        Utils.debug("CallService getParamsMap front "+callService.isFront());
        Map<String, String> deviceParams = new HashMap<>();
        deviceParams.put("camera_position", callService.isFront() ? "front" : "back");
        deviceParams.put("codec_bitrate", String.valueOf(defBitrate));
        deviceParams.put("codec_aspect", String.valueOf(screenAspect));
        deviceParams.put("cpu_capacity", String.valueOf(cpuCapacity));
        return deviceParams;
    }

    /**
     * Resumes the video pipeline when on is true and holds it otherwise, without closing the
     * camera.
     */
    public void activeVideoEncoder(boolean on) {
        Utils.debug("CallService activeVideoEncoder " + on + " " + this);
        if (on) {
            voipAndroidManager.resumeVideoPipeline();
        } else {
            voipAndroidManager.holdVideoPipeline();
        }
    }

    /**
     * Reloads config first, then enables beauty only if it is turned on and the front camera is
     * active; the back camera always gets it switched off. The color level is passed only for
     * template index 1, otherwise -1. Example: index 2 sends color -1 with the configured light
     * level. The off path sends -1, -1 and template 0, 0.
     */
    public void setFaceBeautyLevel() {
        initBeauty();
        if (isBeautyOn && callService.isFront()) {
            boolean isDefaultTemplate = faceBeautyTemplateIndex == 1;
            int faceBeautyColorLevel = isDefaultTemplate ? this.faceBeautyColorLevel : -1;
            cameraHandler.setFaceBeautyColorAndLight(faceBeautyColorLevel, faceBeautyLightLevel);
            cameraHandler.setFaceBeautySmooth(faceBeautyEpoLevel);
            cameraHandler.setFaceBeautyTemplate(faceBeautyTemplateIndex, faceBeautyTemplateStrength);
            cameraHandler.switchFaceBeauty(true);
            Utils.debug("CallService setFaceBeautyLevel on");
        } else {
            cameraHandler.setFaceBeautyColorAndLight(-1, -1);
            cameraHandler.setFaceBeautyTemplate(0, 0);
            cameraHandler.switchFaceBeauty(false);
            Utils.debug("CallService setFaceBeautyLevel off");
        }
    }

    /**
     * Copies the CPU capacity and every beauty value from config. The template strength is not
     * read from config; it is asked of the camera handler for the chosen template index.
     */
    public void initBeauty() {
        cpuCapacity = configHandler.getCpuCapacity();
        isBeautyOn = configHandler.isFaceBeautyEnable();
        faceBeautyLightLevel = configHandler.getFaceBeautyLightLevel();
        faceBeautyColorLevel = configHandler.getFaceBeautyColorLevel();
        faceBeautyEpoLevel = configHandler.getFaceBeautyEpoLevel();
        faceBeautyTemplateIndex = configHandler.getFaceBeautyTemplateIndex();
        faceBeautyTemplateStrength = cameraHandler.getBeautyTemplateStrength(faceBeautyTemplateIndex);
    }

    /**
     * Tells the host's CallListener of a call phase, with this side's and the peer's call info.
     */
    public void sendCallEvent(CGSDKClient.CallEvent event) {
        // Reads both sides' CallInfo and the full room id from the service at the moment of the
        // call.
        sendCallEvent(event, callService.getCallInfoMine(), callService.getCallInfoPeer(), callService.getRoomId());
    }

    /**
     * The listener gets the peer id as the sender and roomId as the conversation id. Nothing is
     * sent while the host has set no CallListener.
     */
    public void sendCallEvent(CGSDKClient.CallEvent event, CallInfo local, CallInfo remote, String roomId) {
        // Looks up the listener on every call, so a listener set or removed later by the host
        // applies to the next event.
        Utils.debug("CallService sendCallEvent " + event + " in " + this);
        CGSDKClient.CallListener listener = CGSDKClientImpl.getInternalInstance().getCallListener();
        if (listener != null) {
            listener.onCallEvent(event, local, remote, callService.getPeerId(), roomId);
        }
    }

    /**
     * Broadcasts the status with direction, peer id and peer CallInfo through the local broadcast
     * manager, so only receivers in this app get it.
     */
    public void sendCallStatus(int status) {
        Intent intent = new Intent("live.status");
        intent.putExtra("call.status", status);
        intent.putExtra("is_incomming", callService.isIncoming());
        intent.putExtra("from", callService.getPeerId());
        intent.putExtra("call_info", callService.getCallInfoPeer());
        android.support.v4.content.LocalBroadcastManager bcm = android.support.v4.content.LocalBroadcastManager.getInstance(context_);
        bcm.sendBroadcast(intent);
    }

    /**
     * When the app's isNewLive flag is set, close is ignored and the current state stays.
     * Otherwise the service switches to its idle handler.
     */
    public void close() {
        if (app.isNewLive){
            return;
        }
        Utils.debug("CallService close " + this);
        callService.setState(callService.getIdleStateHandler());
    }

    public boolean onVoipConfigChanged() {
        return false;
    }

    public void onStartup() {
    }

    /**
     * Unlike close, always moves to idle, then sends the close-live event so open live screens
     * shut.
     */
    public void kickoff() {
        callService.setState(callService.getIdleStateHandler());
        eventSender.sendCloseLiveEvent();
    }

    public void onTcpDisconnected() {
    }

    public void onTcpConnected() {
    }

    public void onSystemLiving() {

    }

    public void onVolumnKeydown() {
        Utils.debug("CallService onVolumnKeydown  in " + this);
    }

    public void onVolumnKeyUp() {
        Utils.debug("CallService onVolumnKeyUp  in " + this);
    }

    /**
     * True only in normal ringer mode; vibrate and silent both count as no sound.
     */
    public boolean isSound() {
        return audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    // 是否震动
    public boolean isViberate() {
        return ((audioManager.getRingerMode()) == AudioManager.RINGER_MODE_NORMAL)
                || ((audioManager.getRingerMode()) == AudioManager.RINGER_MODE_VIBRATE);
    }

    /**
     * Plays the given mp3 handle as music only when the ringer is in normal mode; in vibrate or
     * silent mode it plays nothing.
     */
    public void playBeep(int mp3Handle) {
        if (isSound())
            voipAndroidManager.playMp3File(mp3Handle, true, false, false, VoipAndroid.MP3_TYPE.MUSIC);
    }

    public void setBeauty() {
    }

    public void mainStart() {
        Utils.debug("CallService mainStart  in " + this);
    }

    /**
     * Tells the peer about the local camera state as command 5, with value 1 for on and 0 for off
     * and the toast flag, through sendCommand.
     */
    public void onCameraStatusChanged(boolean status, boolean needTost) {
        Utils.debug("CallService onCameraStatusChanged:" + status + " " + this);
        JSONObject command = new JSONObject();
        try {
            command.put("value", status? 1 : 0);
            command.put("need_toast", needTost);
            sendCommand(5, command);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onSwitch2voice() {
        Utils.debug("CallService onSwitch2voice " + this);
    }

    public void uiClosed() {
        Utils.debug("CallService uiClosed " + this);
    }

    /**
     * Posts the camera switch to the UI thread so the pipeline is changed from there whatever
     * thread the caller uses.
     */
    public void switchCamera(boolean front) {
        UiThreadExecutor.runTask(()->switchCamera_(front));
    }

    void switchCamera_(boolean front) {
        voipAndroidManager.switchCameraFrontBack(front);
    }

    //******************************Group Callback Start **********************************************/
    public void processGroupCallFail() {
        Intent intent = new Intent("live.group.call.busy");
        intent.putExtra("group_id", callService.getCallingGroupId());
        android.support.v4.content.LocalBroadcastManager bcm = android.support.v4.content.LocalBroadcastManager.getInstance(context_);
        bcm.sendBroadcast(intent);
        Utils.debug("CallService processGroupCallFail " + this);
    }
    //******************************Group Callback End **********************************************/

    public void gotRelayServer(int tid, String roomId, String relayServerId) {
        Utils.debugFormat("CallService gotRelayServer status: %d roomId: %s relayServer: %s", tid, roomId, relayServerId);
    }

    //******************************Live Callback Start **********************************************/
    /**
     * 直播回调
     */
    public void liveAccept(int status, String peerId, byte[] extras) {
        Utils.debugFormat("CallService liveAccept i: %d s: %s ", status, peerId);

    }

    public void liveHangup(int status, String peerId, byte[] extras) {
        Utils.debugFormat("CallService liveHangup i: %d s: %s ", status, peerId);

    }
    //******************************Live Callback End **********************************************/
    public interface JsonCommand {
        void doCommand(JSONObject content) throws JSONException;
    }

    /******************************Close Live & Video start ************************/
    public void closeLiveVideo(int closeCode){
        LiveState.newInstance();
        callService.setState(callService.getIdleStateHandler());
        eventSender.sendCloseLiveVideoEvent(closeCode);
    }
    /******************************Close Live & Video end**************************/
}
