/*
 * Runs a group video call while it is live. On entry it marks the shared call state as group
 * living, starts the call, camera and encoder, broadcasts that the group call is live and starts
 * reading the group's video info. On leave it cancels its background tasks and puts the call state
 * back to idle. Command handling reuses the parent's map, with command 7 removed and command 17
 * added. When TCP drops, a self-rescheduling HTTP heartbeat runs until TCP returns. The
 * sendHeartBeatRunning flag and readGroupInfoTryTimes counter are shared with background threads.
 */
package me.torrenor.mobilecg.call.group;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrofen.im.NetworkType;

import java.util.ArrayList;
import java.util.List;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.actions.GroupVideoActions;
import me.torrenor.mobilecg.actions.interfaces.IGroupVideoActions;
import me.torrenor.mobilecg.call.AbstractStateHandler;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.call.call.StateLivingHandler;
import me.torrenor.mobilecg.constant.GroupVideoInfo;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.database.entity.DuduGroupContact;
import me.torrenor.mobilecg.handler.interfaces.IAudioWindCallback;
import me.torrenor.mobilecg.model.MemberInfo;
import me.torrenor.mobilecg.net.INetHandler;
import me.torrenor.mobilecg.net.NetHandler;
import me.torrenor.mobilecg.net.NetHandlerRetryInvocationHandler;
import me.torrenor.mobilecg.net.protocol.CreateGroupVideoResult;
import me.torrenor.mobilecg.net.protocol.GroupVideoResult;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.GroupCacheManager;
import me.torrenor.mobilecg.util.UiThreadExecutor;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IGroupCacheManager;
import me.torrenor.mobilecg.viewinterfaces.IGroupVideoView;

import org.json.JSONException;
import org.json.JSONObject;

public class StateGroupLivingHandler extends StateLivingHandler implements IAudioWindCallback,
		IGroupVideoView {

	/**
	 * Task ids for BackgroundExecutor, so onLeave and onTcpConnected can cancel every pending task
	 * of each chain by id.
	 */
	private static final String SEND_HEART_BEAT_VIA_HTTP = "thread_send_beat_heart_via_http";
	private static final String READ_GROUP_INFO_PERIOD = "thread_read_group_info_period";

	/**
	 * Set by audioIsWind; while true, audioDB turns the decibel level into volume, otherwise
	 * volume stays 0.
	 */
	private boolean isWind;
	private int volume = 0;
	private boolean sendHeartBeatRunning = false;
	/**
	 * Counts calls to readGroupInfoPeriod_; the fourth call and any after it return at once, and
	 * only onTcpConnected resets it to 0.
	 */
	private int readGroupInfoTryTimes = 0;

	IGroupVideoActions groupVideoActions;
	IGroupCacheManager groupCacheManager;

	INetHandler netHandler;

	public static StateGroupLivingHandler getInstance_(Context context) {
		return new StateGroupLivingHandler(context);
	}

	private void init_() {
		groupCacheManager = GroupCacheManager.getInstance_(context_);
		netHandler = NetHandler.getInstance_(context_);
		// wrap the net handler so failed requests are retried
		netHandler = (INetHandler) NetHandlerRetryInvocationHandler.newInstance(netHandler);
		// Runs last, after netHandler is wrapped, so the commands map is adjusted once per
		// instance.
		afterInject();
	}

	public StateGroupLivingHandler(Context context) {
		super(context);
		init_();
	}

	protected void afterInject() {
		groupVideoActions = GroupVideoActions.getInstance_(context_, this);
		// Drops command 7 from the inherited map, so this class's lookup in onCommand finds
		// nothing for that type.
		commands.remove(7);
		initGroupVideoCostumeCommand();
		initSlideSceneCommand();
	}

	@Override
	public void onEnter(AbstractStateHandler prev) {
		CallState.getInstance().setShowMeInBig(false);
		CallState.getInstance().setStatus(CallState.Status.GroupLiving);
		CallState.getInstance().setPeerId(systemStatus.getChattingGroup());

		// On a local 2G link the call falls back to audio only, and stateChanged lets listeners
		// see the change.
		if (networkUtils.is2GNetWork()) {
			Utils.debug("CallService is 2G network");
			CallState.getInstance().setVideoCall(false);
			stateChanged();
		}

		cameraHandler.addAudioListenser(this);

		callService.setMute(false);
		callService.setIsSpeedLow(false);
		callService.setPeerVideoPause(!CallState.getInstance().isPeerCameraOpen());
		Utils.debug("CallService startLiveCall : " + callService.getPeerNetworkType());
		callService.startLiveCall();

		initBeauty();
		if (callService.getPeerNetworkType() != NetworkType.NETWORK_2G) {
			Utils.debug("CallService startDecode thread");
		}
		callService.setFront(true);
		initOrResetVideoEncoder();
		// The tip is shown only when the peer is on 2G and this device is not; the local 2G case
		// was already handled above.
		if (callService.getPeerNetworkType() == NetworkType.NETWORK_2G && (!networkUtils.is2GNetWork())) {
			showOther2GNetworkTips();
		}

		Utils.debug("CallService proximity hold " + app.getPowerLock().isHeld());

		CallState.getInstance().setShowMeInBig(false);

		Intent intent = new Intent("live.group.living");
		intent.putExtra("group_id", callService.getCallingGroupId());
		intent.putExtra("group_call_is_join", callService.isJoinGroupVideo());
		LocalBroadcastManager.getInstance(context_).sendBroadcast(intent);
		// First read of the group info, run on a network thread; later reads are scheduled from
		// readGroupInfoPeriod_.
		readGroupInfoPeriod();

	}

	@Override
	public void videoIncoming(int netType, String uid, byte[] srcAdpcmData) {
		super.videoIncoming(netType, uid, srcAdpcmData);
		// After the parent handles an incoming one-to-one video call, it is answered busy, since a
		// group call is live.
		callService.busyCall();
	}

	@Override
	public void onLeave(AbstractStateHandler next) {
		// Cleared before cancelling, so a heartbeat task that is already running does not schedule
		// another one.
		sendHeartBeatRunning = false;
		BackgroundExecutor.cancelAll(SEND_HEART_BEAT_VIA_HTTP, true);
		BackgroundExecutor.cancelAll(READ_GROUP_INFO_PERIOD, true);
		cameraHandler.removeAudioListener(this);
		voipAndroidManager.stopCall();

		callService.stopLivingCall();

		// Puts face beauty back to the configured setting, because switchCamera turns it off on
		// the rear camera.
		cameraHandler.switchFaceBeauty(configHandler.isFaceBeautyEnable());

		// Undoes the audio-only fallback that onEnter applies on 2G.
		CallState.getInstance().setVideoCall(true);
		voipAndroidManager.unmuteSpeaker();
		CallState.getInstance().setStatus(CallState.Status.Idle);
		CallState.getInstance().setPeerId(null);
	}

	void showOther2GNetworkTips() {
		// 现在对方处于2G网络,请切换回WiFi或3,4G网络
		UiThreadExecutor.runTask(new Runnable() {
			@Override
			public void run() {
				if (MainApp.wasInBackground) {
					return;
				}
				String msg = app.getString(R.string.solrofen_tips_other_is_2g);
				toastUtils.toastCostumeUp(msg);
			}
		});

	}

	@Override
	public void switchCamera() {
		UiThreadExecutor.runTask(new Runnable() {

			@Override
			public void run() {
				// Runs on the UI thread; face beauty follows the config on the front camera and is
				// forced off on the rear.
				callService.setFront(!callService.isFront());
				if (callService.isFront()) {
					isBeautyOn = configHandler.isFaceBeautyEnable();
				} else {
					isBeautyOn = false;
				}
				cameraHandler.switchFaceBeauty(isBeautyOn);
				voipAndroidManager.switchCameraFrontBack(callService.isFront());
			}
		});

	}

	@Override
	public void switchCameraWithoutFullscreen() {
		switchCamera();
	}

	@Override
	public void groupHangup(int finishState, String groupId, byte[] data) {
		Utils.debug("CallService groupHangup " + finishState);
		callService.setState(callService.getIdleStateHandler());
		notifyUtils.cancelTalkingNotification();
		// Tells local receivers which group hung up, after the call has been switched to the idle
		// handler.
		Intent intent = new Intent("live_group_hungup");
		intent.putExtra("group_id", groupId);
		LocalBroadcastManager.getInstance(context_).sendBroadcast(intent);
	}

	@Override
	public void finishGroupCall() {
		super.finishGroupCall();
		callService.setState(callService.getIdleStateHandler());
		callService.cancelCall();
	}

	@Override
	public void onCameraStatusChanged(boolean isCameraOpen, boolean byConfirm) {
		// NOP
	}

	@Override
	public void onActivityPause() {
		Utils.debug("CallService onActivityPause " + this);
		String content = context_.getString(R.string.solrofen_nofity_content_video);
		String title = context_.getString(R.string.solrofen_notify_title_talking);
		notifyUtils.sendTalkingNotification(context_, callService.getPeerId(), title, content);
		// Camera and encoder are stopped only if the user did not close the camera by hand;
		// onActivityResume checks the same flag before reopening.
		if (!CallState.getInstance().isMyManualCloseCamera()) {
			activeVideoEncoder(false);
			callService.stopCamera();
		}

	}

	@Override
	public void onActivityResume() {
		super.onActivityResume();
		// Returns when callService does not report a paused activity, so a resume without a pause
		// leaves the camera alone.
		if (!callService.isActivityPause()) {
			return;
		}
		Utils.debug("CallService onActivityResume " + this);
		if (!CallState.getInstance().isMyManualCloseCamera()) {
			startCamera();
			activeVideoEncoder(needActiveVideo(true));
		}
		isSystemCall = false;
	}

	public boolean needActiveVideo(boolean isEnable) {
		// Video is sent only if asked for, not picked up by this user, not during a system call,
		// and neither side is on 2G; for example, a peer on 2G gives false even when isEnable is
		// true.
		boolean needActiveVideo = isEnable && !CallState.getInstance().isMyPickup()
				&& !callService.isSystemCall()
				&& (callService.getOtherSizeNetwork() != NetworkType.NETWORK_2G)
				&& !networkUtils.is2GNetWork();
		Utils.debug("CallService needActiveVideo: " + needActiveVideo + " otherSize network"
				+ callService.getOtherSizeNetwork() + " network:" + networkUtils.is2GNetWork());
		return needActiveVideo;
	}

	@Override
	public void audioIsWind(boolean isWind) {
		if (isWind) {
			// On the device model named by a string resource, a wind report is ignored while
			// volume is still below 1.
			boolean isMX3 = device.getDeviceModel().equals(app.getString(R.string.meizu_mx3));
			if ((volume < 1) && isMX3) {
				return;
			}
		}
		this.isWind = isWind;
	}

	@Override
	public void audioDB(int db) {
		if (isWind) {
			// Grows quickly with the distance from 10 dB. At db 30: 0.002 × 1.371^20 ≈ 1.1, cast
			// to 1. At db 29 the result is ≈ 0.8, cast to 0. So volume reaches 1 only when |db −
			// 10| is at least 20.
			volume = (int) (0.002 * (Math.pow(1.371, Math.abs(db - 10))));
		} else {
			volume = 0;

		}
	}

	@Override
	public void audioNotification(int code) {
	}

	@Override
	public void joinGroupVideo(String groupId, int flag) {
		super.joinGroupVideo(groupId, flag);
		DuduGroup duduGroup = groupCacheManager.getDuduGroup(groupId);
		if (duduGroup == null) {
			Utils.debug("CallService join groupVideo fail because cannot find duduGroup");
		}
		// Asks for role 1, which changeContactRoleResp maps to sending as well as receiving.
		groupVideoActions.changeContactRole(duduGroup, 1);
	}

	@Override
	public void onCommand(int cmdType, JSONObject value) {
		super.onCommand(cmdType, value);
		// Group commands are looked up after the parent has handled the message; a JSONException
		// is printed and dropped.
		JsonCommand cmd = commands.get(cmdType);
		if (cmd != null) {
			try {
				cmd.doCommand(value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void initGroupVideoCostumeCommand() {
		// Command 17 carries a status value that GroupVideoInfo splits into the video-enabled and
		// costume-enabled flags.
		commands.put(17, new JsonCommand() {
			@Override
			public void doCommand(JSONObject jsonObject) throws JSONException {
				String groupId = jsonUtils.getString(jsonObject, "groupId");
				String costume = jsonUtils.getString(jsonObject, "costume");
				int status = jsonUtils.getInt(jsonObject, "status");
				String roomId = jsonUtils.getString(jsonObject, "roomId");
				int seq = jsonUtils.getInt(jsonObject, "seq");

				// Messages for any group other than the one in the call are dropped.
				if (groupId.equals(callService.getCallingGroupId())) {
					Intent intent = createBaseGroupVideoIntent("group_video_call_info", roomId,
							groupId, seq);

					intent.putExtra("costume_in_use", costume);
					intent.putExtra("video_pause", !GroupVideoInfo.isVideoEnable(status));
					intent.putExtra("costume_status", GroupVideoInfo.isCostumeEnable(status));

					LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
				}
			}

		});
	}

	private Intent createBaseGroupVideoIntent(String action, String roomId, String groupId, int seq) {
		Intent intent = new Intent(action);
		intent.putExtra("group_id", groupId);
		intent.putExtra("seq", seq);
		intent.putExtra("room_id", roomId);
		return intent;
	}

	@Override
	public void createGroupVideoResp(int code, CreateGroupVideoResult result) {

	}

	@Override
	public void getGroupVideoInfoResp(DuduGroup duduGroup, GroupVideoResult number, int seq) {

	}

	@Override
	public void changeContactRoleResp(GroupVideoResult result, int natType, int targetRole,
			int seq) {

	}

	@Override
	public void changeContactRoleResp(GroupVideoResult groupVideo, int natType, int role) {
		// Video info and receive-only mode change only when natType is 2000: role 1 sends and
		// receives, role 2 only receives, other roles leave the mode as it is. The join result
		// goes to eventSender in every case.
		if (natType == 2000) {
			callService.setGroupVideoInfo(groupVideo);
			switch (role) {
			case 1:
				voipAndroidManager.setReceiveOnly(false);
				break;
			case 2:
				voipAndroidManager.setReceiveOnly(true);
				break;
			}

		}
		eventSender.sendGroupVideoJoinResult(natType, groupVideo, role);
	}

	@Override
	public void onTcpDisconnected() {
		super.onTcpDisconnected();
		Utils.debug("CallService onTcpDisconnected startSendHeartBeatViaHttp");
		// While TCP is down, heartbeats go over HTTP instead.
		startSendHeartBeatViaHttp();

	}

	private void startSendHeartBeatViaHttp() {
		// Guard so that repeated disconnect events keep a single heartbeat chain running.
		if (sendHeartBeatRunning) {
			return;
		}
		sendHeartBeatRunning = true;
		beginSendHeartBeatViaHttp();

	}

	void beginSendHeartBeatViaHttp() {
		// Each task waits 5000 ms, sends one heartbeat for the peer id (the group set in onEnter)
		// and room id, then schedules the next one while the flag is set. This gives about one
		// heartbeat every 5 s.
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Utils.debug("CallService sendHeartBeatViaHttp");
				netHandler.sendGroupVideoHeartBeat(CallState.getInstance().getPeerId(),
						CallState.getInstance().getRoomId());
				if (sendHeartBeatRunning) {
					beginSendHeartBeatViaHttp();
				}

			}
		}, SEND_HEART_BEAT_VIA_HTTP, 5000L, "", BackgroundExecutor.ThreadType.NETWORK);
	}

	@Override
	public void onTcpConnected() {
		super.onTcpConnected();
		Utils.debug("CallService onTcpConnected stopSendHeartBeatViaHttp");
		// Stops the HTTP heartbeat and restarts group info reading with a fresh try count.
		sendHeartBeatRunning = false;
		BackgroundExecutor.cancelAll(SEND_HEART_BEAT_VIA_HTTP, true);
		readGroupInfoTryTimes = 0;
		readGroupInfoPeriod();
	}

	@Override
	public void onEarPhoneStateChange(boolean isEarPhoneOn) {
		Utils.debugFormat("CallService onE   arPhoneStateChange state:%s ", isEarPhoneOn, toString());
	}

	@Override
	public String toString() {
		return "-StateGroupLiving";
	}

	void delayReadGroupInfo() {
		// Scheduled under READ_GROUP_INFO_PERIOD with a 3000 ms delay, so onLeave can cancel it.
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				readGroupInfoPeriod();
			}
		}, READ_GROUP_INFO_PERIOD, 3000L, "", BackgroundExecutor.ThreadType.NETWORK);
	}

	void readGroupInfoPeriod() {
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				readGroupInfoPeriod_();
			}
		}, BackgroundExecutor.ThreadType.NETWORK);
	}

	void readGroupInfoPeriod_() {
		Utils.debug("CallService group readGroupInfoPeriod ");
		// Counting starts before the request, so after a reset at most three requests go out: on
		// the calls that bring the counter to 1, 2 and 3.
		readGroupInfoTryTimes++;
		if (readGroupInfoTryTimes > 3) {
			return;
		}
		CreateGroupVideoResult createGroupVideoResult = netHandler.postForGetGroupVideoInfoResult(
				callService.getCallGroupRegion(), callService.getCallingGroupId(), callService
						.getGroupVideoInfo().getRoomId());
		boolean needRetry = true;
		if (createGroupVideoResult != null) {
			List<MemberInfo> memberInfos = new ArrayList<MemberInfo>();
			GroupVideoResult result = createGroupVideoResult.getGroupVideoResult();
			// A non-null participant list ends the retries. Participants with no stored group
			// contact are skipped, and the entry matching this user's uid is marked as self.
			if (result != null && result.getParticipant() != null) {
				needRetry = false;
				for (String string : result.getParticipant()) {
					DuduGroupContact contact = dbHandler.getGroupContact(
							callService.getCallingGroupId(), string);
					if (contact != null) {
						MemberInfo memberInfo = new MemberInfo(contact.getInnerId(),
								string.equals(configHandler.getUid()));
						memberInfos.add(memberInfo);
					}
				}
				int watcherSize = result.getParticipant() == null ? 0 : result.getParticipant().length;
				Utils.debugFormat("CallService group readGroupInfoPeriod members: %d,watchers:%d",
						memberInfos.size(), watcherSize);
				eventSender.sendOnGroupVideoResult(result);
				eventSender.sendOnReadGroupVideoResult(memberInfos);
			}
			// Any non-null response schedules another read in 3 s, whether or not it held
			// participants.
			delayReadGroupInfo();

		}
		// A null response, or one without participants, is retried in 3 s only while fewer than
		// three tries have been made.
		if (needRetry && readGroupInfoTryTimes < 3) {
			delayReadGroupInfo();
		}
	}
}
