/*
 * Drives a call while it is in the living (in-progress live video) state. At construction it fills
 * a SparseArray that maps peer command types to JSON handlers, and onCommand routes each incoming
 * command through it. Peer commands, local lifecycle callbacks and network or bitrate reports all
 * update the shared CallState singleton. Almost every such path then calls needActiveVideo and
 * activeVideoEncoder, so whether the encoder runs is worked out again from all flags each time.
 * onEnter starts the media and a repeating 200 ms duration report, and onLeave stops both, records
 * the call message and resets CallState to Idle.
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
import me.torrenor.mobilecg.sdk.CGSDKClient;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.sdk.UILogicHandler;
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

    protected Vibrator vibrator;
    public IPaintHandler paintHandler;
    private static final String PICKUP_ID = "handle_pickup";

    /**
     * Runs the command registration in afterInject_ right away, so commands can be dispatched as
     * soon as the constructor returns.
     */
    public StateLivingHandler(Context context_) {
        super(context_);
        initLivingHandler_();
    }

    protected ISceneActions sceneActions;
    protected IImageUtils imageUtils;
    /**
     * Holds up to the first three bitrates that handleBitRateChange applies; once three are held,
     * bitRateUploaded is set and no more are added.
     */
    private List<Integer> bitRatesCache = new ArrayList<>();
    /**
     * Maps a peer command type to its handler; onCommand ignores types with no entry here.
     */
    protected SparseArray<JsonCommand> commands = new SparseArray<JsonCommand>();
    private PickupDetector mDetector;
    /**
     * Start time of the current ear pickup; it stays 0 until the first pickup, which the put-down
     * branch checks before adding to enterEarPhoneDuration.
     */
    protected long enterEarPhoneTime;
    protected long enterEarPhoneDuration;
    /**
     * Time of the last applied bitrate change; onBitRateChange ignores new rates for 10 seconds
     * after it.
     */
    private long timeChangeBitrate = 0;
    /**
     * Time of the last low-speed or recovered-speed switch, shared by speedLowCloseCamera and
     * speedHightOpenCamera so they cannot flip within 10 seconds of each other.
     */
    private long timeSwitchStart = 0;
    /**
     * Set in onEnter; the live-duration reports, the command 8 event and the saved call message
     * all measure from it.
     */
    private long requestTime;
    /**
     * Keeps the sendLiveDuration loop rescheduling; onLeave clears it so the loop stops after at
     * most one more report.
     */
    private boolean isAlive = false;
    private boolean bitRateUploaded = false;
    private boolean isSpeedLow = false;
    protected boolean isSystemCall = false;
    private int speedLowTime = 0;
    /**
     * isWind and volume come from the audio callbacks; volume is only non-zero while wind is
     * reported.
     */
    private boolean isWind;
    private int volume = 0;
    // 默认挂断状态码
    private int hangupStatus = 2000;
    /**
     * Set only by hangup; onGameClosed then broadcasts the stored hangupStatus instead of starting
     * a user hangup.
     */
    private boolean isHangup = false;
    /**
     * True once the delayed pickup status commands went out; guarded by this, because the delayed
     * send runs on an IO thread while put-down handling runs on the caller's thread.
     */
    private boolean pickupCommandSend = false;
    /**
     * Makes sure BAD_CONNECTION and CONNECTION_RECOVERED go out once per outage, not once per
     * report.
     */
    private boolean connectionLost = false;

    /**
     * Returns a new handler on each call, not a shared instance.
     */
    public static StateLivingHandler getInstance_(Context context_) {
        return new StateLivingHandler(context_);
    }

    private void initLivingHandler_() {
        vibrator = (Vibrator) context_.getSystemService(Context.VIBRATOR_SERVICE);
        paintHandler = PaintHandler.getInstance_(context_);
        imageUtils = ImageUtils.getInstance_(context_);
        afterInject_();
    }

    /**
     * sceneActions is set before the command registrations. Each init method registers a distinct
     * command type, so none overwrites another.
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
        // Command 500: value 1 turns screen sharing on, any other value turns it off.
        commands.put(500, jsonObject -> {
            int value = jsonUtils.getInt(jsonObject, "value");
            callService.screenShareOnOff(value == 1);
        });
    }

    private void initCustomCommand() {
        // Command 10000 passes its whole JSON object to the SDK client without reading any field.
        commands.put(10000, jsonObject -> {
            cgsdkClient.notifyReceivCustomeLiveMessage(jsonObject);
        });
    }

    private void initRemoteVideoChange() {
        // Command 400: values 0, 1 and 2 select SMALL, MEDIUM and LARGE for the remote video;
        // other values are ignored. setRemoteVideoLevel sends level.ordinal() under the same type.
        commands.put(400, jsonObject -> {
            int value = jsonUtils.getInt(jsonObject, "value");
            Utils.debugFormat("CallService remote video: %d", value);
            switch (value) {
                default:
                    break;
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
        });
    }

    private void intCameraStatusCommand() {
        commands.put(5, jsonObject -> {
            int value = jsonUtils.getInt(jsonObject, "value");
            // need_toast defaults to true when the field is absent.
            boolean needToast = jsonUtils.getBoolean(jsonObject, "need_toast", true);
            Utils.debug("CallService CameraStatusCommand " + value);
            // Value 0 marks the peer camera as manually closed and value 1 marks it open. The
            // manual-close flag then stops commands 1 and 7 from overriding the camera state.
            CallState.getInstance().setPeerManualCloseCamera(value == 0);
            CallState.getInstance().setPeerCameraOpen(value == 1);
            peerCameraOpenCloseChange(needToast);
            callService.setPeerVideoPause(value == 0);
            activeVideoEncoder(needActiveVideo());
        });
    }

    private void initSwitch2voiceCommand() {
        // Command 200 ignores its payload: it stops the local camera, marks the call as voice-only
        // and raises the switch-to-voice event.
        commands.put(200, value -> {
            Utils.debug("CostumeStatusCommand " + value);

            callService.stopCamera();
            CallState.getInstance().setVideoCall(false);
            eventSender.sendLivePeerSwitch2VoiceEvent();
        });
    }

    private void initVideoChatStatusCommand() {
        commands.put(15, jsonObject -> {
            int value = jsonUtils.getInt(jsonObject, "value");
            Utils.debug("VideoChatStatusCommand " + value);
            // Command 15: value 0 sets the peer video-chat flag. onLiveSwitch sends 1 while this
            // side is Living and 0 otherwise.
            CallState.getInstance().setPeerVideoChat(value == 0);
        });
    }

    private void initProximityCommand() {
        commands.put(1, jsonObject -> {
            int value = jsonUtils.getInt(jsonObject, "value");
            // Command 1: value 0 means the peer picked the phone up. This side sends 0 after a
            // delayed pickup and 1 when the phone is put down again.
            CallState.getInstance().setPeerPickup(value == 0);
            // Proximity may change the peer camera flag only when the peer did not close the
            // camera by hand and its activity is in the foreground, so a manual close survives
            // pickup changes.
            if (!CallState.getInstance().isPeerManualCloseCamera() && CallState.getInstance().isPeerActivityActive()) {
                CallState.getInstance().setPeerCameraOpen(value == 1);
            }
            activeVideoEncoder(needActiveVideo());
            peerProximityChange();
        });
    }

    private void initCommandBlowBubble() {
        commands.put(8, value -> {
            // Command 8 reports the time since onEnter with fixed arguments 1 and false.
            eventSender.sendLiveDurationTimeEvent(System.currentTimeMillis() - requestTime, 1, false);
        });
    }

    private void initOtherSideStatusChange() {
        commands.put(2, jsonObject -> {
            int value = jsonUtils.getInt(jsonObject, "value");
            if (value == 1) {
                // Value 1 (peer left the earphone) gives a 100 ms vibration when vibration is
                // enabled; value 0 sets the peer earphone flag.
                if (isViberate()) {
                    vibrator.vibrate(100);
                }
            }

            CallState.getInstance().setPeerEarphone(value == 0);
            stateChanged();
        });
    }

    private void initOtherSideVideoPause() {
        commands.put(7, jsonObject -> {
            int value = jsonUtils.getInt(jsonObject, "value");
            Utils.debug("ReceiveStatusCommand >> CallService VideoStatusCommand " + value);
            // Command 7: value 1 means the peer activity is active. The encoder is checked again
            // before the manual-close check, so it updates even when the rest is skipped.
            CallState.getInstance().setPeerActivityActive(value == 1);
            activeVideoEncoder(needActiveVideo());
            // When the peer closed its camera by hand, the pause flag and the camera-open state
            // stay as they are.
            if (CallState.getInstance().isPeerManualCloseCamera()) {
                return;
            }
            if (value == 0) {
                callService.setPeerVideoPause(true);
                handlePeerCameraOnOff(false);
            } else {
                if (isViberate())
                    vibrator.vibrate(100);
                callService.setPeerVideoPause(false);
                handlePeerCameraOnOff(true);
            }
        });
    }

    /**
     * 处理对方打开或者关闭（移动到后台）摄像头事件
     *
     * @param on 是否是由后台移动到前台
     */
    private void handlePeerCameraOnOff(boolean on) {
        // Fires peerCameraOpenCloseChange only when the open state actually changes, so repeated
        // command 7 values do not trigger it again.
        if (CallState.getInstance().isPeerCameraOpen() != on) {
            CallState.getInstance().setPeerCameraOpen(on);
            peerCameraOpenCloseChange(true);
        }
    }

    private void initOtherSideSystemCallStatus() {
        commands.put(9, jsonObject -> {
            int value = jsonUtils.getInt(jsonObject, "value");
            TipInfo tipInfo = null;
            // Command 9: value 0 means the peer is in a system call. onSystemCallStart and
            // onSystemLiving send 0 to the peer, and onSystemCallEnd sends 1.
            CallState.getInstance().setPeerStateCall(value == 0);
            if (value == 0) {
                callService.showLastVideo();
                // While the peer is in a system call the last video frame is shown and a fixed tip
                // is broadcast. Value 1 broadcasts the same text with the clear flag set, and any
                // other value broadcasts nothing.
                tipInfo = new TipInfo().setTip(context_.getString(R.string.solrofen_tips_peer_is_systemcall)).setFixed(true);
            }
            if (value == 1) {
                if (isViberate())
                    vibrator.vibrate(100);
                tipInfo = new TipInfo().setClearTip(true).setTip(context_.getString(R.string.solrofen_tips_peer_is_systemcall));
            }

            if (null != tipInfo) {
                LocalBroadcastManager.getInstance(context_).sendBroadcast(tipInfo.getIntent_());
            }
            activeVideoEncoder(needActiveVideo());
            stateChanged();
        });
    }

    @Override
    public void sendMediaDataStart(int status, String peerName, CallType callType,
                                   NetworkType netType, int cpuLevel, int aspect,
                                   String audioSdp, String peerOS, String voipSdp, int bitRate) {
        Utils.debug("CallService sendMediaDataStart " + this);
        callService.setOtherSizeNetwork(netType);
        // Either side on 2G turns the call into voice only before the media starts, so
        // activeVideoEncoder below will see video as unwanted.
        if (netType == NetworkType.NETWORK_2G || networkUtils.is2GNetWork()) {
            CallState.getInstance().setVideoCall(false);
            callService.stopCamera();
            stateChanged();
            sendCallEvent(CGSDKClient.CallEvent.NETWORK_2G);
        }
        // Starts the VoIP session with the negotiated bitrate and the audio and VoIP SDP strings
        // from the start message.
        voipAndroidManager.startCall(false, true, bitRate, audioSdp, voipSdp);
        activeVideoEncoder(needActiveVideo());
        // The pickup detector and the first pickup state are set up only when needProximityChanged
        // allows it.
        if (needProximityChanged()) {
            initPickupDetector();
            handlePickup(PickupDetector.isPickingUp(), true);
        }
    }

    @Override
    public void hangup(int errorCode, String errorMessage) {
        Utils.debug("CallService hangup " + errorCode);
        // isHangup and hangupStatus are stored before the UI closes, because onGameClosed later
        // reads them to broadcast live_hungup with this status.
        isHangup = true;
        hangupStatus = errorCode;
        voipAndroidManager.stopPlayingAudioMessage(true);
        notifyUtils.cancelTalkingNotification();
        playBeep(R.raw.sound_reject);
        sendCallEvent(CGSDKClient.CallEvent.LIVING_HANGUP);
        cameraHandler.stopCamera(null);
        CGSDKClientImpl.getInternalInstance().getUiLogicHandler().closeLiveView(errorCode);
        // uiClosed moves the service to the idle handler, which in turn leads to onLeave on this
        // handler.
        uiClosed();
    }

    @Override
    public void onGameClosed(boolean needCloseLive) {
        super.onGameClosed(needCloseLive);
        if (isHangup) {
            // A hangup that came from hangup() is announced by broadcast. Otherwise a game close
            // that asks to close the live view is treated as a user hangup.
            sendLiveHangup();
        } else if (needCloseLive) {
            userHangup();
        }
    }

    private void sendLiveHangup() {
        Intent intent = new Intent("live_hungup");
        intent.putExtra("status", hangupStatus);
        LocalBroadcastManager.getInstance(context_).sendBroadcast(intent);
    }

    @Override
    public void uiClosed() {
        super.uiClosed();
        callService.setState(callService.getIdleStateHandler());
    }

    @Override
    public void videoIncoming(int status, String uid, byte[] data) {
        super.videoIncoming(status, uid, data);
        // A second incoming video call during a live call is answered as busy.
        callService.busyCall();
    }

    @Override
    public void voiceMessaagePlayOver() {
        super.voiceMessaagePlayOver();
    }

    @Override
    public void gameHangup(int errorCode, String errorMessage, int duration, int callDuration) {
        // A game-ended hangup always closes with status 0, so the broadcast status differs from
        // the default.
        hangup(0, errorMessage);
    }

    @Override
    public void userHangup() {
        Utils.debug("CallService userHangup " + this);
        // Resets the status to the default, so a user hangup is never broadcast with an earlier
        // error code.
        hangupStatus = 2000;
        callService.cancelCall();
        voipAndroidManager.stopPlayingAudioMessage(true);
        playBeep(R.raw.sound_reject);
        callService.closeLiveView();
        sendCallEvent(CGSDKClient.CallEvent.LIVING_USER_HANGUP);
    }

    /**
     * 进入直播中状态
     *
     * @param prev 从哪个状态发起转换
     */
    @Override
    public void onEnter(AbstractStateHandler prev) {
        UILogicHandler uiLogicHandler = CGSDKClientImpl.getInternalInstance().getUiLogicHandler();
        if (null != uiLogicHandler) {
            uiLogicHandler.showVideoLivingPage(true);
        }

        sendCallEvent(CGSDKClient.CallEvent.LIVING);
        // Stops and then restarts all playing video messages as the live call takes over.
        voipAndroidManager.stopAllPlayingVideoMessage();
        voipAndroidManager.restartAllPlayingVideoMessage();
        voipAndroidManager.setRemoteVideo(VoipAndroid.WindowSizeLevel.LARGE);
        systemStatus.resetLastFrame();
        CallState.getInstance().setShowMeInBig(false);
        CallState.getInstance().setStatus(CallState.Status.Living);
        callService.setMute(false);
        hangupStatus = 2000;
        cameraHandler.addAudioListenser(this);
        // Reopens the local camera only when CallState wants it open and the camera handler is not
        // already active.
        if (CallState.getInstance().isMyCameraOpen() && !cameraHandler.isActive()) {
            callService.openCamera();
        }
        callService.setIsSpeedLow(false);
        // The peer video starts paused unless CallState already has the peer camera open.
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
        isAlive = true;
        // requestTime must be set before sendLiveDuration starts, because every report subtracts
        // it.
        requestTime = System.currentTimeMillis();
        sendLiveDuration();
        enableProximityChangedNeedPowerLock();
        Utils.debug("CallService proximity hold " + app.getPowerLock().isHeld());
        // On a 2G local network the call drops to voice and the peer is told. A call that is
        // already voice-only sends the same event without changing CallState again.
        if (networkUtils.is2GNetWork()) {
            Utils.debug("CallServie is 2G network");
            CallState.getInstance().setVideoCall(false);
            stateChanged();
            eventSender.sendLivePeerSwitch2VoiceEvent();
        } else if (CallState.getInstance().isVoiceCall()) {
            eventSender.sendLivePeerSwitch2VoiceEvent();
        }
        // Starts on the loudspeaker: the earpiece route is turned off and the loudspeaker setting
        // is stored.
        speakerHandler.changeSpeaker(false);
        configHandler.setIsLoudSpeaker(true);
        CallState.getInstance().setShowMeInBig(false);
        eventSender.sendLivingStartEvent();
    }

    protected void initPickupDetector() {
        mDetector = new PickupDetector(context_);
        // The sensor callback drives handlePickup and adds each completed ear period to
        // enterEarPhoneDuration. For example, pickup at 10 000 ms and put-down at 13 500 ms add 3
        // 500 ms.
        mDetector.register(isPickingUp -> {
            Utils.debug("CallService Sensor isPickingUp " + isPickingUp);

            if (isPickingUp) {
                handlePickup(true, true);
                enterEarPhoneTime = System.currentTimeMillis();
            } else {
                handlePickup(false, true);
                if (enterEarPhoneTime != 0)
                    enterEarPhoneDuration += System.currentTimeMillis() - enterEarPhoneTime;

            }
        });
        // Sets the speaker route from the sensor state at once rather than waiting for the first
        // callback.
        changeSpeaker(PickupDetector.isPickingUp());
    }

    void handlePickup(boolean isPickup, boolean isCareEarphone) {
        handlePickUpRegradlessOfStatus(isPickup, isCareEarphone);
    }

    private void handlePickUpRegradlessOfStatus(boolean isPickup, boolean isCareEarphone) {
        // Pickup changes are ignored while a system call is active; onActivityResume clears the
        // flag.
        if (isSystemCall) return;
        BackgroundExecutor.cancelAll(PICKUP_ID, true);
        Utils.debug("CallService Sensor status changed isPickingUp = " + isPickup);
        // When isCareEarphone is true and an earphone is plugged in, the sensor does not change
        // pickup state. onEarPhoneStateChange passes false so it can still reset pickup.
        if (isCareEarphone && speakerHandler.isEarphoneOn()) return;
        CallState.getInstance().setMyPickup(isPickup);
        changeSpeaker(isPickup);
        if (isPickup) {
            // The peer is told only after 1.5 seconds of pickup. Putting the phone down earlier
            // cancels the pending send, and nothing reaches the peer.
            delaySendCommandChangeToReceiver();
        } else {
            BackgroundExecutor.cancelAll("SendCommandChangeToReceiver", true);
            synchronized (this) {
                // The reverse commands (value 1) go out only if the pickup commands were actually
                // sent, so the peer never receives an unmatched put-down.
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
        BackgroundExecutor.execute(() -> {
            delaySendCommandChangeToReceiver_();
        }, "SendCommandChangeToReceiver", 1500L, "", BackgroundExecutor.ThreadType.IO);

    }

    protected void delaySendCommandChangeToReceiver_() {
        synchronized (this) {
            // Sends types 1 and 2 with value 0; the peer reads them as picked up and on earphone.
            sendStatusCommand(1, 0);
            sendStatusCommand(2, 0);
            pickupCommandSend = true;
        }
    }

    /**
     * Video stays on only when every check passes: no system call on either side, neither network
     * on 2G, neither phone picked up, the peer activity active, and the local activity active or
     * the video shown in the float window.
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
        if (!(CallState.getInstance().isMyActivityActive() || callService.isVideoFloat())) {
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

    /**
     * 退出直播中状态
     *
     * @param next 下一个状态
     */
    @Override
    public void onLeave(AbstractStateHandler next) {
        // isAlive is cleared here, so the duration loop ends on its next run.
        callService.closeFloatVideo();
        isAlive = false;
        cameraHandler.removeAudioListener(this);
        voipAndroidManager.stopCall();
        voipAndroidManager.stopAllPlayingVideoMessage();
        voipAndroidManager.restartAllPlayingVideoMessage();
        // 1208: 网络超时挂断
        String tips = hangupStatus == 1208 ? context_.getString(R.string.solrofen_call_network_timeout) : "";

        // The message is saved as answered and read, with the time since onEnter as its duration.
        addCallMessage(buildNormalMessage()
                .setMissed(false)
                .setIncoming(callService.isIncoming())
                .setUnReadPlusOne(false)
                .setUseTime(System.currentTimeMillis() - requestTime)
                .setTips(tips));

        if (null != mDetector) {
            mDetector.unRegister();
        }
        callService.stopLivingCall();
        playBeep(R.raw.sound_reject);
        app.onProximityChangedNeedPowerLock(false);
        cameraHandler.switchFaceBeauty(configHandler.isFaceBeautyEnable());
        // Resets the video-call flag to true, so a call that was switched to voice does not carry
        // that over to the next call.
        CallState.getInstance().setVideoCall(true);
        voipAndroidManager.unmuteSpeaker();
        CallState.getInstance().setStatus(CallState.Status.Idle);
        VideoSceneInfo videoSceneInfo = CallState.getInstance().getVideoSceneInfo();
        if (videoSceneInfo != null) {
            // The shared scene is stopped only when the local user started it; otherwise only the
            // local scene info is cleared.
            if (configHandler.getUid().equals(videoSceneInfo.getSponsorId())) {
                sceneActions.stopScene(CallService.getInstance().getSceneRegion(), videoSceneInfo.getRoomId(), videoSceneInfo, null);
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
    public void onCameraStatusChanged(boolean isActive, boolean needToast) {
        super.onCameraStatusChanged(isActive, needToast);
        activeVideoEncoder(needActiveVideo());
    }

    @Override
    public void onActivityPause() {
        Utils.debug("CallService onActivityPause " + this);
        String content = context_.getString(R.string.solrofen_nofity_content_video);
        String title = context_.getString(R.string.solrofen_notify_title_talking);
        notifyUtils.sendTalkingNotification(context_, callService.getPeerId(), title, content);

        // Going to the background tells the peer the video is paused, and stops the camera unless
        // the user had already closed it by hand.
        sendVideoPauseOrResumeCommand(true);
        if (!CallState.getInstance().isMyManualCloseCamera()) {
            callService.stopCamera();
        }
        activeVideoEncoder(needActiveVideo());
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        // Acts only when the service reports the activity as paused, so a resume without an
        // earlier pause sends no resume command.
        if (!callService.isActivityPause()) {
            return;
        }
        Utils.debug("CallService onActivityResume " + this);

        sendVideoPauseOrResumeCommand(false);
        if (!CallState.getInstance().isMyManualCloseCamera()) {
            startCamera();
        }
        // Clears the system-call flag so pickup handling works again.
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
        // The switch runs on the UI thread; super.switchCamera and the camera state changes happen
        // inside switchCamera_.
        UiThreadExecutor.runTask(() -> {
            switchCamera_();
        });
    }

    void switchCamera_() {
        super.switchCamera();
        // Flips the front flag first, because the beauty choice and the VoIP camera side below
        // both read the new value. Beauty follows the config only on the front camera, and the
        // back camera also moves the local video to the big view.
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
        UiThreadExecutor.runTask(() -> {
            switchCameraWithoutFullscreen_();
        });
    }

    /**
     * Same as switchCamera_, but it leaves the big-view choice unchanged.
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
        // Runs sendLiveDuration_ after 200 ms on the calculation executor; sendLiveDuration_ then
        // schedules the next run while isAlive holds.
        BackgroundExecutor.execute(() -> {
            this.sendLiveDuration_();
        }, 200L, BackgroundExecutor.ThreadType.CALCULATION);
    }

    protected void sendLiveDuration_() {
        // Reports the milliseconds since onEnter; for example, 65 000 ms after entry onLiveTime
        // receives 65000.
        CGSDKClientImpl.getInternalInstance().getCallListener().onLiveTime(System.currentTimeMillis() - requestTime);
        if (isAlive) {
            sendLiveDuration();
        }
    }

    @Override
    public void setBeauty() {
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
        // Audio input and output are turned back on 1 second later on the IO executor, while the
        // peer gets status 9 value 1 right away.
        enableAudioIO();
        activeVideoEncoder(needActiveVideo());
        sendStatusCommand(9, 1);
    }

    protected void enableAudioIO() {
        BackgroundExecutor.execute(() -> this.enableAudioIO_(), 1000L, BackgroundExecutor.ThreadType.IO);
    }

    protected void enableAudioIO_() {
        voipAndroidManager.enableAudioIO(true);
    }

    @Override
    public void onSystemLiving() {
        Utils.debug("CallService onSystemLiving " + this);
        sendStatusCommand(9, 0);
    }

    @Override
    public void onSystemCallStart() {
        Utils.debug("CallService onSystemCallStart " + this);
        voipAndroidManager.disableAudioIO();
        activeVideoEncoder(needActiveVideo());
        sendStatusCommand(9, 0);
        // The flag is set after the status is sent; handlePickUpRegradlessOfStatus checks it and
        // ignores sensor changes.
        isSystemCall = true;
    }

    @Override
    public void onCommand(int commandType, JSONObject jsonObject) {
        super.onCommand(commandType, jsonObject);
        JsonCommand jsonCommand = commands.get(commandType);
        if (jsonCommand != null) {
            try {
                // A JSONException from a handler is printed and dropped, so one bad command does
                // not stop later ones.
                jsonCommand.doCommand(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCommandByteArray(byte[] data) {
        super.onCommandByteArray(data);
        // The second byte is the command type and is read as a signed byte, so the array needs at
        // least two bytes. Types 18 and 19 go to the paint handler; others are ignored here.
        int commandType = Byte.valueOf(data[1]).intValue();
        switch (commandType) {
            case 18:
                paintHandler.handlePaintDrawCommand(data);
                break;
            case 19:
                paintHandler.handlePaintRevokeCommand(data);
                break;
        }
    }

    @Override
    public String toString() {
        return "-StateLiving";
    }

    @Override
    public void onLiveReady() {

    }

    @Override
    public void onBitRateChange(int bitRate) {
        Utils.debug("CallService onBitRateChange " + bitRate);
        // No bitrate changes on 2G, while speed is marked low, or for non-positive rates.
        if (getNetworkType() == NetworkType.NETWORK_2G || isSpeedLow || bitRate <= 0)
            return;

        // Changes smaller than 5% are dropped. With defBitrate 1000, a report of 960 (a difference
        // of 40, less than 50) is ignored, and 940 (60) is applied if the last change was over 10
        // seconds ago.
        if (defBitrate == bitRate || Math.abs(defBitrate - bitRate) < defBitrate * 0.05)
            return;

        long timeNow = System.currentTimeMillis();

        if (timeNow - timeChangeBitrate > 10 * 1000) {
            handleBitRateChange(bitRate);
        }
    }

    private void handleBitRateChange(int bitRate) {
        Utils.debug("CallService handleBitRateChange : " + bitRate);
        // Restarts the encoder with the new rate and stamps the time, which opens the next
        // 10-second window.
        defBitrate = bitRate;
        initOrResetVideoEncoder();
        timeChangeBitrate = System.currentTimeMillis();

        if (bitRateUploaded) return;

        if (bitRatesCache.size() < 3) {
            bitRatesCache.add(bitRate);
        }

        if (bitRatesCache.size() == 3) {

            bitRateUploaded = true;
        }

    }

    @Override
    public void onMediaSwitch(int commad) {
        if (getNetworkType() == NetworkType.NETWORK_2G)
            return;

        switch (commad) {
            case 1://降低速度
                Utils.debug("CallService speed down");
                if (isSpeedLow) break;

                // A speed-down cuts the current rate to 60%, for example 1000 to 600. This call
                // skips the 5% and 10-second checks in onBitRateChange.
                handleBitRateChange((int) (defBitrate * 0.6));
                break;

            case 2://速度过低
                Utils.debug("CallService speed too low");
                // Each too-low report increments speedLowTime, even when speedLowCloseCamera
                // changed nothing.
                speedLowCloseCamera();
                speedLowTime++;
                break;
            case 3: //恢复速度
                Utils.debug("CallService connection is good");
                // A recovery report clears the bad-connection state and sends the recovered event
                // whether or not waitingData had set connectionLost.
                speedHightOpenCamera();
                CallState.getInstance().setConnBad(false);
                eventSender.sendConnectionEvent(false);
                sendCallEvent(CGSDKClient.CallEvent.CONNECTION_RECOVERED);
                connectionLost = false;
                break;
        }

    }

    @Override
    public void waitingData(int connectState, String chatId, int time) {
        Utils.debug("CallService no data in 5s");
        // Reports the bad connection once; later calls return early until recoverData or a
        // recovery switch clears connectionLost.
        if (connectionLost) return;
        connectionLost = true;
        CallState.getInstance().setConnBad(true);
        eventSender.sendConnectionEvent(true);
        sendCallEvent(CGSDKClient.CallEvent.BAD_CONNECTION);
    }

    @Override
    public void recoverData(int connectState, String chatId) {

        if (connectionLost) {
            CallState.getInstance().setConnBad(false);
            eventSender.sendConnectionEvent(false);
            connectionLost = false;
            sendCallEvent(CGSDKClient.CallEvent.CONNECTION_RECOVERED);

        }
    }

    @SuppressLint("SimpleDateFormat")
    protected void speedLowCloseCamera() {
        // Nothing happens if speed is already low or the activity is paused.
        if (isSpeedLow || callService.isActivityPause()) return;

        // The last frame is shown even when the 10-second check below blocks the switch.
        callService.showLastVideo();//显示最后一帧

        long timeNow = System.currentTimeMillis();

        // Low and recovered speed can each switch only 10 seconds after the last switch in either
        // direction. If speed went low at t=0, a recovery at 5 s is ignored and one at 12 s is
        // applied.
        if (timeNow - timeSwitchStart > 10 * 1000) {
            isSpeedLow = true;
            timeSwitchStart = timeNow;
            sendSpeedChangeEvent(true);
            callService.setIsSpeedLow(true);
        }
    }

    void speedHightOpenCamera() {
        // Only undoes a low-speed state, and not while the activity is paused.
        if (!isSpeedLow || callService.isActivityPause()) return;


        long timeNow = System.currentTimeMillis();

        if (timeNow - timeSwitchStart > 10 * 1000) {
            isSpeedLow = false;
            timeSwitchStart = timeNow;
            sendSpeedChangeEvent(false);
            callService.setIsSpeedLow(false);
        }

    }

    /**
     * 网速状态变化时发送此广播
     */
    private void sendSpeedChangeEvent(boolean isSpeedLow) {
        // Sends the live_speed_change broadcast with is_speed_low set to the new state.
        Intent intent = new Intent("live_speed_change");
        intent.putExtra("is_speed_low", isSpeedLow);
        LocalBroadcastManager.getInstance(context_).sendBroadcast(intent);
    }


    @Override
    public void audioIsWind(boolean isWind) {
        if (isWind) {
            //魅族MX3在音量很低时忽略风声识别
            boolean isMX3 = device.getDeviceModel().equals(app.getString(R.string.meizu_mx3));
            // On the device model named by the meizu_mx3 resource, wind reports are ignored while
            // the last computed volume is below 1; reports that wind stopped are always accepted.
            if (volume < 1 && isMX3) return;
        }
        this.isWind = isWind;
    }

    @Override
    public void audioDB(int db) {
        if (isWind) {
            // The volume grows exponentially with the distance from 10 dB and is cut to an int. db
            // 10 gives 0.002, which becomes 0, and db 30 gives about 0.002 × 550.6 ≈ 1.10, which
            // becomes 1. Values of 1 or more need |db − 10| of at least 20.
            volume = (int) (0.002 * Math.pow(1.371, Math.abs(db - 10)));
        } else
            volume = 0;
    }

    @Override
    public void audioNotification(int res) {

    }

    @Override
    public void onSwitch2voice() {
        super.onSwitch2voice();
        callService.stopCamera();
        CallState.getInstance().setVideoCall(false);
        // Besides stopping the camera and marking the call voice-only, it tells the peer the video
        // is paused.
        sendVideoPauseOrResumeCommand(true);
    }

    private void enableProximityChangedNeedPowerLock() {
        // The proximity power lock is requested only when proximity handling applies and no
        // earphone is plugged in.
        if (needProximityChanged() && !speakerHandler.isEarphoneOn()) {
            app.onProximityChangedNeedPowerLock(needProximityChanged());
        }
    }

    @Override
    public void onLiveSwitch() {
        super.onLiveSwitch();
        // Returning to the Living state tells the peer 15 with value 1 and sets proximity handling
        // up again. Leaving it sends value 0, drops the power lock, and puts the pickup state down
        // before the detector is unregistered.
        if (CallState.getInstance().isStatus(CallState.Status.Living)) {
            sendStatusCommand(15, 1);
            enableProximityChangedNeedPowerLock();
            if (needProximityChanged()) {
                initPickupDetector();
            }
        } else {
            sendStatusCommand(15, 0);
            app.onProximityChangedNeedPowerLock(false);
            if (null != mDetector) {
                handlePickUpRegradlessOfStatus(false, true);
                mDetector.unRegister();
            }
        }
    }

    private boolean needProximityChanged() {
        return false;
    }

    @Override
    public void onEarPhoneStateChange(boolean isEarPhone) {
        super.onEarPhoneStateChange(isEarPhone);
        if (isEarPhone) {
            // With an earphone plugged in, the power lock is released and any current pickup is
            // undone with isCareEarphone false, so the earphone check in
            // handlePickUpRegradlessOfStatus does not block it.
            app.onProximityChangedNeedPowerLock(false);
            if (CallState.getInstance().isMyPickup()) {
                handlePickup(false, false);
            }
        } else {
            app.onProximityChangedNeedPowerLock(needProximityChanged());
        }
    }

    protected void initSlideSceneCommand() {
        // Command 20 copies page, total_page, group_id, url and scene_id into a SlideSceneInfo and
        // passes it on as an event.
        commands.put(20, value -> {
            int page = jsonUtils.getInt(value, "page");
            int totalPage = jsonUtils.getInt(value, "total_page");
            String groupId = jsonUtils.getString(value, "group_id");
            String url = jsonUtils.getString(value, "url");
            String sceneId = jsonUtils.getString(value, "scene_id");
            SlideSceneInfo slideSceneInfo = SlideSceneInfo.newInstance().setPage(page).setTotalPage(totalPage)
                    .setGroupId(groupId).setUrl(url).setSceneId(sceneId);
            eventSender.sendSlideSceneInfo(slideSceneInfo);
        });
    }

    @Override
    public void setRemoteVideoLevel(VoipAndroid.WindowSizeLevel level) {
        super.setRemoteVideoLevel(level);
        // Tells the peer the chosen level as its ordinal under command 400, which the receiving
        // handler maps 0, 1, 2 to SMALL, MEDIUM, LARGE.
        sendStatusCommand(400, level.ordinal());
    }

    @Override
    public void goBack2Live() {
        super.goBack2Live();
        callUtils.floatVideo2Live();
    }

    @Override
    public void onFloatVideoOpen() {
        super.onFloatVideoOpen();
        // Opening the float window shrinks both videos and tells the peer SMALL; closing it
        // restores only the remote video to LARGE.
        setRemoteVideoLevel(VoipAndroid.WindowSizeLevel.SMALL);
        voipAndroidManager.setLocalVideo(VoipAndroid.WindowSizeLevel.SMALL, 1513);
    }

    @Override
    public void onFloatVideoClose() {
        setRemoteVideoLevel(VoipAndroid.WindowSizeLevel.LARGE);
    }
}
