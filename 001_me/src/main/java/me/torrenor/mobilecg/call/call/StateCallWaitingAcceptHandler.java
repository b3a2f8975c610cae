/*
 * Drives an outgoing call while the local user waits for the peer to answer. onEnter starts the
 * ringback tone, the TCP and 2G warnings and the CALLING event. Peer refusals, hangups, busy
 * signals and local cancels record a missed-call message and pass control to the waiting-close or
 * idle handler through callService.setState, while accept callbacks pass it to the
 * incoming-wait-connect handler. The shared CallState singleton carries mode, camera and caller
 * flags on to later handlers. onLeave cancels the delayed background tasks and stops the ringback,
 * tearing down what onEnter started.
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
import me.torrenor.mobilecg.sdk.CGSDKClient;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.UiThreadExecutor;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.voip.VoipAndroid;

import org.json.JSONObject;

public class StateCallWaitingAcceptHandler extends AbstractStateHandler {
    /**
     * Task ids under which delayed work is registered with BackgroundExecutor, so onTcpConnected,
     * onLeave and the silence command can cancel it by id.
     */
    private static final String BACKGROUND_ID_DELAY_SHOW_SILIENCE = "delay_show_silience";
    static final String BACKGROUND_ID_DELAY_SHOW_TCP_CONNECTING = "delay5sShowTcpNotConnected";
    /**
     * True from onEnter until onLeave.
     */
    boolean isAlive = true;
    /**
     * Snapshot of TCP state taken in onEnter; onTcpDisconnected reads it to decide whether a new 5
     * s check is needed.
     */
    boolean isTcpConnected = false;
    boolean musicPlaying = false;
    Vibrator vibrator;
    /**
     * Set when a command of type 100 carries bit 2 in its value.
     */
    boolean isPeerSlience = false;

    public StateCallWaitingAcceptHandler(Context context) {
        super(context);
        init_();
    }


    private void init_() {
        vibrator = (Vibrator) context_.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Each call builds a new handler, so callers holding different instances do not share these
     * flags.
     */
    public static StateCallWaitingAcceptHandler getInstance_(Context context) {
        return new StateCallWaitingAcceptHandler(context);
    }

    @Override
    public void onEnter(AbstractStateHandler handler) {
        // Stopping and then restarting all playing video messages resets their playback as the
        // call begins.
        voipAndroidManager.stopAllPlayingVideoMessage();
        voipAndroidManager.restartAllPlayingVideoMessage();
        CallState.getInstance().setStatus(CallState.Status.Calling);
        isAlive = true;
        startPlayMusic();
        bubbleClickCount = 0;
        // If TCP is already down on entry, the 5 s check is scheduled here. The snapshot on the
        // next line then stops onTcpDisconnected from scheduling a second check for the same
        // outage.
        if (!systemStatus.isTcpConnected()) {
            delay5sShowTcpNotConnected();
        }
        isTcpConnected = systemStatus.isTcpConnected();
        if (networkUtils.is2GNetWork()) {
            show2GNetworkTips();
        }
        callUtils.requestCallFromOtherActivity(callService.getPeerId());
        sendCallEvent(CGSDKClient.CallEvent.CALLING);
    }

    /**
     * The toast is posted to the UI thread because callers of this method may run off it.
     */
    void show2GNetworkTips() {
        UiThreadExecutor.runTask(new Runnable() {
            @Override
            public void run() {
                show2GNetworkTips_();
            }
        });
    }

    void show2GNetworkTips_() {

        toastUtils.toastCostumeWaiting(
                app.getString(R.string.solrofen_tips_2g));
    }

    void delay5sShowTcpNotConnected() {
        // Runs the check after 5000 ms under the shared id, so a reconnect or leaving the state
        // can cancel it before it fires.
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                delay5sShowTcpNotConnected_();
            }
        }, BACKGROUND_ID_DELAY_SHOW_TCP_CONNECTING, 5 * 1000L, "",
                BackgroundExecutor.ThreadType.CALCULATION);
    }

    void delay5sShowTcpNotConnected_() {
        // Re-reads the live TCP state when the delay ends, so the broadcast is only sent if the
        // link is still down at that moment.
        if (!systemStatus.isTcpConnected()) {
            LocalBroadcastManager.getInstance(context_).sendBroadcast(
                    new Intent("live.tcp.disconnected"));
        }
    }

    @Override
    public void onTcpDisconnected() {
        // Only reacts when the link was up on entry; if it was down, onEnter has already scheduled
        // the check.
        if (isTcpConnected) {
            delay5sShowTcpNotConnected();
        }
    }

    @Override
    public void onTcpConnected() {
        BackgroundExecutor.cancelAll(BACKGROUND_ID_DELAY_SHOW_TCP_CONNECTING,
                true);
    }

    @Override
    public void userHangup() {
        Utils.debug("CallService user huangup " + this);
        sendCallEvent(CGSDKClient.CallEvent.CALL_CANCEL);
        playBeep(R.raw.sound_reject);
        LocalBroadcastManager.getInstance(context_).sendBroadcast(
                new Intent("live.cancel.call"));

        addCallMessage(buildNormalMessage().setMissed(true)
                .setIncoming(false).setUnReadPlusOne(false)
                .setReason(app.getString(R.string.solrofen_call_tip_cancel)));
        notifyUtils.cancelTalkingNotification();
        callService.setState(callService.getWaitingCloseHandler());
        callService.cancelCall();
        unregisterPickupDetector();
    }

    @Override
    public void onSystemCallStart() {
        Utils.debug("CallService onSystemCallStart " + this);
        addCallMessage(buildNormalMessage().setMissed(true).setIncoming(false).setUnReadPlusOne(false));
        notifyUtils.cancelTalkingNotification();
        callService.setState(callService.getIdleStateHandler());
        callService.cancelCall();
        unregisterPickupDetector();
        LocalBroadcastManager.getInstance(context_).sendBroadcast(
                new Intent("system.call.hungup"));
    }


    @Override
    public void hangup(int reason, String msg) {
        Utils.debug("CallService hangup " + this);
        callService.cancelCall();
        playBeep(R.raw.sound_reject);
        addCallMessage(buildNormalMessage().setMissed(true)
                .setIncoming(false).setUnReadPlusOne(false)
                .setReason(app.getString(R.string.solrofen_call_tip_cancel)));

        callService.setState(callService.getWaitingCloseHandler());
        eventSender.sendCallTimeoutHangupEvent(reason);
        notifyUtils.cancelTalkingNotification();
        unregisterPickupDetector();
        sendCallEvent(CGSDKClient.CallEvent.CALL_HANGUP);
    }

    @Override
    public void busy(int reason, String msg) {
        Utils.debug("CallService busy " + this);
        addCallMessage(buildNormalMessage().setMissed(true)
                .setIncoming(false).setUnReadPlusOne(false)
                .setReason(app.getString(R.string.solrofen_call_tip_busy)));
        callService.setState(callService.getWaitingCloseHandler());

        eventSender.sendLiveCallBusyEvent();
        notifyUtils.cancelTalkingNotification();

        unregisterPickupDetector();
        sendCallEvent(CGSDKClient.CallEvent.CALL_BUSY);
    }

    @Override
    public void bubbleClick() {
        bubbleClickCount++;
    }

    @Override
    public void reject(int reason, String msg) {
        Utils.debug("CallService reject " + this);
        playBeep(R.raw.sound_reject);
        addCallMessage(buildNormalMessage().setMissed(true)
                .setIncoming(false).setUnReadPlusOne(false)
                .setReason(app.getString(R.string.solrofen_call_tip_reject)));

        eventSender.sendLiveRejectByOtherEvent(CallState.getInstance()
                .getMode());
        callService.setState(callService.getWaitingCloseHandler());
        notifyUtils.cancelTalkingNotification();
        unregisterPickupDetector();
        sendCallEvent(CGSDKClient.CallEvent.CALL_HANGUP);
    }


    @Override
    public void videoAccept(int reason, String msg, byte[] bytes) {
        Utils.debug("CallService videoAccept " + this);
        sendCallInfo(bytes);
        sendCallEvent(CGSDKClient.CallEvent.CALL_ACCEPTED);
        callService.setState(callService.getIncomingWaitConnectHandler());
        vibrator.vibrate(300L);
    }

    @Override
    public void audioAccept(int reason, String msg, byte[] bytes) {
        super.audioAccept(reason, msg, bytes);
        activeVideoEncoder(false);
        sendCallInfo(bytes);
        callService.stopCamera();
        CallState.getInstance().setMyCameraOpen(false);
        CallState.getInstance().setPeerCameraOpen(false);
        callService.setState(callService.getIncomingWaitConnectHandler());
        eventSender.sendLivePeerSwitch2VoiceEvent();
        CallState.getInstance().setVideoCall(false);
    }


    @Override
    public void groupAccept(int reason, String msg, byte[] bytes) {
        Utils.debug("CallService groupAccept " + this);
        sendCallInfo(bytes);
        callService.setState(callService.getIncomingWaitConnectHandler());
        CallState.getInstance().setVideoCall(true);
        vibrator.vibrate(300L);
    }

    @Override
    public void callAcceptTogether(int reason, String msg, byte[] bytes) {
        Utils.debug("CallService callAcceptTogether " + this);
        sendCallInfo(bytes);
        sendCallEvent(CGSDKClient.CallEvent.CALL_ACCEPTED);
        callService.setPeerId(msg);
        CallState.getInstance().setIsCaller(isCaller(msg));
        if (!CallState.getInstance().isMaster(configHandler.getUid())) {
            setGameInfo();
        }
        callService.setState(callService.getIncomingWaitConnectHandler());
        CallState.getInstance().setTogether(true);
        CallState.getInstance().setVideoCall(true);
        vibrator.vibrate(300L);
    }

    /**
     * Plain String comparison: uid "200" and msg "100" give true. The order is lexicographic, not
     * numeric, so uid "9" against msg "10" is also true.
     */
    private boolean isCaller(String msg) {
        return configHandler.getUid().compareTo(msg) > 0;
    }


    @Override
    public void videoIncoming(int reason, String msg, byte[] bytes) {
        Utils.debugFormat("CallService videoIncoming from:%s %s", msg, toString());
        // If it comes from the peer being called, both sides rang each other, so the call is
        // accepted at once and marked as together.
        if (msg.equals(callService.getPeerId())) {// auto accept
            Utils.debug("CallService auto accept " + this);
            sendCallInfo(bytes);
            CallState.getInstance().setIsCaller(false);
            sendCallEvent(CGSDKClient.CallEvent.CALL_ACCEPTED);
            callService.setPeerId(msg);
            stopPlayMusic();
            CallState.getInstance().setTogether(true);
            setGameInfo();
            callService.setState(callService.getIncomingWaitConnectHandler());
            callService.acceptCall();
            vibrator.vibrate(300L);
        } else {// auto busy
            // Otherwise the newcomer gets busy and a MISSED_CALL event, and the original peer is
            // dialed again with the last call event.
            Utils.debug("CallService auto busy " + this);
            callService.busyCall();
            sendCallEvent(CGSDKClient.CallEvent.MISSED_CALL, null, getCallInfo(bytes), callService.getRoomId());
            // call the original peer again
            callService.call(callService.getPeerId(), callService.getLastCallEvent());
        }
    }

    /**
     * The proximity power lock is released only when the call is in video mode.
     */
    private void unregisterPickupDetector() {
        if (CallState.getInstance().isVideoMode()) {
            app.onProximityChangedNeedPowerLock(false);
        }
    }

    @Override
    public void onLeave(AbstractStateHandler handler) {
        voipAndroidManager.restartAllPlayingVideoMessage();
        isAlive = false;
        BackgroundExecutor.cancelAll(BACKGROUND_ID_DELAY_SHOW_TCP_CONNECTING,
                true);
        BackgroundExecutor.cancelAll(BACKGROUND_ID_DELAY_SHOW_SILIENCE, true);
        stopPlayMusic();
    }

    /**
     * Plays the ringback in a loop only when isSound() allows it, and locks the "audio_play"
     * device while it plays; stopPlayMusic unlocks it.
     */
    private void startPlayMusic() {
        Utils.debug("CallService startPlayMusic " + this);
        // -2: no outgoing ringtone
        if (Constant.OUTGOING_RINGTONE == -2) {
            return;
        }
        if (isSound()) {
            voipAndroidManager.stopAllMp3Files();
            // -1: default ringback tone
            voipAndroidManager.playMp3File(
                    Constant.OUTGOING_RINGTONE == -1 ? R.raw.ringback
                            : Constant.OUTGOING_RINGTONE, true, true, false, VoipAndroid.MP3_TYPE.MUSIC);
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
     * Skipped entirely when the outgoing ringtone is off, matching startPlayMusic, which never
     * started anything in that case.
     */
    private void stopPlayMusic() {
        Utils.debug("CallService stopPlayMusic " + this);
        if (Constant.OUTGOING_RINGTONE == -2) {
            return;
        }
        voipAndroidManager.stopAllMp3Files();
        musicPlaying = false;
        DeviceFactory.getDevice("audio_play").unlock();
    }

    @Override
    public void onActivityPause() {
        Utils.debug("CallService onActivityPause " + this);
        callService.stopCamera();
        String content = context_
                .getString(R.string.solrofen_nofity_content_video);
        String title = context_.getString(R.string.solrofen_notify_title_calling);
        notifyUtils.sendTalkingNotification(context_,
                callService.getPeerId(), title, content);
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
    public void serverAckCall(int reason, String msg) {
        Utils.debug("CallService server received call");
    }

    @Override
    public void peerAckCall(int reason, String msg) {
        Utils.debug("CallService peer received call");
    }

    @Override
    public void peerOffline(int reason, String msg) {
        Utils.debug("CallService peer is offline,try push");
    }

    @Override
    public void onLiveReady() {
    }

    @Override
    public void onCommand(int type, JSONObject content) {
        int value = jsonUtils.getInt(content, "value");
        Utils.debugFormat("CallService onCommand type:%d value:%d %s", type, value, toString());
        switch (type) {
            case 5: {
                Utils.debugFormat("CallService stateCallWaitingAcceptHandler type TYPE_VIDEO_PAUSE");
                // A value of 0 marks the peer camera as manually closed and the peer video as
                // paused, while 1 marks the camera open.
                CallState.getInstance().setPeerManualCloseCamera(value == 0);
                callService.setPeerVideoPause(value == 0);
                CallState.getInstance().setPeerCameraOpen(value == 1);
                break;
            }
            case 200: {
                Utils.debug("CostumeStatusCommand " + value);
                // The local camera is stopped and flagged as manually closed, and listeners are
                // told the call switched to voice.
                callService.stopCamera();
                CallState.getInstance().setMyManualCloseCamera(true);
                eventSender.sendLivePeerSwitch2VoiceEvent();
                break;
            }
            case 100: {
                // Bit 2 of value selects the branch: value 3 or 2 reports PEER_SILENCE and sets
                // isPeerSlience, while value 1 or 0 cancels any pending silence task.
                if ((value & 2) == 0) {
                    BackgroundExecutor.cancelAll(BACKGROUND_ID_DELAY_SHOW_SILIENCE, true);
                } else {
                    sendCallEvent(CGSDKClient.CallEvent.PEER_SILENCE);
                    isPeerSlience = true;
                }
                break;
            }
        }
    }

}
