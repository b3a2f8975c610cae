/*
 * Keeps the state of the current call in one shared instance: a Status value, two UserState
 * records for the local and peer sides, and the room, scene, mode, contact and peer call details.
 * Status reads and writes are synchronized on the instance, while the other accessors are plain
 * field reads and writes. Many setters also set drawChange to true. newInstance swaps in a fresh
 * object with default values, so a reference kept from before that call still points at the old
 * state.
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
	 * isIdle counts Idle and WaitingClose, and isLiving counts Living, ChatLiving and GroupLiving;
	 * Calling, Incoming, Finishing and GroupCalling fall under neither check.
	 */
	public enum Status {
		Calling, Living, Incoming, Idle, Finishing, ChatLiving, WaitingClose,
		GroupCalling,
		GroupLiving
	}
	

	/**
	 * Inner class, so each record belongs to one CallState, whose accessors reach its private
	 * fields directly; cameraOpen and activityAcive default to true, and the other flags to false.
	 */
	public class UserState {
		
		private boolean pickup = false;
		
		private boolean systemCall = false;
		
		private boolean videoChat = false;
		// 打开摄像头
		private boolean cameraOpen = true;
		
		// 手动关闭
		private boolean manualCloseCamera = false;
		
		// 是否在前台
		private boolean activityAcive = true;
		
		// 使用耳机
		private boolean earphone = false;
	}

	private static CallState instance;
	private Status status = Status.Idle;
	private String roomId;
	
	private String tempRoomId;
	
	private UserState myState;
	
	private UserState peerState;
	
	private boolean firstVideoReceived = false;
	private boolean showMeInBig = true;
	/**
	 * Starts true and is set back to true by the status, first-video, big-view, peer pickup, peer
	 * system-call and peer earphone setters, and by both sides' camera, manual-close and
	 * foreground setters.
	 */
	private boolean drawChange = true;
	
	private CallInfo peerCallInfo;
	// 对方信息
	private String peerId;
	
	// 联系人信息
	private DuduContact contactInfo;
	
	// 静音
	private boolean mute = false;
	
	private boolean connBad = false;
	
	private String sceneId;
	
	private VideoSceneInfo videoSceneInfo;
	
	private String mode;
	
	private boolean isCaller;
	
	/**
	 * Holds at most one ActivityResult per id, since addActivityResult only appends missing ids;
	 * the getter hands out this same list.
	 */
	private List<ActivityResult> activityResults = new ArrayList<ActivityResult>();
	
	private boolean together = false;

	private boolean groupVideoFrontCamera = true;
	private boolean incomingFromBackground;  //在后台接听的语音
	private boolean peerUserFrontCamera = true;
	private boolean videoCall = true;
	private boolean isScreenShare;  // 共享屏幕


	public boolean isFirstVideoReceived() {
		return firstVideoReceived;
	}
	public void setFirstVideoReceived(boolean firstVideoReceived) {
		this.firstVideoReceived = firstVideoReceived;
		drawChange = true;
	}
	public synchronized Status getStatus() {
		return status;
	}
	public synchronized boolean isStatus(Status status) {
		return this.status == status ;
	}
	/**
	 * Logs the new status before storing it; this shares the instance lock with getStatus,
	 * isStatus, isNotStatus, isIdle and isNotIdle, so those reads see the write.
	 */
	public synchronized void setStatus(Status status) {
		Utils.debug("CallService setStatus " + status);
		drawChange = true;
		this.status = status;
	}
	/**
	 * Builds an object with every field at its default except status and makes it the shared
	 * instance, dropping the previous one with all its flags.
	 */
	public static synchronized CallState newInstance(Status status) {
		CallState instance  = new CallState();
		instance.status = status;
		CallState.instance = instance;
		return CallState.instance;
	}
	/**
	 * Lazily creates an Idle instance on first use; the class lock stops two threads from both
	 * creating it.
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
	 * Private, so instances come only from newInstance; both UserState records are created here
	 * and are never null afterwards.
	 */
	private CallState() {
		myState = new UserState();
		peerState = new UserState();
	}
	// my call
	public void setMyPickup(boolean pickup) {
		myState.pickup = pickup;
	}
	
	public boolean isMyPickup() {
		return myState.pickup;
	}
	
	// peer call
	public void setPeerPickup(boolean pickup) {
		drawChange = true;
		peerState.pickup = pickup;
	}
	
	public String getRoomId() {
		return roomId ;
	}
	
	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}
	
	public boolean isPeerPickup() {
		return peerState.pickup;
	}
	
	public boolean isShowMeInBig() {
		return showMeInBig;
	}
	
	public void setShowMeInBig(boolean showMeInBig) {
		Utils.debug("CallService setShowMeInBig " + showMeInBig );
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
		Utils.debug("CallService videoCall " + videoCall );
		this.videoCall = videoCall;
	}
	
	public void setMySystemCall(boolean value) {
		myState.systemCall = value;
	}
	
	public void setPeerStateCall(boolean value) {
		peerState.systemCall = value;
		drawChange = true;
	}
	
	public boolean isMySystemCall() {
		return myState.systemCall;
	}
	
	public boolean isPeerSystemCall() {
		return peerState.systemCall;
	}
	
	public void setMyCameraOpen(boolean value) {
		myState.cameraOpen = value;
		drawChange = true;
	}
	
	public void setPeerCameraOpen(boolean value) {
		peerState.cameraOpen = value;
		drawChange = true;
	}
	
	public boolean isMyCameraOpen() {
		return myState.cameraOpen;
	}
	
	public boolean isPeerCameraOpen() {
		return peerState.cameraOpen;
	}
	
	public boolean isMyVideoChat() {
		return myState.videoChat;
	}
	
	public boolean isPeerVideoChat() {
		return peerState.videoChat;
	}
	
	public void setMyVideoChat(boolean isVideoChat) {
		myState.videoChat = isVideoChat;
	}
	
	public void setPeerVideoChat(boolean isVideoChat) {
		peerState.videoChat = isVideoChat;
	}
	
	// low quality video is needed while the peer is in video chat
	public boolean needSendLowQualityVideo() {
		if ((peerState.videoChat)) {
			return true;
		}
		return false;
	}
	
	public void setMyManualCloseCamera(boolean value) {
		myState.manualCloseCamera = value;
		drawChange = true;
	}
	
	public void setPeerManualCloseCamera(boolean value) {
		peerState.manualCloseCamera = value;
		drawChange = true;
	}
	
	public boolean isMyManualCloseCamera() {
		return myState.manualCloseCamera;
	}
	
	public boolean isPeerManualCloseCamera() {
		return peerState.manualCloseCamera;
	}
	
	public void setMyActivityActive(boolean value) {
		myState.activityAcive = value;
		drawChange = true;
	}
	
	public void setPeerActivityActive(boolean value) {
		peerState.activityAcive = value;
		drawChange = true;
	}
	
	public boolean isMyActivityActive() {
		return myState.activityAcive;
	}
	
	public boolean isPeerActivityActive() {
		return peerState.activityAcive;
	}
	
	public void setMyEarphone(boolean value) {
		myState.earphone = value;
	}
	
	public void setPeerEarphone(boolean value) {
		peerState.earphone = value;
		drawChange = true;
	}
	
	public CallInfo getPeerCallInfo() {
		return peerCallInfo;
	}
	
	/**
	 * Falls back to defaultValue while no peer CallInfo is set; otherwise CallInfo.versionIsBigger
	 * makes the comparison.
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
	 * Both conditions must hold: with the peer camera open but no first frame received yet, the
	 * result is false.
	 */
	public boolean isPeerShowVideo() {
		return isPeerCameraOpen() && isFirstVideoReceived();
	}
	
	public synchronized boolean isNotStatus(Status status) {
		return this.status !=  status;
	}
	public String getPeerId() {
		return peerId;
	}
	public void setPeerId(String peerId) {
		this.peerId = peerId;
	}
	public void setContactInfo(DuduContact contact) {
		this.contactInfo = contact;
	}
	
	public DuduContact getContactInfo() {
		return contactInfo;
	}
	
	/**
	 * Prefers the contact's show name, then the nickname from the peer CallInfo, and returns ""
	 * only when neither source is set.
	 */
	public String getNickName() {
		if (contactInfo != null) {
			return this.contactInfo.getShowName();
		}
		if (getPeerCallInfo() != null) {
			return getPeerCallInfo().getNickname();
		}
		return "";
	}
	
	/**
	 * Returns null without a contact, unlike getMobile and getCountryCode below, which fall back
	 * to "".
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
	public void setConnBad(boolean connBad) {
		this.connBad = connBad;
	}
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
	 * Calling equals on the literal makes a null mode give false instead of throwing; any value
	 * other than "V" is not video mode.
	 */
	public boolean isVideoMode() {
		return "V".equals(mode);
	}
	
	public void setGroupVideoFrontCamera(boolean front) {
		this.groupVideoFrontCamera = front;
	}
	
	public boolean isGroupVideoFrontCamera() {
		return this.groupVideoFrontCamera;
	}

	public boolean isNotLiving() {
		return !isLiving();
	}

	public boolean isLiving() {
		return isStatus(Status.ChatLiving) || isStatus(Status.Living) || isStatus(Status.GroupLiving);
	}
	public void setIncomingFromBackground(boolean incomingFromBackground) {
		this.incomingFromBackground = incomingFromBackground;
		
	}
	
	public boolean isIncomingFromBackground() {
		return this.incomingFromBackground;
	}

	public boolean isPeerUserFrontCamera() {
		return peerUserFrontCamera;
	}

	public void setPeerUserFrontCamera(boolean peerUserFrontCamera) {
		this.peerUserFrontCamera = peerUserFrontCamera;
	}
	public List<ActivityResult> getActivityResults() {
		return activityResults;
	}
	
	/**
	 * Adding the same id twice leaves one entry, because the lookup helper returns the existing
	 * entry instead of adding another.
	 */
	public void addActivityResult(String gameId) {
		getActivityResult(gameId);
	}
	
	/**
	 * Linear search by id; on a miss it creates the entry, appends it and returns it, so the list
	 * grows only here.
	 */
	private ActivityResult getActivityResult(String gameId) {
		for (ActivityResult er : activityResults) {
			if (er.getId().equals(gameId)) {
				return er;
			}
		}
		ActivityResult er = new ActivityResult(gameId);
		activityResults.add(er);
		return er;
	}

	/**
	 * Lexicographic String compareTo: myId "b" against peerId "a" gives true, and the other side,
	 * comparing "a" to "b", gets false. Equal ids give false on both sides, and peerId must be
	 * set, because compareTo does not accept null.
	 */
	public boolean isMaster(String myId) {
		return myId.compareTo(peerId) > 0 ;
	}
	
	public void setTempRoomId(String tempRoomId) {
		this.tempRoomId = tempRoomId;
	}
	
	/**
	 * @return the tempRoomId
	 */
	public String getTempRoomId() {
		return tempRoomId;
	}
	
	
	public boolean isScreenShare() {
		return isScreenShare;
	}

	public void setScreenShare(boolean screenShare) {
		this.isScreenShare = screenShare;
	}
	
}
