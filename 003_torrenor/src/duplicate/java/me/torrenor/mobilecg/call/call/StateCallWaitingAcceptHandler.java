/*
 * Drives an outgoing call while the caller waits for the peer to answer. onEnter marks the call as
 * Calling, starts the ringback and schedules a five-second TCP check. Peer or user events such as
 * hangup, busy, reject or a system call each record a missed outgoing call message, then move
 * callService to the waiting-close or idle handler. Accept events and a matching incoming call
 * move it to the incoming-wait-connect handler. Delayed tips and checks are keyed by the two
 * background IDs, so onLeave and the TCP callbacks can cancel them when the state changes.
 */
package me.torrenor.mobilecg.call.call;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.call.AbstractStateHandler;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.constant.Constant;
import me.torrenor.mobilecg.handler.DeviceFactory;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.UiThreadExecutor;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.voip.VoipAndroid;

import org.json.JSONObject;

public class StateCallWaitingAcceptHandler extends AbstractStateHandler {

    public StateCallWaitingAcceptHandler(Context context) {
        super(context);
        init_();
    }

    boolean isAlive = true;
    /**
     * Captured once in onEnter. onTcpDisconnected re-arms the delayed check only when TCP was up
     * at entry, because otherwise onEnter already armed it.
     */
    boolean isTcpConnected = false;
    boolean musicPlaying = false;
    boolean isPeerSlience = false;

    /**
     * Task ID for the delayed peer-silent tip, cancelled by onLeave and by a status command that
     * clears the silent bit.
     */
    private static final String BACKGROUND_ID_DELAY_SHOW_SILIENCE = "delay_show_silience";
    /**
     * Task ID for the delayed TCP check, cancelled by onTcpConnected and onLeave.
     */
    static final String BACKGROUND_ID_DELAY_SHOW_TCP_CONNECTING = "delay5sShowTcpNotConnected";

    Vibrator vibrator;
    /**
     * Runs from the constructor, so vibrator is set before any accept callback buzzes it for 300
     * ms.
     */
    private void init_() {
        vibrator = (Vibrator) context_.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Builds a fresh handler on every call; nothing is cached here.
     */
    public static StateCallWaitingAcceptHandler getInstance_(Context context) {
        return new StateCallWaitingAcceptHandler(context);
    }
    @Override
    public void onEnter(AbstractStateHandler prev) {
        voipAndroidManager.stopAllPlayingVideoMessage();
         voipAndroidManager.restartAllPlayingVideoMessage();
        CallState.getInstance().setStatus(CallState.Status.Calling);
        isAlive = true;
        startPlayMusic();
        bubbleClickCount = 0;
        // The check is armed before the snapshot below, and both read the same systemStatus flag.
        if (!systemStatus.isTcpConnected()) {
            delay5sShowTcpNotConnected();
        }
        isTcpConnected = systemStatus.isTcpConnected();
        if (networkUtils.is2GNetWork()) {
            show2GNetworkTips();
        }
    }
    void show2GNetworkTips() {
        UiThreadExecutor.runTask(this::show2GNetworkTips_);
    }
    /**
     * Runs on the UI thread through show2GNetworkTips, because the toast touches views.
     */
    void show2GNetworkTips_() {
        toastUtils.toastCostumeWaiting(app.getString(R.string.solrofen_tips_2g));
    }
    /**
     * Schedules delay5sShowTcpNotConnected_ 5000 ms later under the TCP task ID, so it can be
     * cancelled as a group.
     */
    void delay5sShowTcpNotConnected() {
        BackgroundExecutor.execute(this::delay5sShowTcpNotConnected_,
                BACKGROUND_ID_DELAY_SHOW_TCP_CONNECTING, 5000, "", BackgroundExecutor.ThreadType.CALCULATION);
    }
    void delay5sShowTcpNotConnected_() {
        // Rechecks at fire time, so a reconnect inside the five seconds sends no broadcast even if
        // the task was not cancelled.
        if (!systemStatus.isTcpConnected()) {
            LocalBroadcastManager.getInstance(context_).sendBroadcast(new Intent("live.tcp.disconnected"));
        }
    }
    @Override
    public void onTcpDisconnected() {
        if (isTcpConnected) {
            delay5sShowTcpNotConnected();
        }
    }
    @Override
    public void onTcpConnected() {
        BackgroundExecutor.cancelAll(BACKGROUND_ID_DELAY_SHOW_TCP_CONNECTING, true);
    }
    @Override
    public void userHangup() {
        Utils.debug("CallService user huangup " + this);
        playBeep(R.raw.sound_reject);
        LocalBroadcastManager.getInstance(context_)
                .sendBroadcast(new Intent("live.cancel.call"));
        addCallMessage(buildNormalMessage()
                .setMissed(true).setIncoming(false)
                .setUnReadPlusOne(false)
                .setReason(app.getString(R.string.solrofen_call_tip_cancel)));
        notifyUtils.cancelTalkingNotification();
        callService.setState(callService.getWaitingCloseHandler());
        callService.cancelCall();
        unregisterPickupDetector();
    }
    @Override
    public void onSystemCallStart() {
        Utils.debug("CallService onSystemCallStart " + this);
        addCallMessage(buildNormalMessage()
                .setMissed(true).setIncoming(false)
                .setUnReadPlusOne(false));
        notifyUtils.cancelTalkingNotification();
        callService.setState(callService.getIdleStateHandler());
        callService.cancelCall();
        unregisterPickupDetector();
        LocalBroadcastManager.getInstance(context_)
                .sendBroadcast(new Intent("system.call.hungup"));
    }
    @Override
    public void hangup(int major, String minor) {
        Utils.debug("CallService hangup " + this);
        callService.cancelCall();
        playBeep(R.raw.sound_reject);
        addCallMessage(buildNormalMessage()
                .setMissed(true).setIncoming(false)
                .setUnReadPlusOne(false)
                .setReason(app.getString(R.string.solrofen_call_tip_cancel)));
        callService.setState(callService.getWaitingCloseHandler());
        eventSender.sendCallTimeoutHangupEvent(major);
        notifyUtils.cancelTalkingNotification();
        unregisterPickupDetector();
    }
    @Override
    public void busy(int major, String minor) {
        Utils.debug("CallService busy " + this);
        addCallMessage(buildNormalMessage()
                .setMissed(true).setIncoming(false)
                .setUnReadPlusOne(false).setReason(app.getString(R.string.solrofen_call_tip_busy)));
        callService.setState(callService.getWaitingCloseHandler());
        eventSender.sendLiveCallBusyEvent();
        notifyUtils.cancelTalkingNotification();
        unregisterPickupDetector();
    }
    @Override
    public void bubbleClick() {
        bubbleClickCount++;
    }
    @Override
    public void reject(int major, String minor) {
        Utils.debug("CallService reject " + this);
        playBeep(R.raw.sound_reject);
        addCallMessage(buildNormalMessage()
                .setMissed(true).setIncoming(false)
                .setUnReadPlusOne(false)
                .setReason(app.getString(R.string.solrofen_call_tip_reject)));
        eventSender.sendLiveRejectByOtherEvent(CallState.getInstance().getMode());
        callService.setState(callService.getWaitingCloseHandler());
        notifyUtils.cancelTalkingNotification();
        unregisterPickupDetector();
    }
    @Override
    public void videoAccept(int major, String minor, byte[] extra) {
        Utils.debug("CallService videoAccept " + this);
        sendCallInfo(extra);
        callService.setState(callService.getIncomingWaitConnectHandler());
        vibrator.vibrate(300);
    }
    @Override
    public void audioAccept(int major, String minor, byte[] extra) {
        super.audioAccept(major, minor, extra);
        activeVideoEncoder(false);
        sendCallInfo(extra);
        callService.stopCamera();
        CallState.getInstance().setMyCameraOpen(false);
        CallState.getInstance().setPeerCameraOpen(false);
        callService.setState(callService.getIncomingWaitConnectHandler());
        eventSender.sendLivePeerSwitch2VoiceEvent();
        CallState.getInstance().setVideoCall(false);
    }
    @Override
    public void groupAccept(int major, String minor, byte[] extra) {
        Utils.debug("CallService groupAccept " + this);
        sendCallInfo(extra);
        callService.setState(callService.getIncomingWaitConnectHandler());
        CallState.getInstance().setVideoCall(true);
        vibrator.vibrate(300);
    }
    @Override
    public void callAcceptTogether(int major, String minor, byte[] extra) {
        Utils.debug("CallService callAcceptTogether " + this);
        sendCallInfo(extra);
        callService.setPeerId(minor);
        CallState.getInstance().setIsCaller(isCaller(minor));
        if (!CallState.getInstance().isMaster(configHandler.getUid())) {
            setGameInfo();
        }
        callService.setState(callService.getIncomingWaitConnectHandler());
        CallState.getInstance().setTogether(true);
        CallState.getInstance().setVideoCall(true);
        showCallToast(R.string.solrofen_tip_connect_together);
        vibrator.vibrate(300);
    }
    /**
     * Lexicographic uid comparison, e.g. own uid "b" against peer "a" gives compareTo > 0, so this
     * side is caller. The peer computes the opposite result.
     */
    private boolean isCaller(String peerUid) {
        return configHandler.getUid().compareTo(peerUid) > 0;
    }
    @Override
    public void videoIncoming(int major, String minor, byte[] extra) {
        Utils.debugFormat("CallService videoIncoming from:%s %s", minor, toString());
        if (minor.equals(callService.getPeerId())) {
            Utils.debug("CallService auto accept " + this);
            sendCallInfo(extra);
            CallState.getInstance().setIsCaller(false);
            callService.setPeerId(minor);
            stopPlayMusic();
            CallState.getInstance().setTogether(true);
            setGameInfo();
            callService.setState(callService.getIncomingWaitConnectHandler());
            showCallToast(R.string.solrofen_tip_connect_together);
            callService.acceptCall();
            vibrator.vibrate(300);
        } else {
            Utils.debug("CallService auto busy " + this);
            callService.busyCall();
            callService.call(callService.getPeerId(), callService.getLastCallEvent());
        }
    }
    /**
     * Releases the proximity power lock, but only in video mode.
     */
    private void unregisterPickupDetector() {
        if (CallState.getInstance().isVideoMode()) {
            app.onProximityChangedNeedPowerLock(false);
        }
    }
    @Override
    public void onLeave(AbstractStateHandler nex) {
        voipAndroidManager.restartAllPlayingVideoMessage();
        isAlive = false;
        BackgroundExecutor.cancelAll(BACKGROUND_ID_DELAY_SHOW_TCP_CONNECTING, true);
        BackgroundExecutor.cancelAll(BACKGROUND_ID_DELAY_SHOW_SILIENCE, true);
        stopPlayMusic();
    }
    /**
     * Uses Constant.OUTGOING_RINGTONE unless it is -1, in which case R.raw.ringback is used. Other
     * MP3s are stopped first, and the audio_play device is locked while the tone plays.
     */
    private void startPlayMusic() {
        Utils.debug("CallService startPlayMusic " + this);
        if (isSound()) {
            voipAndroidManager.stopAllMp3Files();
            voipAndroidManager.playMp3File(Constant.OUTGOING_RINGTONE == -1 ? R.raw.ringback : Constant.OUTGOING_RINGTONE,true, true, false, VoipAndroid.MP3_TYPE.MUSIC);
            musicPlaying = true;
            DeviceFactory.getDevice("audio_play").lock();
        }
    }
    @Override
    public void onVolumnKeydown() {
        Utils.debug("CallService onVolumnKeydown " + this);
        if (isSound()) {
            voipAndroidManager.pauseMp3();
        }
    }
    @Override
    public void onVolumnKeyUp() {
        Utils.debug("CallService onVolumnKeyUp " + this);
        if (isSound()) {
            voipAndroidManager.resumeMp3();
        }
    }
    /**
     * Runs without checking isSound, so it stops all MP3s and unlocks audio_play even when
     * startPlayMusic played nothing.
     */
    private void stopPlayMusic() {
        Utils.debug("CallService stopPlayMusic " + this);
        voipAndroidManager.stopAllMp3Files();
        musicPlaying = false;
        DeviceFactory.getDevice("audio_play").unlock();
    }
    @Override
    public void onActivityPause() {
        Utils.debug("CallService onActivityPause " + this);
            callService.stopCamera();
            String content = context_.getString(R.string.solrofen_nofity_content_video);
            String title = context_.getString(R.string.solrofen_notify_title_calling);
            notifyUtils
                    .sendTalkingNotification(context_, callService.getPeerId(),
                            title, content);
        sendVideoPauseOrResumeCommand(true);
        CallState.getInstance().setMyActivityActive(false);
    }
    @Override
    public void onActivityResume() {
        Utils.debug("CallService onActivityResume " + this);
        notifyUtils.cancelTalkingNotification();
        startCamera();
        sendVideoPauseOrResumeCommand(false);
        CallState.getInstance().setMyActivityActive(true);
    }

    @Override
    public String toString() {
        return "-StateCallWaitingAccept";
    }
    @Override
    public void onLiveReady() {
    }
    @Override
    public void serverAckCall(int major, String minor) {
        Utils.debug("CallService server received call");
    }
    @Override
    public void peerAckCall(int major, String minor) {
        Utils.debug("CallService peer received call");
    }
    @Override
    public void peerOffline(int major, String minor) {
        Utils.debug("CallService peer is offline,try push");
    }
    @Override
    public void onCommand(int cmd, JSONObject data) {
        int status = jsonUtils.getInt(data, "value");
        Utils.debugFormat("CallService onCommand type:%d value:%d %s", cmd, status, toString());
        switch (cmd) {
            // peer paused or resumed its video
            case 5:
                Utils.debugFormat("CallService stateCallWaitingAcceptHandler type TYPE_VIDEO_PAUSE");
                // value 0 marks the peer camera as manually closed and paused, and value 1 marks
                // it open and unpaused. Any other value, e.g. 2, sets pause and manual-close to
                // false and camera open to false.
                CallState.getInstance().setPeerManualCloseCamera(status == 0);
                callService.setPeerVideoPause(status == 0);
                CallState.getInstance().setPeerCameraOpen(status == 1);
                break;
            // peer status flags: bit 2 = silent, bit 1 = in a system call
            case 100:
                // Example status 3: bit 2 is set, so the silent tip is scheduled 20 s out, and bit
                // 1 is set, so the system-call toast shows now. Status 0 cancels any pending
                // silent tip.
                if ((2 & status) == 0) {
                    BackgroundExecutor.cancelAll(BACKGROUND_ID_DELAY_SHOW_SILIENCE, true);
                } else {
                    String peerSilienceTip = String.format(context_.getString(R.string.solrofen_tips_peer_is_silience), callService.getNickName());
                    delayShowTip(peerSilienceTip);
                    isPeerSlience = true;
                }
                if ((1 & status) > 0) {
                    toast(context_.getString(R.string.solrofen_tips_peer_is_systemcall));
                }
                break;
            // costume status
            case 200:
                // Whatever the value, this stops the local camera, marks it manually closed, and
                // reports a switch to voice.
                Utils.debug("CostumeStatusCommand " + status);
                callService.stopCamera();
                CallState.getInstance().setMyManualCloseCamera(true);
                eventSender.sendLivePeerSwitch2VoiceEvent();
                break;
            default:
                break;
        }
    }
    /**
     * Shows the tip after 20000 ms unless onLeave or a status without bit 2 cancels the task
     * first.
     */
    void delayShowTip(final String tip) {
        BackgroundExecutor.execute(() -> delayShowTip_(tip),
                BACKGROUND_ID_DELAY_SHOW_SILIENCE, 20000, "", BackgroundExecutor.ThreadType.CALCULATION);
    }
    void delayShowTip_(String tip) {
        Utils.debug("CallService peer is silence");
        toast(tip);
    }
    /**
     * Posts to the UI thread, because delayShowTip_ runs on a background CALCULATION thread.
     */
    void toast(String toast) {
        UiThreadExecutor.runTask(() -> toastUtils.toast(toast));
    }
}
