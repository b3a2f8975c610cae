/*
 * Holds process-wide session state: chat targets, connection and permission flags, and the latest
 * local and peer video frames. Both frames start as empty placeholders from newNullFrame. Setters
 * copy into those held objects while locking them, and the callback getters lock the same objects
 * and call back only when the frame has data. resetLastFrame swaps in new objects, so each lock is
 * on whichever object the field holds at that moment.
 */
package me.torrenor.mobilecg.handler;

import me.torrenor.mobilecg.handler.interfaces.ISystemStatus;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.voip.VoipImage;

public class SystemStatus implements ISystemStatus{

	private String chatting = null;
	private String chattingGroup = null;
	private VoipImage lastFrame, lastPeerFrame;
	private boolean appAlive = false;
	private boolean tcpConnected = false;
	private boolean isCameraForbidden, isAudioForbidden;
	private boolean isChatLiving;
	private boolean isShowVideoPreview;

	private static SystemStatus instance_;

	private SystemStatus() {
	}

	public static SystemStatus getInstance_() {
		if (instance_ == null) {
			return newInstance_();
		}
		return instance_;
	}

	public static synchronized SystemStatus newInstance_() {
		if (instance_ == null) {
			instance_ = new SystemStatus();
			// Frames must exist before any setter or getter locks on them.
			instance_.afterInject();
		}
		return instance_;
	}

	void afterInject(){
		resetLastFrame();
	}

	@Override
	public boolean isAppLive() {
		return appAlive;
	}

	@Override
	public void setAppAlive(boolean b) {
		appAlive = b;
	}

	@Override
	public void setTcpConnected(boolean b) {
		tcpConnected = b;
	}

	@Override
	public boolean isTcpConnected() {
		return tcpConnected;
	}

	@Override
	public void clear() {
		// Only the one-to-one chat target and the frames are reset; the group and the flags keep
		// their values.
		chatting = null;
		resetLastFrame();
	}

	@Override
	public VoipImage newNullFrame() {
		VoipImage rlt = new VoipImage();
		rlt.data = new byte[0];
		rlt.width = 0;
		rlt.height = 0;
		rlt.isFrontCamera = true;
		return rlt;
	}

	@Override
	public void setChatting(String user) {
		chatting = user;
	}

	@Override
	public String getChatting() {
		return chatting;
	}

	@Override
	public void setChattingGroup(String groupId){
		chattingGroup = groupId;
	}

	@Override
	public String getChattingGroup(){
		return chattingGroup;
	}

	@Override
	public boolean isChatting() {
		return getChatting() != null;
	}

	@Override
	public boolean isChattingGroup() {
		return null != getChattingGroup();
	}

	@Override
	public VoipImage getLastFrame() {
		return lastFrame;
	}

	@Override
	public VoipImage getLastPeerFrame() {
		return lastPeerFrame;
	}

	@Override
	public void setLastFrame(VoipImage lastFrame) {
		synchronized (this.lastFrame) {
			// Empty or null frames are ignored, so a blank update keeps the last real frame. The
			// peer setter below copies without this check.
			if (lastFrame != null && lastFrame.data.length > 0) {
				copyFrame(lastFrame, this.lastFrame);
			}
		}
	}

	@Override
	public void setLastPeerFrame(VoipImage lastFrame) {
		synchronized (lastPeerFrame) {
			copyFrame(lastFrame, lastPeerFrame);
		}
	}

	@Override
	public void getLastPeerFrame(ObjectGetter<VoipImage> objectGetter) {
		synchronized (lastPeerFrame) {
			// An empty placeholder means no frame has been stored since the last reset, so the
			// callback is skipped.
			if (lastPeerFrame.data.length > 0) {
				objectGetter.getter(lastPeerFrame);
			}
		}
	}

	@Override
	public void getLastFrame(ObjectGetter<VoipImage> objectGetter) {
		synchronized (lastFrame) {
			if (lastFrame.data.length > 0) {
				objectGetter.getter(lastFrame);
			}
		}
	}

	@Override
	public void copyFrame(VoipImage src, VoipImage target) {
		if (target == null) {
			Utils.debug("Camera copyFrame target is null");
			return;
		}
		// The target array is reused when the lengths match and replaced otherwise. Example: a
		// 0-byte placeholder receiving 1000 bytes gets a new 1000-byte array.
		if (!decodeOutEquals(src, target)) {
			target.data = new byte[src.data.length];
		}
		target.width = src.width;
		target.height = src.height;
		target.isFrontCamera = src.isFrontCamera;
		target.isDarkness = src.isDarkness;
		target.rotation = src.rotation;
		target.userId = src.userId;
		// The copy length is the target length, which now equals the source length.
		System.arraycopy(src.data, 0, target.data, 0, target.data.length);
	}

	/**
	 * Two nulls count as equal and one null as unequal; otherwise only data lengths are compared,
	 * not contents.
	 */
	private boolean decodeOutEquals(VoipImage o1, VoipImage o2) {
		if (o1 == null) {
			return o2 == null;
		} else if (o2 == null) {
			return false;
		}
		return o1.data.length == o2.data.length;
	}

	@Override
	public void resetLastFrame(){
		lastFrame = newNullFrame();
		lastPeerFrame = newNullFrame();
	}

	@Override
	public void setCameraForbidden(boolean isCameraForbidden) {
		this.isCameraForbidden = isCameraForbidden;
	}

	@Override
	public boolean isCameraForbidden() {
		return isCameraForbidden;
	}

	@Override
	public void setAudioForbidden(boolean isAudioForbidden) {
		this.isAudioForbidden = isAudioForbidden;
	}

	@Override
	public boolean isAudioForbidden() {
		return isAudioForbidden;
	}

	@Override
	public void setIsChatLiving(boolean isChatLiving) {
		this.isChatLiving = isChatLiving;
	}

	@Override
	public synchronized boolean isShowVideoPreview() {
		return isShowVideoPreview;
	}

	@Override
	public synchronized void setIsShowVideoPreview(boolean isShowVideoPreview) {
		this.isShowVideoPreview = isShowVideoPreview;
	}

}
