/*
 * Runs the active phase of a call. On entry it starts the media session, camera, video encoder and
 * a repeating duration report. On leave it stops them, records a call message and puts the shared
 * CallState back to idle. The peer's messages arrive through onCommand, which dispatches to
 * JsonCommand handlers built at construction, and through onCommandByteArray for paint data. Most
 * handlers update the CallState singleton and then recompute through needActiveVideo whether the
 * encoder should run. Local events send matching status commands back to the peer, and network
 * callbacks adjust bitrate and a low-speed mode, each throttled to one change per 10 seconds.
 */
package me.torrenor.mobilecg.call.call;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.solrofen.im.CallType;
import com.solrofen.im.NetworkType;

import java.util.ArrayList;
import java.util.List;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.actions.SceneActions;
import me.torrenor.mobilecg.actions.interfaces.ISceneActions;
import me.torrenor.mobilecg.call.AbstractStateHandler;
import me.torrenor.mobilecg.call.CallService;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.events.SlideSceneInfo;
import me.torrenor.mobilecg.handler.PaintHandler;
import me.torrenor.mobilecg.handler.interfaces.IAudioWindCallback;
import me.torrenor.mobilecg.handler.interfaces.IPaintHandler;
import me.torrenor.mobilecg.intent.TipInfo;
import me.torrenor.mobilecg.net.protocol.VideoSceneInfo;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.PickupDetector;
import me.torrenor.mobilecg.util.UiThreadExecutor;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IImageUtils;
import me.torrenor.voip.VoipAndroid;

import org.json.JSONException;
import org.json.JSONObject;

public class StateLivingHandler extends AbstractStateHandler implements IAudioWindCallback {

    /**
     * Tag used to cancel pending pickup tasks through BackgroundExecutor.cancelAll before a new
     * proximity state is applied.
     */
    private static final String PICKUP_ID = "handle_pickup";
    protected IImageUtils imageUtils;

    public IPaintHandler paintHandler;
    protected ISceneActions sceneActions;
    /**
     * Holds at most the first three bitrates accepted by handleBitRateChange; once it reaches
     * three, bitRateUploaded stops further additions.
     */
    private List<Integer> bitRatesCache = new ArrayList<Integer>();
    protected Vibrator vibrator;
    /**
     * Maps a peer command id to its handler. It is filled once by afterInject_ during construction
     * and read by onCommand; ids with no entry are ignored.
     */
    protected SparseArray<JsonCommand> commands = new SparseArray<JsonCommand>();
    private PickupDetector mDetector;
    /**
     * Set when the proximity sensor reports an approach; on each later move away, the span since
     * this moment is added to enterEarPhoneDuration.
     */
    protected long enterEarPhoneTime;
    protected long enterEarPhoneDuration;
    /**
     * Time of the last accepted bitrate change. onBitRateChange ignores new rates until more than
     * 10000 ms have passed since it.
     */
    private long timeChangeBitrate = 0;
    /**
     * Shared by speedLowCloseCamera and speedHightOpenCamera, so the low-speed flag can flip in
     * either direction at most once per 10000 ms.
     */
    private long timeSwitchStart = 0;
    /**
     * Start of the living phase, set in onEnter. Duration reports and the call message's use time
     * are measured from it.
     */
    private long requestTime;
    /**
     * True between onEnter and onLeave; the self-rescheduling duration report keeps going only
     * while it is set.
     */
    private boolean isAlive = false;
    private boolean bitRateUploaded = false;
    private boolean isSpeedLow = false;
    /**
     * Set in onSystemCallStart and cleared only in onActivityResume; while set, proximity changes
     * are ignored.
     */
    protected boolean isSystemCall = false;
    private int speedLowTime = 0;
    private boolean isWind;
    /**
     * Derived in audioDB while wind is detected and 0 otherwise; it is sent with every periodic
     * duration report.
     */
    private int volume = 0;
    /**
     * Status sent in the "live_hungup" broadcast. It is reset to 2000 in onEnter and userHangup;
     * hangup stores its gameId here, and 1208 makes onLeave add the network-timeout tip.
     */
    private int hangupStatus = 2000;
    private boolean isHangup = false;
    /**
     * Records whether the delayed pickup commands reached the peer, so the restore commands go out
     * only when needed. It is guarded by this, because the delayed task runs on an IO thread.
     */
    private boolean pickupCommandSend = false;
    /**
     * Makes waitingData and recoverData send one connection event per change instead of one per
     * callback.
     */
    private boolean connectionLost = false;

    public static StateLivingHandler getInstance_(Context context) {
        return new StateLivingHandler(context);
    }

    public StateLivingHandler(Context context) {
        super(context);
        initLivingHandler_();
    }

    /**
     * Gets the system vibrator and the paint and image helpers, then registers the command
     * handlers. These handlers rely on the fields set here, so this must run before any command
     * arrives.
     */
    private void initLivingHandler_() {
        vibrator = (Vibrator) context_.getSystemService("vibrator");
        paintHandler = PaintHandler.getInstance_(context_);
        imageUtils = ImageUtils.getInstance_(context_);
        afterInject_();
    }

    /**
     * Fills the commands table. Each init method puts one id, so registering two handlers under
     * the same id would leave only the last one.
     */
    protected void afterInject_() {
        sceneActions = SceneActions.getInstance_(context_);
        initCommandBlowBubble();
        initProximityCommand();
        initOtherSideStatusChange();
        initOtherSideVideoPause();
        initOtherSideSystemCallStatus();
        initVideoChatStatusCommand();
        initSwitch2voiceCommand();
        intCameraStatusCommand();
        initSlideSceneCommand();
        initRemoteVideoChange();
        initCustomCommand();
        initScreenShareCommand();
    }

    private void initScreenShareCommand() {
        commands.put(500, new JsonCommand(){
            @Override
            public void doCommand(JSONObject value) throws JSONException {
                // The peer sends 1 to start sharing; any other value turns screen sharing off.
                int shareNow = jsonUtils.getInt(value, "value");
                callService.screenShareOnOff(shareNow == 1);
            }

        });
    }

    private void initCustomCommand() {
        commands.put(10000, new JsonCommand() {
            @Override
            public void doCommand(JSONObject jsonObject) throws JSONException {
                // Passes the whole JSON object through unchanged to the client's custom live
                // message listener.
                cgsdkClient.notifyReceivCustomeLiveMessage(jsonObject);
            }
        });
    }

    private void initRemoteVideoChange() {
        commands.put(400, new JsonCommand() {
            @Override
            public void doCommand(JSONObject value) throws JSONException {
                // The peer's setRemoteVideoLevel sends a WindowSizeLevel ordinal. Values 0, 1 and
                // 2 map to SMALL, MEDIUM and LARGE here, and any other value is ignored.
                int type = jsonUtils.getInt(value, "value");
                Utils.debugFormat("CallService remote video: %d", type);
                switch (type) {
                    case 0:
                        voipAndroidManager.setRemoteVideo(VoipAndroid.WindowSizeLevel.SMALL);
                        break;
                    case 1:
                        voipAndroidManager.setRemoteVideo(VoipAndroid.WindowSizeLevel.MEDIUM);
                        break;
                    case 2:
                        voipAndroidManager.setRemoteVideo(VoipAndroid.WindowSizeLevel.LARGE);
                        break;
                }
            }
        });
    }

    private void intCameraStatusCommand() {
        commands.put(5, new JsonCommand() {

            @Override
            public void doCommand(JSONObject value) throws JSONException {
                // A value of 0 means the peer closed its camera by hand and 1 means it is open.
                // Any other value sets both flags false.
                int status = jsonUtils.getInt(value, "value");
                boolean needToast = jsonUtils.getBoolean(value, "need_toast", true);
                Utils.debug("CallService CameraStatusCommand " + status);
                CallState.getInstance().setPeerManualCloseCamera(status == 0);
                CallState.getInstance().setPeerCameraOpen(status == 1);
                // Runs after the CallState flags are set so the camera change notice reflects the
                // new state. needToast defaults to true when the key is absent.
                peerCameraOpenCloseChange(needToast);
                callService.setPeerVideoPause(status == 0);
                // Recomputed last, since the peer's camera and pause state both feed into
                // needActiveVideo.
                activeVideoEncoder(needActiveVideo());
            }
        });
    }

    private void initSwitch2voiceCommand() {
        commands.put(200, value -> {
            Utils.debug("CostumeStatusCommand " + value);
            // The peer switched the call to voice only. The local camera stops, the call is marked
            // as non-video and the UI is told through an event.
            callService.stopCamera();
            CallState.getInstance().setVideoCall(false);
            eventSender.sendLivePeerSwitch2VoiceEvent();
        });
    }

    private void initVideoChatStatusCommand() {
        commands.put(15, new JsonCommand() {
            @Override
            public void doCommand(JSONObject jsonObject) throws JSONException {
                int value = jsonUtils.getInt(jsonObject, "value");
                Utils.debug("VideoChatStatusCommand " + value);
                // A value of 0 marks the peer as in video chat. The peer's onLiveSwitch sends 1
                // while living and 0 otherwise.
                CallState.getInstance().setPeerVideoChat(value == 0);
            }
        });

    }

    private void initProximityCommand() {
        commands.put(1, new JsonCommand() {
            @Override
            public void doCommand(JSONObject jsonObject) throws JSONException {
                int value = jsonUtils.getInt(jsonObject, "value");
                // A value of 0 means the peer's phone is at its ear; this matches the 0 sent by
                // delaySendCommandChangeToReceiver_ on the other side.
                CallState.getInstance().setPeerPickup(value == 0);
                // The camera flag follows the proximity value only when the peer has not closed
                // its camera by hand and its activity is in front. Otherwise the manual or
                // background state wins.
                if (!CallState.getInstance().isPeerManualCloseCamera() && CallState.getInstance().isPeerActivityActive()) {
                    CallState.getInstance().setPeerCameraOpen(value == 1);
                }
                activeVideoEncoder(needActiveVideo());
                peerProximityChange();
            }
        });
    }

    private void initCommandBlowBubble() {
        // Reports the elapsed time since requestTime with a fixed volume of 1 and the last flag
        // false. The periodic report sends the real volume and true instead.
        commands.put(8, value -> eventSender.sendLiveDurationTimeEvent(System.currentTimeMillis() - requestTime, 1, false));
    }

    private void initOtherSideStatusChange() {
        commands.put(2, new JsonCommand() {
            @Override
            public void doCommand(JSONObject jsonObject) throws JSONException {
                // A value of 0 marks the peer's earphone state on; 1 also vibrates if vibration is
                // enabled.
                int status = jsonUtils.getInt(jsonObject, "value");
                if (status == 1 && isViberate()) {
                    vibrator.vibrate(100L);
                }
                CallState.getInstance().setPeerEarphone(status == 0);
                stateChanged();
            }
        });
    }

    private void initOtherSideVideoPause() {
        commands.put(7, new JsonCommand() {
            public void doCommand(JSONObject jsonObject) throws JSONException {
                int status = jsonUtils.getInt(jsonObject, "value");
                Utils.debug("ReceiveStatusCommand >> CallService VideoStatusCommand " + status);
                // 0: other side is in background, 1: other side is in front
                CallState.getInstance().setPeerActivityActive(status == 1);
                // The encoder is updated before the manual-close check, so peer activity changes
                // affect it even when the peer's camera was closed by hand.
                activeVideoEncoder(needActiveVideo());
                // When the peer closed its camera by hand, going to the background or coming back
                // must not change the pause state or camera flag.
                if (CallState.getInstance().isPeerManualCloseCamera()) {
                    return;
                }
                if (status == 0) {
                    callService.setPeerVideoPause(true);
                    handlePeerCameraOnOff(false);
                } else {
                    if (isViberate()) {
                        vibrator.vibrate(100L);
                    }
                    callService.setPeerVideoPause(false);
                    handlePeerCameraOnOff(true);
                }
            }
        });
    }

    private void handlePeerCameraOnOff(boolean open) {
        // Updates the flag and shows the change notice only on a real transition, so repeated
        // identical commands cause no duplicate notices.
        if (CallState.getInstance().isPeerCameraOpen() != open) {
            CallState.getInstance().setPeerCameraOpen(open);
            peerCameraOpenCloseChange(true);
        }
    }

    private void initOtherSideSystemCallStatus() {
        commands.put(9, new JsonCommand() {
            public void doCommand(JSONObject jsonObject) throws JSONException {
                // A value of 0 means the peer entered a system call and 1 means it ended;
                // onSystemCallStart and onSystemCallEnd send these values. Any other value updates
                // CallState but broadcasts no tip.
                int status = jsonUtils.getInt(jsonObject, "value");
                TipInfo tipInfo = null;
                CallState.getInstance().setPeerStateCall(status == 0);
                if (status == 0) {
                    callService.showLastVideo();
                    // On 0 the last decoded frame is kept on screen and a fixed tip is shown until
                    // a clear arrives.
                    tipInfo = new TipInfo().setTip(context_.getString(R.string.solrofen_tips_peer_is_systemcall)).setFixed(true);
                }

                if (status == 1) {
                    if (isViberate()) {
                        vibrator.vibrate(100L);
                    }
                    // On 1 the same tip text is sent with the clear flag, so the receiver can
                    // match and remove the fixed tip.
                    tipInfo = (new TipInfo()).setClearTip(true).setTip(context_.getString(R.string.solrofen_tips_peer_is_systemcall));
                }
                if (tipInfo != null) {
                    LocalBroadcastManager.getInstance(context_).sendBroadcast(tipInfo.getIntent_());
                }
                activeVideoEncoder(needActiveVideo());
                stateChanged();
            }
        });
    }


    @Override
    public void sendMediaDataStart(int session, String name, CallType callType, NetworkType peerNetWorkType,
                                   int cpuSpeed, int videoSize, String audioSdp, String peerOS,
                                   String videoSdp, int videoSdpLength) {
        Utils.debug("CallService sendMediaDataStart " + this);
        callService.setOtherSizeNetwork(peerNetWorkType);
        // If either side is on 2G, the call falls back to voice before the media session starts,
        // so the camera is not opened for video.
        if (peerNetWorkType == NetworkType.NETWORK_2G || networkUtils.is2GNetWork()) {
            CallState.getInstance().setVideoCall(false);
            callService.stopCamera();
            stateChanged();
            showOther2GNetworkTips();
        }
        // Starts the session with the SDPs received from the peer; videoSdpLength is passed along
        // next to videoSdp.
        voipAndroidManager.startCall(false, true, videoSdpLength, audioSdp, videoSdp);
        // Runs after startCall so the encoder state is applied to the session that now exists.
        activeVideoEncoder(needActiveVideo());
        if (needProximityChanged()) {
            initPickupDetector();
            handlePickup(PickupDetector.isPickingUp(), true);
        }
    }

    @Override
    public void hangup(int gameId, String tips) {
        Utils.debug("CallService hangup " + gameId);
        isHangup = true;
        hangupStatus = gameId;
        voipAndroidManager.stopPlayingAudioMessage(true);
        notifyUtils.cancelTalkingNotification();
        playBeep(R.raw.sound_reject);
        cameraHandler.stopCamera(null);
        // With the floating window open there is no live screen to close, so the float is closed
        // and uiClosed moves the service to idle. Otherwise the broadcast tells the live screen to
        // close.
        if (callService.isVideoFloat()) {
            callService.closeFloatVideo();
            uiClosed();
        } else {
            sendLiveHangup();
        }
        eventSender.sendCallCloseEvent(false, CallState.getInstance().getRoomId());
    }

    @Override
    public void onGameClosed(boolean showingInfo) {
        super.onGameClosed(showingInfo);
        if (isHangup) {
            sendLiveHangup();
        } else {
            if (showingInfo) {
                userHangup();
            }
        }
    }

    /**
     * Sends a local broadcast with hangupStatus, which is 2000 unless hangup stored another code.
     */
    private void sendLiveHangup() {
        Intent intent = new Intent("live_hungup");
        intent.putExtra("status", hangupStatus);
        LocalBroadcastManager.getInstance(context_).sendBroadcast(intent);
    }

    @Override
    public void uiClosed() {
        super.uiClosed();
        // Switching to the idle handler triggers this handler's onLeave, which does the teardown.
        callService.setState(callService.getIdleStateHandler());
    }


    @Override
    public void videoIncoming(int session, String name, byte[] videoByte) {
        super.videoIncoming(session, name, videoByte);
        // A video message arriving during a live call is answered as busy after the base handling.
        callService.busyCall();
    }

    @Override
    public void voiceMessaagePlayOver() {
        super.voiceMessaagePlayOver();
        // Once a voice message finishes, audio goes back to the earpiece or speaker based on the
        // current proximity state.
        changeSpeaker(PickupDetector.isPickingUp());
    }

    @Override
    public void gameHangup(int reason, String activityName, int code, int duration) {
        // Delegates with gameId 0, so a later "live_hungup" broadcast carries status 0, and the
        // activityName argument becomes the unused tips argument.
        hangup(0, activityName);
    }

    @Override
    public void userHangup() {
        Utils.debug("CallService userHangup " + this);
        // Resets the status to the default before the state change, so onLeave does not add the
        // timeout tip.
        hangupStatus = 2000;
        callService.cancelCall();
        // setState runs onLeave, which stops the call. The reject beep and view close follow it.
        callService.setState(callService.getIdleStateHandler());
        voipAndroidManager.stopPlayingAudioMessage(true);
        playBeep(R.raw.sound_reject);
        callService.closeLiveView();
    }

    @Override
    public void onEnter(AbstractStateHandler prev) {
        // Video messages are stopped and restarted so any that were playing pick up the live
        // session's audio routing.
        voipAndroidManager.stopAllPlayingVideoMessage();
        voipAndroidManager.restartAllPlayingVideoMessage();
        voipAndroidManager.setRemoteVideo(VoipAndroid.WindowSizeLevel.LARGE);
        systemStatus.resetLastFrame();
        CallState.getInstance().setShowMeInBig(false);
        CallState.getInstance().setStatus(CallState.Status.Living);
        callService.setMute(false);
        hangupStatus = 2000;
        cameraHandler.addAudioListenser(this);
        // Reopens the camera only if the user left it on and the camera handler is not already
        // running.
        if (CallState.getInstance().isMyCameraOpen() && !cameraHandler.isActive()) {
            callService.openCamera();
        }
        callService.setIsSpeedLow(false);
        // The pause state follows the peer camera flag that CallState kept from earlier commands.
        callService.setPeerVideoPause(!CallState.getInstance().isPeerCameraOpen());
        Utils.debug("CallService startLiveCall : " + callService.getPeerNetworkType());
        callService.startLiveCall();
        initBeauty();
        if (callService.getPeerNetworkType() != NetworkType.NETWORK_2G) {
            Utils.debug("CallService startDecode thread");
        }
        callService.setFront(true);
        initOrResetVideoEncoder();
        speedLowTime = 0;
        // isAlive must be set before sendLiveDuration, or the first report would not schedule the
        // next one.
        isAlive = true;
        // The call duration is measured from here, not from the request or ringing phase.
        requestTime = System.currentTimeMillis();
        sendLiveDuration();
        enableProximityChangedNeedPowerLock();
        Utils.debug("CallService proximity hold " + app.getPowerLock().isHeld());
        eventSender.sendLivingStartEvent();
        // On local 2G the call drops to voice. If it is already a voice call, the same event only
        // informs the UI.
        if (networkUtils.is2GNetWork()) {
            Utils.debug("CallServie is 2G network");
            CallState.getInstance().setVideoCall(false);
            stateChanged();
            eventSender.sendLivePeerSwitch2VoiceEvent();
        } else if (CallState.getInstance().isVoiceCall()) {
            eventSender.sendLivePeerSwitch2VoiceEvent();
        }
        // Starts on the loudspeaker; proximity handling may later switch it to the earpiece.
        speakerHandler.changeSpeaker(false);
        CallState.getInstance().setShowMeInBig(false);
    }

    void showOther2GNetworkTips() {
        UiThreadExecutor.runTask(() -> showOther2GNetworkTips_());
    }

    void showOther2GNetworkTips_() {
        // Skipped while the app is in the background, since the tip is a toast.
        if (MainApp.wasInBackground) {
            return;
        }
        String msg = app.getString(R.string.solrofen_tips_other_is_2g);
        toastUtils.toastCostumeUp(msg);
    }

    protected void delayPause() {
        // Runs delayPause_ on an IO thread after 2000 ms.
        BackgroundExecutor.execute(() -> delayPause_(), 2000L, BackgroundExecutor.ThreadType.IO);
    }

    protected void delayPause_() {
        sendVideoPauseOrResumeCommand(true);
    }

    /**
     * Each call replaces mDetector with a new registered detector. onLeave and onLiveSwitch
     * unregister only the current one.
     */
    protected void initPickupDetector() {
        mDetector = new PickupDetector(context_);
        mDetector.register((isPickingUp) -> {
            Utils.debug("CallService Sensor isPickingUp " + isPickingUp);
            // Something is near the sensor, so the phone counts as at the ear and the time is
            // recorded.
            if (isPickingUp) {// 有物体接近
                handlePickup(true, true);
                enterEarPhoneTime = System.currentTimeMillis();
            } else {
                handlePickup(false, true);
                //离开时记入总的时间
                if (enterEarPhoneTime != 0) {
                    enterEarPhoneDuration += (System.currentTimeMillis() - enterEarPhoneTime);
                }
            }
        });
        // Applies the current sensor state right away instead of waiting for the first change.
        changeSpeaker(PickupDetector.isPickingUp());
    }

    void handlePickup(boolean pickup, boolean careEarphone) {
        // In ChatLiving status proximity changes are ignored; handlePickUpRegradlessOfStatus skips
        // this check.
        if (CallState.getInstance().isStatus(CallState.Status.ChatLiving)) {
            return;
        }
        handlePickUpRegradlessOfStatus(pickup, careEarphone);
    }

    private void handlePickUpRegradlessOfStatus(boolean pickup, boolean careEarphone) {
        // During a system call the audio route belongs to the phone call, so proximity changes are
        // dropped.
        if (isSystemCall) {
            return;
        }
        // Pending pickup tasks are cancelled before the earphone check, so they are cancelled even
        // when the change is then ignored.
        BackgroundExecutor.cancelAll(PICKUP_ID, true);
        Utils.debug("CallService Sensor status changed isPickingUp = " + pickup);
        // With an earphone plugged in, the route is not switched; onEarPhoneStateChange passes
        // false here to force a restore.
        if (careEarphone && speakerHandler.isEarphoneOn()) {
            return;
        }
        CallState.getInstance().setMyPickup(pickup);
        changeSpeaker(pickup);
        if (pickup) {
            // The peer is told only after 1500 ms, so a brief approach that ends sooner gets
            // cancelled and never reaches the peer.
            delaySendCommandChangeToReceiver();
        } else {
            BackgroundExecutor.cancelAll("SendCommandChangeToReceiver", true);
            synchronized (this) {
                // The restore commands go out only if the delayed task ran. For example, moving
                // away 800 ms after an approach cancels the task and sends nothing.
                if (pickupCommandSend) {
                    sendStatusCommand(2, 1);
                    sendStatusCommand(1, 1);
                }
                pickupCommandSend = false;
            }
        }
        activeVideoEncoder(needActiveVideo());
    }


    protected void delaySendCommandChangeToReceiver() {
        // Scheduled under the id "SendCommandChangeToReceiver" with a 1500 ms delay, so a put-down
        // can cancel it by that id.
        BackgroundExecutor.execute(() -> delaySendCommandChangeToReceiver_(), "SendCommandChangeToReceiver",
                1500L, "", BackgroundExecutor.ThreadType.IO);
    }

    protected void delaySendCommandChangeToReceiver_() {
        synchronized (this) {
            // Sends value 0 for commands 1 and 2, which the peer's handlers read as pickup and
            // earphone on. The lock keeps the flag consistent with the put-down path.
            sendStatusCommand(1, 0);
            sendStatusCommand(2, 0);
            pickupCommandSend = true;
        }
    }

    /**
     * Returns true only when no condition blocks video. Either side being on 2G, at the ear or in
     * a system call returns false. The local activity being hidden returns false unless the
     * floating window is showing, and the peer activity being in the background returns false.
     */
    public boolean needActiveVideo() {
        if (callService.isSystemCall()) {
            return false;
        }
        if (callService.getOtherSizeNetwork() == NetworkType.NETWORK_2G) {
            return false;
        }
        if (networkUtils.is2GNetWork()) {
            return false;
        }
        if (CallState.getInstance().isMyPickup()) {
            return false;
        }
        if (CallState.getInstance().isPeerPickup()) {
            return false;
        }
        if (!(CallState.getInstance().isMyActivityActive()) && !callService.isVideoFloat()) {
            return false;
        }
        if (!CallState.getInstance().isPeerActivityActive()) {
            return false;
        }
        if (CallState.getInstance().isPeerSystemCall()) {
            return false;
        }
        if (CallState.getInstance().isMySystemCall()) {
            return false;
        }
        return true;
    }

    private void changeSpeaker(boolean isEarPhone) {
        speakerHandler.changeSpeaker(isEarPhone);
    }

    @Override
    public void onLeave(AbstractStateHandler next) {
        // The floating window is closed first so no view keeps using the session that stopCall
        // ends.
        callService.closeFloatVideo();
        // Clearing isAlive stops the duration report chain after at most one more run.
        isAlive = false;
        cameraHandler.removeAudioListener(this);
        voipAndroidManager.stopCall();
        voipAndroidManager.stopAllPlayingVideoMessage();
        voipAndroidManager.restartAllPlayingVideoMessage();
        String tip = "";
        if (hangupStatus == 1208) {
            tip = context_.getString(R.string.solrofen_call_network_timeout);
        }
        // Records a completed call whose use time is the span since onEnter, with the timeout tip
        // when hangupStatus is 1208 and an empty tip otherwise.
        addCallMessage(buildNormalMessage().setMissed(false).setIncoming(callService.isIncoming())
                .setUnReadPlusOne(false).setUseTime(System.currentTimeMillis() - requestTime).setTips(tip));
        if (mDetector != null) {
            mDetector.unRegister();
        }
        callService.stopLivingCall();
        playBeep(R.raw.sound_reject);
        app.onProximityChangedNeedPowerLock(false);
        cameraHandler.switchFaceBeauty(configHandler.isFaceBeautyEnable());
        // Resets the shared flags a voice fallback may have changed, so the next call starts as
        // video.
        CallState.getInstance().setVideoCall(true);
        voipAndroidManager.unmuteSpeaker();
        CallState.getInstance().setStatus(CallState.Status.Idle);
        VideoSceneInfo info = CallState.getInstance().getVideoSceneInfo();
        if (info != null) {
            // Only the user whose uid matches the scene sponsor stops the scene on the server.
            // Every side clears its local scene info and room id.
            if (configHandler.getUid().equals(info.getSponsorId())) {
                sceneActions.stopScene(CallService.getInstance().getSceneRegion(), info.getRoomId(), info, null);
            }
            CallState.getInstance().setVideoSceneInfo(null);
        }
        CallState.getInstance().setRoomId(null);
    }

    @Override
    public void mainStart() {
        Utils.debug("CallService mainStart not handle in " + this);
    }

    @Override
    public void onCameraStatusChanged(boolean open, boolean isTimeOutAutoSwitchOff) {
        // Any camera change can alter needActiveVideo, so the encoder is recomputed after the base
        // handling.
        super.onCameraStatusChanged(open, isTimeOutAutoSwitchOff);
        activeVideoEncoder(this.needActiveVideo());
    }

    @Override
    public void onActivityPause() {
        Utils.debug("CallService onActivityPause " + this);
        String subTitle = context_.getString(R.string.solrofen_nofity_content_video);
        String remind = context_.getString(R.string.solrofen_notify_title_talking);
        notifyUtils.sendTalkingNotification(context_, callService.getPeerId(), remind, subTitle);
        // The peer gets a pause command and the camera stops unless the user already closed it by
        // hand. That keeps the manual choice for onActivityResume.
        sendVideoPauseOrResumeCommand(true);
        if (!CallState.getInstance().isMyManualCloseCamera()) {
            callService.stopCamera();
        }
        activeVideoEncoder(needActiveVideo());
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        // Runs only if the service recorded a pause, so a resume without a matching pause does not
        // resend commands or restart the camera.
        if (!callService.isActivityPause()) {
            return;
        }
        Utils.debug("CallService onActivityResume " + this);
        sendVideoPauseOrResumeCommand(false);
        if (!CallState.getInstance().isMyManualCloseCamera()) {
            startCamera();
        }
        // Coming back to the screen ends the system call state for proximity handling.
        isSystemCall = false;
        activeVideoEncoder(needActiveVideo());
    }

    @Override
    public void onActivityRestore() {
        Utils.debug("CallService onActivityRestore " + this);
        eventSender.sendLivingStartEvent();
        activeVideoEncoder(needActiveVideo());
    }

    @Override
    public void switchCamera() {
        UiThreadExecutor.runTask(() -> switchCamera_());
    }

    /**
     * Runs on the UI thread. The front flag is flipped after the base switch. The back camera
     * disables beauty and puts the local view in the big window, while the front camera uses the
     * configured beauty setting.
     */
    void switchCamera_() {
        super.switchCamera();
        callService.setFront(!callService.isFront());
        if (callService.isFront()) {
            isBeautyOn = configHandler.isFaceBeautyEnable();
        } else {
            isBeautyOn = false;
            CallState.getInstance().setShowMeInBig(true);
        }
        stateChanged();
        cameraHandler.switchFaceBeauty(isBeautyOn);
        voipAndroidManager.switchCameraFrontBack(callService.isFront());
    }

    @Override
    public void switchCameraWithoutFullscreen() {
        UiThreadExecutor.runTask(() -> switchCameraWithoutFullscreen_());
    }

    /**
     * Same as switchCamera_ except the local view is not moved to the big window.
     */
    void switchCameraWithoutFullscreen_() {
        super.switchCameraWithoutFullscreen();
        callService.setFront(!callService.isFront());
        if (callService.isFront()) {
            isBeautyOn = configHandler.isFaceBeautyEnable();
        } else {
            isBeautyOn = false;
        }
        stateChanged();
        cameraHandler.switchFaceBeauty(isBeautyOn);
        voipAndroidManager.switchCameraFrontBack(callService.isFront());
    }

    protected void sendLiveDuration() {
        // Runs sendLiveDuration_ after 200 ms on a calculation thread; together they form a loop
        // of about five reports per second.
        BackgroundExecutor.execute(() -> sendLiveDuration_(), 200L, BackgroundExecutor.ThreadType.CALCULATION);
    }

    // Reschedules itself while the call is alive
    protected void sendLiveDuration_() {
        // Sends elapsed time since requestTime, the current wind volume and true. The next run is
        // scheduled only while isAlive holds.
        eventSender.sendLiveDurationTimeEvent(System.currentTimeMillis() - requestTime, volume, true);
        if (isAlive) {
            sendLiveDuration();
        }
    }

    @Override
    public void setBeauty() {
        // Beauty follows the configured setting only for the front camera and is always off for
        // the back camera.
        if (callService.isFront()) {
            isBeautyOn = configHandler.isFaceBeautyEnable();
        } else {
            isBeautyOn = false;
        }
        setFaceBeautyLevel();
    }

    @Override
    public void onSystemCallEnd() {
        Utils.debug("CallService onSystemCallEnd " + this);
        // Audio comes back after a 1000 ms delay, while the peer is told at once with value 1 so
        // it clears its tip.
        enableAudioIO();
        activeVideoEncoder(needActiveVideo());
        sendStatusCommand(9, 1);
        // isSystemCall stays set here; it is cleared only in onActivityResume.
        changeSpeaker(PickupDetector.isPickingUp());
    }

    protected void enableAudioIO() {
        BackgroundExecutor.execute(() -> enableAudioIO_(), 1000L, BackgroundExecutor.ThreadType.IO);
    }

    protected void enableAudioIO_() {
        voipAndroidManager.enableAudioIO(true);
    }

    @Override
    public void onSystemLiving() {
        Utils.debug("CallService onSystemLiving " + this);
        // Tells the peer value 0, the same as at system call start, without touching local audio
        // or the isSystemCall flag.
        sendStatusCommand(9, 0);
    }

    @Override
    public void onSystemCallStart() {
        Utils.debug("CallService onSystemCallStart " + this);
        // Audio IO is disabled before the peer is told, and isSystemCall is set last so proximity
        // handling stops from then on.
        voipAndroidManager.disableAudioIO();
        activeVideoEncoder(needActiveVideo());
        sendStatusCommand(9, 0);
        isSystemCall = true;
    }

    @Override
    public void onCommand(int cmd, JSONObject value) {
        // The base handler runs first for every command, then the matching JsonCommand if one is
        // registered. A JSON error is printed and swallowed, so a bad payload stops only that
        // command.
        super.onCommand(cmd, value);
        AbstractStateHandler.JsonCommand command = commands.get(cmd);
        if (command != null) {
            try {
                command.doCommand(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
    }

    @Override
    public void onCommandByteArray(byte[] value) {
        super.onCommandByteArray(value);
        // The command id is the second byte, so the array needs at least two bytes. The byte is
        // sign-extended, so values over 127 become negative and match no case.
        int cmd = Byte.valueOf(value[1]).intValue();
        switch (cmd) {
            case 18:
                paintHandler.handlePaintDrawCommand(value);
                break;
            case 19:
                paintHandler.handlePaintRevokeCommand(value);
                break;
        }
    }

    public String toString() {
        return "-StateLiving";
    }

    @Override
    public void onLiveReady() {

    }

    @Override
    public void onBitRateChange(int bitrate) {
        Utils.debug("CallService onBitRateChange " + bitrate);
        // Ignored on 2G, in low-speed mode, or for a bitrate that is not positive.
        if (getNetworkType() == NetworkType.NETWORK_2G || isSpeedLow || bitrate <= 0) {
            return;
        }
        // Changes under 5% are ignored. For example, with defBitrate 500 the threshold is 25: 520
        // is ignored, while 540 is applied if more than 10000 ms passed since the last change.
        if (defBitrate == bitrate || Math.abs(defBitrate - bitrate) < defBitrate * 0.05) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - timeChangeBitrate > 10000) {
            handleBitRateChange(bitrate);
        }
    }

    private void handleBitRateChange(int bitrate) {
        Utils.debug("CallService handleBitRateChange : " + bitrate);
        // The new rate becomes defBitrate and the encoder is rebuilt with it. The change time is
        // then stored for the 10 s throttle in onBitRateChange.
        defBitrate = bitrate;
        initOrResetVideoEncoder();
        timeChangeBitrate = System.currentTimeMillis();
        if (bitRateUploaded) {
            return;
        }
        if (bitRatesCache.size() < 3) {
            bitRatesCache.add(bitrate);
        }
        if (bitRatesCache.size() == 3) {
            bitRateUploaded = true;
        }
    }

    @Override
    public void onMediaSwitch(int state) {
        if (getNetworkType() == NetworkType.NETWORK_2G) {
            return;
        }
        switch (state) {
            case 1:
                Utils.debug("CallService speed down");
                if (isSpeedLow) {
                    return;
                }
                // A speed-down report cuts the bitrate to 60% directly, skipping the 5% and 10 s
                // checks of onBitRateChange. For example, 500 becomes 300.
                handleBitRateChange((int) (defBitrate * 0.6));
                break;
            case 2:
                Utils.debug("CallService speed too low");
                speedLowCloseCamera();
                speedLowTime++;
                if (speedLowTime == 2) {
                }
                break;
            case 3:
                Utils.debug("CallService connection is good");
                speedHightOpenCamera();
                // A good connection also clears the connection-bad state and event, the same as
                // recoverData.
                CallState.getInstance().setConnBad(false);
                eventSender.sendConnectionEvent(false);
                connectionLost = false;
                break;
            default:
                break;
        }

    }

    @Override
    public void waitingData(int session, String name, int wait) {
        Utils.debug("CallService no data in 5s");
        if (connectionLost) {
            return;
        }
        // Only the first report after a good period marks the connection bad and sends an event;
        // later reports are ignored until recoverData or a good media switch.
        connectionLost = true;
        CallState.getInstance().setConnBad(true);
        eventSender.sendConnectionEvent(true);
    }

    @Override
    public void recoverData(int session, String name) {
        if (connectionLost) {
            CallState.getInstance().setConnBad(false);
            eventSender.sendConnectionEvent(false);
            connectionLost = false;
        }
    }

    @SuppressLint("SimpleDateFormat")
    protected void speedLowCloseCamera() {
        if (isSpeedLow || callService.isActivityPause()) {
            return;
        }
        // The last frame is shown even when the 10 s throttle then blocks the mode change.
        callService.showLastVideo();
        long now = System.currentTimeMillis();
        // For example, low speed at t=0 followed by a good report at t=5 s changes nothing, while
        // a good report at t=12 s switches back.
        if (now - timeSwitchStart > 10000) {
            isSpeedLow = true;
            timeSwitchStart = now;
            sendSpeedChangeEvent(true);
            callService.setIsSpeedLow(true);
        }
    }

    void speedHightOpenCamera() {
        // Only leaves low-speed mode, and not while the activity is paused. It shares
        // timeSwitchStart with speedLowCloseCamera.
        if (!isSpeedLow || callService.isActivityPause()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - timeSwitchStart > 10000) {
            isSpeedLow = false;
            timeSwitchStart = now;
            sendSpeedChangeEvent(false);
            callService.setIsSpeedLow(false);
        }
    }

    private void sendSpeedChangeEvent(boolean isSpeedLow) {
        // Local broadcast telling the live screen whether low-speed mode is now on.
        Intent intent = new Intent("live_speed_change");
        intent.putExtra("is_speed_low", isSpeedLow);
        LocalBroadcastManager.getInstance(context_).sendBroadcast(intent);
    }

    @Override
    public void audioIsWind(boolean isWind) {
        if (isWind) {
            // On the device model named by the string resource, a wind report while volume is
            // below 1 is ignored. Reports that wind stopped are always applied.
            boolean isMX3 = device.getDeviceModel().equals(app.getString(R.string.meizu_mx3));
            if (volume < 1 && isMX3) {
                return;
            }
        }

        this.isWind = isWind;
    }

    @Override
    public void audioDB(int db) {
        if (isWind) {
            // The value grows exponentially with the distance from 10 dB. For example, 30 dB gives
            // 0.002 × 1.371^20 ≈ 1.1, so 1; 40 dB gives about 25.8, so 25; 10 dB gives 0.
            volume = (int) (0.002 * Math.pow(1.371, Math.abs(db - 10)));
        } else {
            volume = 0;
        }
    }

    @Override
    public void audioNotification(int code) {
    }

    @Override
    public void onSwitch2voice() {
        super.onSwitch2voice();
        callService.stopCamera();
        CallState.getInstance().setVideoCall(false);
        // Tells the peer with command 200, whose handler stops the peer's camera and switches it
        // to voice too.
        sendStatusCommand(200, 0);
    }

    private void enableProximityChangedNeedPowerLock() {
        // With an earphone on, the power lock state is left unchanged.
        if (!speakerHandler.isEarphoneOn()) {
            app.onProximityChangedNeedPowerLock(needProximityChanged());
        }
    }

    @Override
    public void onLiveSwitch() {
        super.onLiveSwitch();
        // While living, the peer gets value 1 and proximity handling is enabled. In any other
        // status the peer gets 0, the power lock is released and the detector is put into the away
        // state before unregistering.
        if (CallState.getInstance().isStatus(CallState.Status.Living)) {
            sendStatusCommand(15, 1);
            enableProximityChangedNeedPowerLock();
            if (needProximityChanged()) {
                initPickupDetector();
            }
            return;
        }
        sendStatusCommand(15, 0);
        app.onProximityChangedNeedPowerLock(false);
        if (mDetector != null) {
            // Forces the away state first so a pending pickup command is cancelled and a sent one
            // is undone before the sensor stops.
            handlePickUpRegradlessOfStatus(false, true);
            mDetector.unRegister();
        }
    }

    private boolean needProximityChanged() {
        return false;
    }


    @Override
    public void onEarPhoneStateChange(boolean isEarPhone) {
        super.onEarPhoneStateChange(isEarPhone);
        // Plugging in an earphone releases the power lock and undoes an earpiece pickup.
        // careEarphone is false because the earphone that is now on would otherwise block the
        // restore.
        if (isEarPhone) {
            app.onProximityChangedNeedPowerLock(false);
            if (CallState.getInstance().isMyPickup()) {
                handlePickup(false, false);
            }
        } else {
            app.onProximityChangedNeedPowerLock(needProximityChanged());
        }
    }

    protected void initSlideSceneCommand() {
        commands.put(20, value -> {
            // Copies the page fields from the peer's JSON into a SlideSceneInfo and forwards it as
            // an event. No checks are made on page against totalPage.
            int page = jsonUtils.getInt(value, "page");
            int totalPage = jsonUtils.getInt(value, "total_page");
            String groupId = jsonUtils.getString(value, "group_id");
            String url = jsonUtils.getString(value, "url");
            String sceneId = jsonUtils.getString(value, "scene_id");
            SlideSceneInfo slideSceneInfo = SlideSceneInfo.newInstance()
                    .setPage(page)
                    .setTotalPage(totalPage)
                    .setGroupId(groupId)
                    .setUrl(url)
                    .setSceneId(sceneId);
            eventSender.sendSlideSceneInfo(slideSceneInfo);
        });
    }

    @Override
    public void setRemoteVideoLevel(VoipAndroid.WindowSizeLevel level) {
        super.setRemoteVideoLevel(level);
        // Sends the level's ordinal with command 400, and the peer's handler maps 0, 1 and 2 back
        // to SMALL, MEDIUM and LARGE. Both sides agree only if the enum keeps that order.
        sendStatusCommand(400, level.ordinal());
    }

    @Override
    public void goBack2Live() {
        super.goBack2Live();
        // After the base handling, the floating video is turned back into the full live view.
        callUtils.floatVideo2Live();
    }

    @Override
    public void onFloatVideoOpen() {
        super.onFloatVideoOpen();
        // Shrinks the remote video, which also tells the peer through command 400, then shrinks
        // the local video as well.
        setRemoteVideoLevel(VoipAndroid.WindowSizeLevel.SMALL);
        voipAndroidManager.setLocalVideo(VoipAndroid.WindowSizeLevel.SMALL, 1513);
    }

    @Override
    public void onFloatVideoClose() {
        // Restores the remote video to full size and tells the peer; the local video level is left
        // as it is.
        setRemoteVideoLevel(VoipAndroid.WindowSizeLevel.LARGE);
    }
}
