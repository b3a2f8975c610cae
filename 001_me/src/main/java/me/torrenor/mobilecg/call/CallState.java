/*
 * Holds the state of one call in a single shared instance: status, two UserState records for the
 * local user and the peer, peer identity and contact data, room and scene ids, and a list of
 * ActivityResult. newInstance replaces the shared instance, so any code still holding the old
 * object keeps reading its old values, while getInstance lazily creates an Idle one. Setters whose
 * values change what is drawn also raise drawChange. Only the status accessors and the two static
 * methods are synchronized, and the other fields are read and written without locking.
 */
package me.torrenor.mobilecg.call;

import java.util.ArrayList;
import java.util.List;

import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.model.ActivityResult;
import me.torrenor.mobilecg.model.CallInfo;
import me.torrenor.mobilecg.net.protocol.VideoSceneInfo;
import me.torrenor.mobilecg.util.Utils;

public class CallState {

    /**
     * Set only by newInstance; both static methods lock on the CallState class, so swaps of this
     * reference cannot interleave.
     */
    private static CallState instance;
    private boolean showMeInBig = true;
    private UserState myState = new UserState();
    private UserState peerState = new UserState();
    private Status status = Status.Idle;
    private boolean firstVideoReceived = false;
    /**
     * Starts true and is raised by setters that affect the display, such as status, peer pickup,
     * camera, activity, peer earphone and first-video changes.
     */
    private boolean drawChange = true;
    private String peerId;
    private DuduContact contactInfo;
    private CallInfo peerCallInfo;
    private boolean mute = false;
    private boolean connBad = false;
    /**
     * Two independent ids; setting one never touches the other.
     */
    private String roomId, tempRoomId;
    private String sceneId;
    private VideoSceneInfo videoSceneInfo;
    private String mode;
    private boolean isCaller;
    private boolean together = false;
    private boolean groupVideoFrontCamera = true;
    private boolean incomingFromBackground;
    private boolean peerUserFrontCamera = true;

    /**
     * Ids in this list stay unique because entries are added only through getActivityResult, which
     * searches before adding.
     */
    private List<ActivityResult> activityResults = new ArrayList<ActivityResult>();
    private boolean videoCall = true;
    private boolean isScreenShare;

    public boolean isFirstVideoReceived() {
        return firstVideoReceived;
    }

    public void setFirstVideoReceived(boolean firstVideoReceived) {
        this.firstVideoReceived = firstVideoReceived;
        drawChange = true;
    }

    /**
     * Status accessors lock on this instance, so a status written on one thread is seen by the
     * next synchronized read on another.
     */
    public synchronized Status getStatus() {
        return status;
    }

    public synchronized boolean isStatus(Status status) {
        return this.status == status;
    }

    public synchronized void setStatus(Status status) {
        Utils.debug("CallService setStatus " + status);
        drawChange = true;
        this.status = status;
    }

    /**
     * Always installs a fresh object with every other field at its default, then sets only status
     * before returning it.
     */
    public static synchronized CallState newInstance(Status status) {
        instance = new CallState();
        instance.status = status;
        return instance;
    }

    /**
     * Creates an Idle instance on the first call only; later calls return whatever newInstance
     * last installed.
     */
    public static synchronized CallState getInstance() {
        if (instance == null) {
            return newInstance(Status.Idle);
        }
        return instance;
    }

    public boolean isTogether() {
        return together;
    }

    /**
     * Private, so objects come only from newInstance or getInstance.
     */
    private CallState() {

    }

    /**
     * Unlike setPeerPickup, this does not raise drawChange, because local pickup is not treated as
     * a display change.
     */
    public void setMyPickup(boolean pickup) {
        this.myState.pickup = pickup;
    }

    public boolean isMyPickup() {
        return this.myState.pickup;
    }

    public void setPeerPickup(boolean pickup) {
        drawChange = true;
        this.peerState.pickup = pickup;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public boolean isPeerPickup() {
        return this.peerState.pickup;
    }

    public boolean isShowMeInBig() {
        return showMeInBig;
    }

    public void setShowMeInBig(boolean showMeInBig) {
        Utils.debug("CallService setShowMeInBig " + showMeInBig);
        this.showMeInBig = showMeInBig;
        drawChange = true;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public boolean isVoiceCall() {
        return !isVideoCall();
    }

    public void setVideoCall(boolean videoCall) {
        Utils.debug("CallService videoCall " + videoCall);
        this.videoCall = videoCall;
    }

    public void setMySystemCall(boolean systemCall) {
        this.myState.systemCall = systemCall;
    }

    public void setPeerStateCall(boolean systemCall) {
        this.peerState.systemCall = systemCall;
        drawChange = true;
    }

    public boolean isMySystemCall() {
        return this.myState.systemCall;
    }

    public boolean isPeerSystemCall() {
        return this.peerState.systemCall;
    }

    public void setMyCameraOpen(boolean cameraOpen) {
        this.myState.cameraOpen = cameraOpen;
        drawChange = true;
    }

    public void setPeerCameraOpen(boolean cameraOpen) {
        this.peerState.cameraOpen = cameraOpen;
        drawChange = true;
    }

    public boolean isMyCameraOpen() {
        return this.myState.cameraOpen;
    }

    public boolean isPeerCameraOpen() {
        return this.peerState.cameraOpen;
    }

    public boolean isMyVideoChat() {
        return this.myState.videoChat;
    }

    public boolean isPeerVideoChat() {
        return this.peerState.videoChat;
    }

    public void setMyVideoChat(boolean isVideoChat) {
        this.myState.videoChat = isVideoChat;
    }

    public void setPeerVideoChat(boolean isVideoChat) {
        this.peerState.videoChat = isVideoChat;
    }

    /**
     * Depends only on the peer's videoChat flag; the local flag has no effect.
     */
    public boolean needSendLowQualityVideo() {
        if (peerState.videoChat) {
            return true;
        }
        return false;
    }

    public void setMyManualCloseCamera(boolean close) {
        myState.manualCloseCamera = close;
        drawChange = true;
    }

    public void setPeerManualCloseCamera(boolean close) {
        peerState.manualCloseCamera = close;
        drawChange = true;
    }

    public boolean isMyManualCloseCamera() {
        return myState.manualCloseCamera;
    }

    public boolean isPeerManualCloseCamera() {
        return peerState.manualCloseCamera;
    }

    public void setMyActivityActive(boolean active) {
        this.myState.activityAcive = active;
        drawChange = true;
    }

    public void setPeerActivityActive(boolean active) {
        this.peerState.activityAcive = active;
        drawChange = true;
    }

    public boolean isMyActivityActive() {
        return this.myState.activityAcive;
    }

    public boolean isPeerActivityActive() {
        return this.peerState.activityAcive;
    }
    public void setMyEarphone(boolean on) {
        this.myState.earphone = on;
    }

    public void setPeerEarphone(boolean on) {
        this.peerState.earphone = on;
        drawChange = true;
    }

    public CallInfo getPeerCallInfo() {
        return peerCallInfo;
    }

    /**
     * With no peer CallInfo yet, the caller's defaultValue is the answer; otherwise
     * CallInfo.versionIsBigger decides.
     */
    public boolean isVersionBigger(String version, boolean defaultValue) {
        if (peerCallInfo == null) {
            return defaultValue;
        }

        return peerCallInfo.versionIsBigger(version);
    }

    public void setPeerCallInfo(CallInfo peerCallInfo) {
        this.peerCallInfo = peerCallInfo;
    }

    public boolean isMyEarphone() {
        return myState.earphone;
    }

    public boolean isPeerEarphone() {
        return peerState.earphone;
    }

    /**
     * Both conditions must hold: a peer camera flagged open but no first frame received gives
     * false.
     */
    public boolean isPeerShowVideo(){
        return isPeerCameraOpen() && isFirstVideoReceived();
    }

    public synchronized boolean isNotStatus(Status status) {
        return this.status != status;
    }

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public void setContactInfo(DuduContact peerContact) {
        this.contactInfo = peerContact;
    }

    public DuduContact getContactInfo() {
        return contactInfo;
    }

    /**
     * Falls back in order: contact show name, then the peer CallInfo nickname, then the empty
     * string.
     */
    public String getNickName() {
        if (contactInfo != null) {
            return contactInfo.getShowName();
        } else if (getPeerCallInfo() != null) {
            return getPeerCallInfo().getNickname();
        } else {
            return "";
        }
    }

    /**
     * Returns null when there is no contact, whereas getMobile and getCountryCode return "" in
     * that case.
     */
    public String getPeerAvatar() {
        return contactInfo == null ? null : contactInfo.getAvatarUrl();
    }

    public String getMobile() {
        return contactInfo == null ? "" : contactInfo.getMobile();
    }

    public String getCountryCode() {
        return contactInfo == null ? "" : contactInfo.getCountryCode();
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean isConnBad() {
        return connBad;
    }

    public void setConnBad(boolean isConnBad) {
        this.connBad = isConnBad;
    }

    /**
     * WaitingClose counts as idle along with Idle; for example, Finishing gives true here and
     * false from isIdle.
     */
    public synchronized boolean isNotIdle() {
        return status != Status.Idle && status != Status.WaitingClose;
    }

    public synchronized boolean isIdle() {
        return status == Status.Idle || status == Status.WaitingClose;
    }

    public String getSceneId() {
        return sceneId;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    public VideoSceneInfo getVideoSceneInfo() {
        return videoSceneInfo;
    }

    public void setVideoSceneInfo(VideoSceneInfo videoSceneInfo) {
        this.videoSceneInfo = videoSceneInfo;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public boolean isCaller() {
        return isCaller;
    }

    public void setIsCaller(boolean isCaller) {
        this.isCaller = isCaller;
    }

    public void setTogether(boolean together) {
        this.together = together;
    }

    /**
     * The literal is the receiver, so a null mode gives false instead of throwing; only exactly
     * "V" gives true.
     */
    public boolean isVideoMode() {
        return "V".equals(mode);
    }

    public void setGroupVideoFrontCamera(boolean groupLineVideoFrontCamera) {
        this.groupVideoFrontCamera = groupLineVideoFrontCamera;
    }

    public boolean isGroupVideoFrontCamera() {
        return groupVideoFrontCamera;
    }

    public boolean isNotLiving() {
        return !isLiving();
    }

    /**
     * Only Living and GroupLiving count; ChatLiving and LiveVideo give false.
     */
    public boolean isLiving() {
        return isStatus(Status.Living) || isStatus(Status.GroupLiving);
    }

    public void setIncomingFromBackground(boolean incomingFromBackground) {
        this.incomingFromBackground = incomingFromBackground;
    }

    public boolean isIncomingFromBackground() {
        return incomingFromBackground;
    }

    public boolean isPeerUserFrontCamera() {
        return peerUserFrontCamera;
    }

    public void setPeerUserFrontCamera(boolean peerUserFrontCamera) {
        this.peerUserFrontCamera = peerUserFrontCamera;
    }

    public static enum Status {
        Calling, Living, Incoming, Idle, Finishing, ChatLiving, WaitingClose, GroupCalling,
        GroupLiving, LiveVideo
    }

    /**
     * Inner class whose fields CallState reads and writes directly. Camera open and activity
     * active start true, and every other flag starts false.
     */
    public class UserState {
        private boolean pickup = false;
        private boolean systemCall = false;
        private boolean videoChat = false;
        private boolean cameraOpen = true;
        private boolean manualCloseCamera = false;
        private boolean activityAcive = true;
        private boolean earphone = false;
    }

    /**
     * Returns the list itself, not a copy, so callers that add or remove entries change this
     * state.
     */
    public List<ActivityResult> getActivityResults() {
        return activityResults;
    }

    /**
     * Adds an entry only when no result with this id exists; a repeated id leaves the list
     * unchanged.
     */
    public void addActivityResult(String id) {
        getActivityResult(id);
    }

    // Returns the result with this id, creating and adding it if absent
    private ActivityResult getActivityResult(String id) {
        for (ActivityResult result : activityResults) {
            if (result.getId().equals(id)) {
                return result;
            }
        }
        ActivityResult result = new ActivityResult(id);
        activityResults.add(result);
        return result;
    }

    /**
     * Compares mobile to peerId as strings, so the order is by character values, not numbers:
     * "139" against "138" gives 1, so true, and equal strings give false. A null mobile or a null
     * peerId throws NullPointerException.
     */
    public boolean isMaster(String mobile) {
        return mobile.compareTo(peerId) > 0;
    }

    public void setTempRoomId(String roomId) {
        this.tempRoomId = roomId;
    }

    public String getTempRoomId() {
        return tempRoomId;
    }

    public boolean isScreenShare() {
        return isScreenShare;
    }

    public void setScreenShare(boolean screenShare) {
        isScreenShare = screenShare;
    }
}
