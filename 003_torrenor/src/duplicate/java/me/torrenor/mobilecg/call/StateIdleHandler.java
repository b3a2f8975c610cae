/*
 * Idle state of the call state machine. Incoming video calls, outgoing user calls, group video and
 * live video requests are handled here: each replaces or updates the shared CallState singleton,
 * sets fields on callService, and hands control to the next handler through callService.setState.
 * onEnter tears down what the previous call left behind and applies any pending voip config
 * change. onLeave clears frame tracking and sends a call-start event unless the next state is idle
 * too.
 */
package me.torrenor.mobilecg.call;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import me.torrenor.mobilecg.call.call.StateIncomingWaitHandler;
import me.torrenor.mobilecg.call.group.StateGroupJoiningHandler;
import me.torrenor.mobilecg.database.entity.ContactType;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.events.CallEventInfo;
import me.torrenor.mobilecg.handler.interfaces.VoipComplete;
import me.torrenor.mobilecg.model.CallInfo;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.sdk.UILogicHandler;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.Utils;

public class StateIdleHandler extends AbstractStateHandler {

    public StateIdleHandler(Context context) {
        super(context);
    }

    /**
     * Parsed from the body of the latest incoming call in videoIncoming and kept for later
     * readers.
     */
    public CallInfo callInfo;

    /**
     * Returns a new handler on every call; nothing is cached.
     */
    public static StateIdleHandler getInstance_(Context context) {
        return new StateIdleHandler(context);
    }

    @Override
    public void videoIncoming(int from, String dstId, byte[] body) {
        Utils.debug("CallService videoIncoming" + this);
        callService.updateNetwork();
        // Drops queued background work tagged "start_outcoming" before the incoming call is
        // handled.
        BackgroundExecutor.cancelAll("start_outcoming", true);
        // With no logged-in user the call is rejected at once and the handler stays idle.
        if (app.isLogout || TextUtils.isEmpty(configHandler.getUid())) {
            callService.rejectCall();
        } else {
            // A fresh CallState replaces the shared one first, so every setter below writes to the
            // new instance.
            CallState.newInstance(CallState.Status.Incoming);
            CallState.getInstance().setIncomingFromBackground(!systemStatus.isAppLive());
            callInfo = getCallInfo(body);
            CallState.getInstance().setMode(callInfo.getMode());
            CallState.getInstance().setIsCaller(false);
            callService.setFront(true);
            callService.setIncoming(true);
            callService.setPeerId(dstId);
            CallState.getInstance().setPeerId(dstId);
            CallState.getInstance().setStatus(CallState.Status.Incoming);
            app.isNewLive = true;
            getContactInfo(callInfo.getId());
            sendCallInfo(body);
            // flags: bit 0 = system call, bit 1 = no sound
            sendStatusCommand(100, (callService.isSystemCall()?1:0)|(isSound()?0:2));
            boolean isSystemCall = callService.isSystemCall();
            // System calls go to the notification-incoming handler. Other calls first run
            // callUtils.videoIncoming and then wait in the in-app incoming handler.
            if (isSystemCall) {
                callService.setState(callService.getNotificationIncomingHandler());
            } else {
                callUtils.videoIncoming();
                callService.setState(callService.getIncomingWaitHandler());
            }
        }
    }

    @Override
    public void onUserCall(CallEventInfo soures) {
        callService.updateNetwork();
        Utils.debugFormat("CallService onUserCall to:%s %s", soures.getFrom(), toString());
        // CallState must be recreated before doUserCall, because doUserCall writes the peer id
        // into CallState.getInstance().
        CallState.newInstance(CallState.Status.Calling);
        CallState.getInstance().setMode(soures.getMode());
        CallState.getInstance().setIsCaller(true);
        doUserCall(soures);
    }

    private void doUserCall(CallEventInfo source) {
        CallState.getInstance().setPeerId(source.getFrom());
        callService.setIncoming(false);
        callService.setStartFrom(source.getStartFrom());
        callService.setFront(true);
        callService.setPeerId(source.getFrom());
        getContactInfo(source.getFrom());
        // The wait-accept handler is made current before the call is placed.
        callService.setState(callService.getCallWaitAcceptHandler());
        callService.call(source.getFrom(), source);
        // Only calls started from "find" or "shortcut" also run callUtils.videoIncoming.
        if (source.getStartFrom().equals("find")
                || source.getStartFrom().equals("shortcut")) {
            callUtils.videoIncoming();
        }
    }

    /**
     * Looks up the contact for a uid and stores it in CallState only while that uid is still the
     * current peer. In videoIncoming the uid comes from the call body while the peer id is dstId;
     * if the two differ, nothing is stored.
     */
    public void getContactInfo(String from) {
        if (from == null) {
            Utils.debug("StateIdleHanlder getContactInfo uid null");
            return;
        }
        DuduContact contact = userHandler.getUserInfo(from, true, ContactType.STRANGER);
        if (from.equals(CallState.getInstance().getPeerId())) {
            CallState.getInstance().setContactInfo(contact);
        }
    }

    @Override
    public void onLiveSwitch() {
        super.onLiveSwitch();
        eventSender.sendCloseLiveEvent();
    }

    @Override
    public void onLiveReady() {

    }

    @Override
    public void onEnter(AbstractStateHandler lastState) {
        CallState.newInstance(CallState.Status.Idle);
        callService.resetRender();
        eventSender.sendCallEnd(lastState instanceof StateIncomingWaitHandler);
        callService.setMute(false);
        app.onProximityChangedNeedPowerLock(false);
        speakerHandler.changeSpeaker(false);
        // When callService is not flagged front, beauty and the video encoder are re-initialised
        // around setting the flag back to true, so the next call starts from the front setting.
        if (!callService.isFront()) {
            initBeauty();
            callService.setFront(true);
            initOrResetVideoEncoder();
        }
        systemStatus.resetLastFrame();
        callService.resetRender();
        // Config changes flagged during a call are applied here, and the flag is cleared so each
        // change is applied once.
        boolean configChanged = callService.isVoipConfigChanged();
        if (configChanged) {
            updateConfig();
            callService.setVoipConfigChanged(false);
        }
        callService.reset();
    }

    @Override
    public void onActivityPause() {

    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    /**
     * Returns false only when a UI handler exists, its chat activity is active, a single or group
     * chat is open, and the video preview is showing; any other case returns true.
     */
    private boolean needCloseCameraWhenExit() {
        UILogicHandler uiLogicHandler = CGSDKClientImpl.getInternalInstance().getUiLogicHandler();
        if (uiLogicHandler == null) {
            return true;
        }
        Class<? extends Activity> chatAcitivtyClass = uiLogicHandler.getActivityForChat();
        if ((!app.isActivityActive(chatAcitivtyClass)) || (!app.isChating() && !app.isChattingGroup())) {
            return true;
        }
        if (!systemStatus.isShowVideoPreview()) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    public void onLeave(AbstractStateHandler nextState) {
        // Idle-to-idle transitions do nothing, so they send no call-start event.
        if (nextState instanceof StateIdleHandler) {
            return;
        }
        systemStatus.resetLastFrame();
        callService.setHasFirstFrame(false);
        eventSender.sendCallStartEvent();
    }

    @Override
    public boolean onVoipConfigChanged() {
        // In the idle state the new config is applied at once, and true is returned.
        updateConfig();
        return true;
    }

    private void updateConfig() {
        Utils.debug("CallService update voip config");
        String config = configHandler.getUpdateConfig();
        // A null or empty config leaves everything unchanged.
        if (Utils.isNull(config)) {
            return;
        }
        Utils.debug("CallService voip config:" + config);
        try {
            voipAndroidManager.updateVoipConfig(config);
            // A running camera is stopped, and it is started again in onComplete so it picks up
            // the new config.
            if (cameraHandler.isActive()) {
                cameraHandler.stopCamera(new VoipComplete() {
                    @Override
                    public void onError(int code) {
                    }

                    @Override
                    public void onComplete() {
                        StateIdleHandler.this.startCamera();
                    }
                });
            }
        } catch (Exception e) {
            Utils.debug("CallService voip config fail:" + e.getMessage());
        }

    }

    @Override
    public void onStartup() {
        updateConfig();
    }

    @Override
    public void onGameEnter() {
        startCamera();
    }


    @Override
    public void onGameLeave() {
        Utils.debug("CallService onGameLeave " + this);
    }

    @Override
    public void startGroupVideo(String callRid, String region, int seq) {
        super.startGroupVideo(callRid, region, seq);
        // Starting a group call creates a new CallState and flags both start and join, then moves
        // to the group-create handler.
        CallState.newInstance(CallState.Status.GroupCalling);
        CallState.getInstance().setPeerId(callRid);
        callService.setCallingGroupId(callRid);
        callService.setContactInnerId(seq);
        callService.setCallingGroupRegion(region);
        callService.setIsStartVideoGroup(true);
        callService.setIsJoinGroupVideo(true);
        callService.setIncoming(false);
        callService.setFront(true);
        callService.setState(callService.getGroupCreateHandler());
    }

    @Override
    public void joinGroupVideo(String callRid, int seq) {
        super.joinGroupVideo(callRid, seq);
        // Unlike startGroupVideo, this keeps the current CallState and changes only its status.
        // Joining sets start=false and join=true.
        CallState.getInstance().setStatus(CallState.Status.GroupCalling);
        callService.setCallingGroupId(callRid);
        callService.setContactInnerId(seq);
        callService.setIsStartVideoGroup(false);
        callService.setIsJoinGroupVideo(true);
        callService.setState(StateGroupJoiningHandler.getInstance_(context_));
    }

    @Override
    public void watchGroupVideo(String callRid, int seq) {
        super.watchGroupVideo(callRid, seq);
        CallState.getInstance().setStatus(CallState.Status.GroupCalling);
        callService.setCallingGroupId(callRid);
        callService.setContactInnerId(seq);
        // Watching differs from joining only by join=false; both move to a joining handler.
        callService.setIsStartVideoGroup(false);
        callService.setIsJoinGroupVideo(false);
        callService.setState(StateGroupJoiningHandler.getInstance_(context_));
    }

    public String toString() {
        return "-StateIdle";
    }

    @Override
    public void onCameraStatusChanged(boolean active, boolean useFrontCamera) {
        Utils.debug("CallService - noop onCameraStatusChanged:" + active + " " + this);
    }

    @Override
    public void startLiveVideoCall() {
        super.startLiveVideoCall();
        // The base class is called first, then the state moves to the create-live handler;
        // joinLiveVideo below follows the same order.
        callService.setState(callService.getCreateLiveHandler());
    }

    @Override
    public void joinLiveVideo(String roomId) {
        super.joinLiveVideo(roomId);
        callService.setState(callService.getJoinLivingHandler());
    }
}
