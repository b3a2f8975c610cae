/*
 * Acts as the resting state of the call state machine and turns the first event of a session into
 * the matching next state. Incoming calls, outgoing calls, starting, joining or watching group
 * video, and starting or joining live video each record their details on the shared call service
 * and CallState, then hand over with callService.setState. Entering this state winds down the
 * previous session and applies any pending voip config; leaving it for another state clears the
 * first-frame markers and sends the call-start event.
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
import me.torrenor.mobilecg.sdk.CGSDKClient;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.sdk.UILogicHandler;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.Utils;

public class StateIdleHandler extends AbstractStateHandler {

    public StateIdleHandler(Context context) {
        super(context);
    }

    /**
     * Returns a new handler on each call rather than a shared one.
     */
    public static StateIdleHandler getInstance_(Context context) {
        return new StateIdleHandler(context);
    }

    /**
     * Parsed from the extra bytes of the latest incoming call; only videoIncoming assigns it.
     */
    public CallInfo callInfo;


    @Override
    public void videoIncoming(int mode,String contactId, byte[] extra) {

        Utils.debug("CallService videoIncoming" + this);
        callService.updateNetwork();
        callService.resetCallInfo();
        BackgroundExecutor.cancelAll("start_outcoming", true);
        // A logged-out app or a missing user id rejects the call and returns before CallState is
        // rebuilt or the state changes.
        if (app.isLogout || TextUtils.isEmpty(configHandler.getUid())) {
            callService.rejectCall();
            return;
        }
        // CallState is rebuilt for this call, so every setter below writes into the new instance.
        CallState.newInstance(CallState.Status.Incoming);
        CallState.getInstance().setIncomingFromBackground(!systemStatus.isAppLive());
        callInfo = getCallInfo(extra);
        CallState.getInstance().setMode(callInfo.getMode());
        CallState.getInstance().setIsCaller(false);
        callService.setFront(true);
        callService.setIncoming(true);
        callService.setPeerId(contactId);
        CallState.getInstance().setPeerId(contactId);
        CallState.getInstance().setStatus(CallState.Status.Incoming);
        app.isNewLive = true;
        getContactInfo(callInfo.getId());
        sendCallInfo(extra);

        // Packs two flags into the status of command 100: bit 0 for a system call, bit 1 when
        // isSound() is false; e.g. a system call with sound off gives 1 | 2 = 3, a normal call
        // with sound on gives 0.
        int status = (callService.isSystemCall() ? 1 : 0) | (isSound() ? 0 : 2);
        sendStatusCommand(100, status);
        boolean systemCall = callService.isSystemCall();
        // During a system call the incoming call is shown only as a notification with accept and
        // reject; otherwise the app rings itself and waits for the user to answer.
        if (systemCall) {
            callService.setState(callService.getNotificationIncomingHandler());
            return;
        }
        callService.setState(callService.getIncomingWaitHandler());
    }

    @Override
    public void onUserCall(CallEventInfo event) {
        callService.updateNetwork();
        Utils.debugFormat("CallService onUserCall to:%s %s", event.getFrom(), toString());
        // A fresh CallState marks this side as caller before doUserCall stores the peer.
        CallState.newInstance(CallState.Status.Calling);
        CallState.getInstance().setMode(event.getMode());
        CallState.getInstance().setIsCaller(true);
        doUserCall(event);
    }


    /**
     * Order matters: the peer id goes into CallState before getContactInfo, because the lookup
     * stores the contact only when its id equals that peer id, and the contact is read back right
     * after for setLastCallContact; the wait-accept handler is set before call() runs.
     */
    private void doUserCall(CallEventInfo event) {
        callService.resetCallInfo();
        CallState.getInstance().setPeerId(event.getFrom());
        callService.setIncoming(false);
        callService.setFront(true);
        callService.setPeerId(event.getFrom());
        getContactInfo(event.getFrom());
        callService.setLastCallContact(CallState.getInstance().getContactInfo());
        callService.initCallingCallInfo(event.getExtra());
        callService.setState(callService.getCallWaitAcceptHandler());
        callService.call(event.getFrom(), event);
    }

    /**
     * Looks the user up through userHandler and saves the result in CallState only when the id
     * equals CallState's peer id; a null id is logged and ignored. In videoIncoming the id comes
     * from callInfo while the peer id is the contactId argument, so the contact is stored only
     * when the two match.
     */
    public void  getContactInfo(String id) {
        if(id == null){
            Utils.debug("StateIdleHanlder getContactInfo uid null");
            return;
        }
        DuduContact duduContact = userHandler.getUserInfo(id, true, ContactType.STRANGER);
        String peerId = CallState.getInstance().getPeerId();
        if(id.equals(peerId)){
            CallState.getInstance().setContactInfo(duduContact);
        }

    }

    @Override
    public void onLiveSwitch() {
        super.onLiveSwitch();
        // Sends the close-live event after the superclass handling.
        eventSender.sendCloseLiveEvent();
    }

    @Override
    public void onLiveReady() {

    }

    /**
     * The call-end event is flagged when the previous state was the incoming-wait handler; speaker
     * and mute are reset and the loudspeaker setting turned on.
     */
    @Override
    public void onEnter(AbstractStateHandler prev) {
        callService.clearLastFrames();
        CallState.newInstance(CallState.Status.Idle);
        eventSender.sendCallEnd(prev instanceof StateIncomingWaitHandler);
        callService.setMute(false);
        app.onProximityChangedNeedPowerLock(false);
        speakerHandler.changeSpeaker(false);
        configHandler.setIsLoudSpeaker(true);
        // A service that is not in front gets beauty and the video encoder reinitialised, then is
        // set in front again.
        if (!callService.isFront()) {
            initBeauty();
            callService.setFront(true);
            initOrResetVideoEncoder();
        }
        systemStatus.resetLastFrame();
        // A config change that arrived during the session is applied here and the flag cleared,
        // just before callService.reset() finishes the wind-down.
        if (callService.isVoipConfigChanged()) {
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

    private boolean needCloseCameraWhenExit() {
        UILogicHandler uiLogicHandler = CGSDKClientImpl.getInternalInstance().getUiLogicHandler();
        if (uiLogicHandler != null) {
            Class<? extends Activity> chatAcitivtyClass = uiLogicHandler.getActivityForChat();
            if (app.isActivityActive(chatAcitivtyClass)) {
                if (app.isChating() || app.isChattingGroup()) {
                    if (systemStatus.isShowVideoPreview()) {
                        return false;
                    }
                    return true;
                }
            }
        }
        return true;
    }

    @Override
    public void onLeave(AbstractStateHandler next) {
        // Leaving for any StateIdleHandler instance does nothing; any other next state clears the
        // last frame and the first-frame flag before the call-start event is sent.
        if (next instanceof StateIdleHandler) {
            return;
        }
        systemStatus.resetLastFrame();
        callService.setHasFirstFrame(false);

        eventSender.sendCallStartEvent();
    }


    @Override
    public boolean onVoipConfigChanged() {
        updateConfig();
        return true;
    }

    /**
     * Does nothing when no update config is stored. Otherwise it applies the config to voip, and
     * if the camera is active it stops it and restarts it from the stop callback, so the restart
     * waits for the stop to complete. On a stop error no restart is attempted, and any exception
     * is only logged.
     */
    private void updateConfig() {
        Utils.debug("CallService update voip config");
        String updateConfig = configHandler.getUpdateConfig();
        if (Utils.isNull(updateConfig)) {
            return;
        }
        Utils.debug("CallService voip config:" + updateConfig);
        try {
            voipAndroidManager.updateVoipConfig(updateConfig);
            if (cameraHandler.isActive()) {
                cameraHandler.stopCamera(new VoipComplete() {
                    @Override
                    public void onComplete() {
                        startCamera();
                    }

                    @Override
                    public void onError(int code) {
                    }
                });
            }
        } catch (Exception e) {
            Utils.debug("CallService voip config fail:" + e.getMessage());
        }
    }

    @Override
    public void onStartup() {
        // Applies any stored voip config when the app starts up.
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

    /**
     * Rebuilds CallState as GroupCalling with the group as peer, stores group id, scene id (as
     * contact inner id) and region, and sets both start and join flags before moving to the
     * group-create handler.
     */
    @Override
    public void startGroupVideo(String from,String sceneRegion,int sceneId) {
        super.startGroupVideo(from, sceneRegion, sceneId);
        CallState.newInstance(CallState.Status.GroupCalling);
        CallState.getInstance().setPeerId(from);
        callService.setCallingGroupId(from);
        callService.setContactInnerId(sceneId);
        callService.setCallingGroupRegion(sceneRegion);
        callService.setIsStartVideoGroup(true);
        callService.setIsJoinGroupVideo(true);
        callService.setIncoming(false);
        callService.setFront(true);
        callService.setState(callService.getGroupCreateHandler());
    }

    /**
     * Unlike startGroupVideo, updates the status on the existing CallState instead of rebuilding
     * it, leaves the incoming and front flags as they are, and moves to a new
     * StateGroupJoiningHandler.
     */
    @Override
    public void joinGroupVideo(String from, int sceneId) {
        super.joinGroupVideo(from, sceneId);
        CallState.getInstance().setStatus(CallState.Status.GroupCalling);
        callService.setCallingGroupId(from);
        callService.setContactInnerId(sceneId);
        callService.setIsStartVideoGroup(false);
        callService.setIsJoinGroupVideo(true);
        callService.setState(StateGroupJoiningHandler.getInstance_(context_));

    }

    /**
     * Same as joinGroupVideo except the join flag is false, which is the only thing telling the
     * joining handler that this side watches rather than joins.
     */
    @Override
    public void watchGroupVideo(String from, int sceneId) {
        super.watchGroupVideo(from, sceneId);
        CallState.getInstance().setStatus(CallState.Status.GroupCalling);
        callService.setCallingGroupId(from);
        callService.setContactInnerId(sceneId);
        callService.setIsStartVideoGroup(false);
        callService.setIsJoinGroupVideo(false);
        callService.setState(StateGroupJoiningHandler.getInstance_(context_));
    }

    public String toString() {
        return "-StateIdle";
    }

    @Override
    public void onCameraStatusChanged(boolean isAvailable, boolean isCameraChanged) {
        Utils.debug("CallService - noop onCameraStatusChanged:" + isAvailable + " " + this);
    }

    @Override
    public void startLiveVideoCall() {
        // Superclass handling runs before switching to the create-live handler; joinLiveVideo
        // below follows the same order with the join-living handler.
        super.startLiveVideoCall();
        callService.setState(callService.getCreateLiveHandler());
    }

    @Override
    public void joinLiveVideo(String channelId) {
        super.joinLiveVideo(channelId);
        callService.setState(callService.getJoinLivingHandler());
    }
}
