/*
 * Runs the incoming call while it rings and waits for the user to answer. onEnter marks CallState
 * as Incoming, starts the camera unless the activity is paused, and starts the ringtone and
 * vibration on an IO background thread; onLeave stops them. Accepting, or calling the same peer,
 * moves to the incoming-wait-connect handler; rejecting moves to the waiting-close handler, and a
 * system phone call rejects the call and returns to idle. Peer JSON commands are routed through a
 * map of handlers filled at construction, and the shared playing flag pairs each ringtone start
 * with one stop.
 */
package me.torrenor.mobilecg.call.call;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.call.AbstractStateHandler;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.constant.Constant;
import me.torrenor.mobilecg.events.CallEventInfo;
import me.torrenor.mobilecg.handler.DeviceFactory;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.UiThreadExecutor;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.voip.VoipAndroid;

import org.json.JSONException;
import org.json.JSONObject;

public class StateIncomingWaitHandler extends AbstractIncomingStateHandler{

	/**
	 * Set when ringing starts and cleared when it stops; start returns early while it is true, so
	 * repeated starts from onEnter and onLiveReady do not replay the ringtone or lock audio_play
	 * twice, and stop only cleans up after a start.
	 */
	boolean playing = false;
	Vibrator vibrator;
	// incoming call vibration pattern, repeated from the start
	private final static long[] pattern = new long[] { 0,
			2000, 1500, 800, 1700, 800, 1700, 800, 1700, 800,1200, 800, 1200,
			800, 1200, 800, 1200, 800, 700, 800, 700, 800, 700, 800, 700, 800,
			700, 800, 700, 800, 700, 800, 700 };

	/**
	 * Peer command handlers keyed by the integer command type; onCommand ignores any type without
	 * an entry, and entries are only added during construction.
	 */
	private SparseArray<JsonCommand> commands = new SparseArray<JsonCommand>();

	/**
	 * The view argument is not used; each call builds a new handler.
	 */
	public static StateIncomingWaitHandler getInstance_(Context context, Object view) {
		return new StateIncomingWaitHandler(context);
	}

	public static StateIncomingWaitHandler getInstance_(Context context) {
		return getInstance_(context, null);
	}

	public StateIncomingWaitHandler(Context context) {
		super(context);
		init_();
	}

	/**
	 * The vibrator is fetched before afterInject registers the command handlers, so both are ready
	 * once the constructor returns.
	 */
	private void init_() {
		vibrator = (Vibrator) context_.getSystemService(Context.VIBRATOR_SERVICE);
		afterInject();
	}

	void afterInject() {
		initOtherSideVideoPause();
		initOtherSideCameraOnOff();
	}

	private void initOtherSideVideoPause() {
		commands.put(
						7,
						jsonObject -> {
							// A value of 1 marks the peer activity active and the camera open; 0
							// or any other value sets both to false.
							int i = jsonUtils.getInt(jsonObject, "value");
							CallState.getInstance().setPeerActivityActive(
									i == 1);
							CallState.getInstance().setPeerCameraOpen(i == 1);
							Utils.debugFormat(
									"CallService StateIncomingWaitHandler initOtherSideVideoPause setPeerCameraOpen:%s",
									CallState.getInstance().isPeerCameraOpen());
						});
	}

	private void initOtherSideCameraOnOff() {
		commands.put(
						5,
						jsonObject -> {
							Utils.debugFormat("CallService StateIncomingWaitHandler initOtherSideCameraOnOff");
							// Value 0 marks a manual camera close and pauses the peer video, value
							// 1 marks the camera open, and a value such as 2 sets all three to
							// false.
							int i = jsonUtils.getInt(jsonObject, "value");
							CallState.getInstance().setPeerManualCloseCamera(
									i == 0);
							callService.setPeerVideoPause(i == 0);
							CallState.getInstance().setPeerCameraOpen(i == 1);
							Utils.debugFormat(
									"CallService StateIncomingWaitHandler initOtherSideCameraOnOff setPeerCameraOpen:%s",
									CallState.getInstance().isPeerCameraOpen());
						});
	}

	@Override
	public void onCommand(int type, JSONObject json) {
		// The value is read here only for the log line; the handler reads the JSON again itself.
		int value = jsonUtils.getInt(json, "value");
		Utils.debugFormat("CallService type:%d value:%d", type, value);
		JsonCommand command = commands.get(type);
		if(command != null) {
			try {
				// A JSONException from a handler is printed and swallowed, leaving this state in
				// place.
				command.doCommand(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String toString() {
		return "-StateIncomingWait";
	}

	@Override
	public void onSystemCallStart() {
		Utils.debug("CallService onSystemCallStart " + this);
		// The peer's call is rejected and recorded as a non-missed incoming call without raising
		// the unread count; then "system.call.hungup" is broadcast and the state returns to idle.
		callService.rejectCall();
		addCallMessage(buildNormalMessage().setMissed(false).setIncoming(true)
				.setUnReadPlusOne(false));
		LocalBroadcastManager.getInstance(context_).sendBroadcast(
				new Intent("system.call.hungup"));
		callService.setState(callService.getIdleStateHandler());
	}

	@Override
	public void mainStart() {
		Utils.debug("CallService mainStart not handle in " + this);
	}

	@Override
	public void onActivityPause() {
		// Queued under the id "onactivitypuase" with a 500 ms delay; onActivityResume cancels
		// everything under that id, so a resume within that time skips the notification and the
		// camera stop.
		BackgroundExecutor.execute(() -> onActivityPause_(), "onactivitypuase",
				500L, "", BackgroundExecutor.ThreadType.IO);
	}

	void onActivityPause_() {
		Utils.debug("CallService onActivityPause " + this);
		String cotent = context_.getString(R.string.solrofen_nofity_content_video);
		String title = context_.getString(R.string.solrofen_notify_title_calling);
		notifyUtils.sendTalkingNotification(context_, callService.getPeerId(),
				title, cotent);
		callService.stopCamera();
	}

	@Override
	public void onActivityResume() {
		// Any pending pause task is cancelled first, then its work is undone: the talking
		// notification is removed and the camera restarted.
		BackgroundExecutor.cancelAll("onactivitypuase", true);
		Utils.debug("CallService onActivityResume " + this);
		notifyUtils.cancelTalkingNotification();
		startCamera();
	}

	@Override
	public void onUserReject() {
		Utils.debug("CallService userRejcet " + this);
		// The record is missed and incoming, carries the refuse reason, and leaves the unread
		// count unchanged.
		playBeep(R.raw.sound_reject);
		// add a reject record
		callService.setState(callService.getWaitingCloseHandler());
		addCallMessage(buildNormalMessage()
				.setMissed(true)
				.setIncoming(true)
				.setUnReadPlusOne(false)
				.setReason(
						app.getString(R.string.solrofen_call_tip_refuse)));
		playBeep(R.raw.sound_reject);

	}

	@Override
	public void onUserAccept() {
		Utils.debug("CallService userAccept " + this);
		callService.setState(callService.getIncomingWaitConnectHandler());
	}

	@Override
	public void onUserCall(CallEventInfo event) {
		Utils.debug("CallService onUserCall " + this);
		// Only acts when the user calls the same peer who is ringing; a call to anyone else is
		// ignored in this state.
		if (event.getFrom().equals(callService.getPeerId())) {
			callService.setStartFrom(event.getStartFrom());
			// calling the peer who is calling us: accept automatically
			Utils.debug("CallService you want to call the incoming,auto accept "
					+ this);
			// Only the master side of the call sets the game info before accepting.
			if (CallState.getInstance().isMaster(configHandler.getUid())) {
				setGameInfo();
			}
			// The state switches to the connect handler before acceptCall runs.
			callService.setState(callService.getIncomingWaitConnectHandler());
			callService.acceptCall();
			// Calls started from "shortcut" skip the connect-together toast.
			if (!"shortcut".equals(event.getStartFrom())) {
				showCallToast(R.string.solrofen_tip_connect_together);
			}
		}
	}

	@Override
	public void onLeave(AbstractStateHandler next) {
		// Stops the ringtone and vibration started in onEnter.
		stopPlayIncommingMusic();
		Utils.debugFormat("CallService StateIncomingWaitHandler onLeave,isPeerCameraOpen:%s",CallState.getInstance().isPeerCameraOpen());
	}

	@Override
	public void onEnter(AbstractStateHandler prev) {
		CallState.getInstance().setStatus(CallState.Status.Incoming);
		// The camera starts only while the activity is not paused; otherwise onActivityResume
		// starts it later.
		if (!callService.isActivityPause())
			callService.startCamera(getParamsMap());
		startPlayIncomingMusic();
		if (networkUtils.is2GNetWork()) {
			show2GNetworkTips();
		}
	}

	void show2GNetworkTips() {
		UiThreadExecutor.runTask(() -> show2GNetworkTips_());
	}

	void show2GNetworkTips_() {
		toastUtils.toastCostumeWaiting(app.getString(R.string.solrofen_tips_2g));
	}

	void startPlayIncomingMusic() {
		// Start and stop both run on an IO background thread with the same "play_incoming_music"
		// tag and read and write the shared playing flag.
		BackgroundExecutor.execute(() -> startPlayIncomingMusic_(), "",
				"play_incoming_music", BackgroundExecutor.ThreadType.IO);
	}

	void startPlayIncomingMusic_() {
		Utils.debug("CallService startPlayIncomingMusic >> playing ? " + playing + " RingMode >> "
				+ audioManager.getRingerMode());
		// 已经开始播放，不需要再次播放了
		if (playing)
			return;
		playing = true;
		// Vibration depends only on isViberate, so the phone can vibrate while the ringtone is
		// off.
		performVibrator();
		if (isSound()) {
			// waitLock is called on the audio_play device before playback and lock after it
			// starts; stop calls unlock only when playing was set.
			DeviceFactory.getDevice("audio_play").waitLock();
			voipAndroidManager.stopAllMp3Files();
			speakerHandler.changeSpeaker(false);
			// Plays Constant.INCOMING_RINGTONE unless it is -1, in which case R.raw.ringtone is
			// used, after any other MP3s are stopped.
			voipAndroidManager.playMp3File(
					Constant.INCOMING_RINGTONE != -1 ? Constant.INCOMING_RINGTONE
							: R.raw.ringtone,
					true, true, false, VoipAndroid.MP3_TYPE.RINGTONE);
			DeviceFactory.getDevice("audio_play").lock();
		}
	}

	void stopPlayIncommingMusic() {
		BackgroundExecutor.execute(() -> stopPlayIncommingMusic_(), "",
				"play_incoming_music", BackgroundExecutor.ThreadType.IO);
	}

	void stopPlayIncommingMusic_() {
		if (playing) {
			playing = false;
			// 停止播放
			vibrator.cancel();
			voipAndroidManager.stopAllMp3Files();
			DeviceFactory.getDevice("audio_play").unlock();
		}
	}

	@Override
	public void onLiveReady() {
		// Starts ringing when live becomes ready; if it is already ringing, the playing flag makes
		// this a no-op.
		startPlayIncomingMusic();
	}

	@Override
	public void onVolumnKeydown() {
		Utils.debug("CallService onVolumnKeydown " + this);
		// The volume keys pause the ringtone while held and resume it on release, but only when
		// sound is enabled.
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
	
	private void performVibrator(){
		if(isViberate()){
			Utils.debug("debug:performVibrator");
			// Repeat index 0 loops the whole pattern until vibrator.cancel in stop; the leading 0
			// is the delay before the first 2000 ms buzz.
			vibrator.vibrate(pattern, 0);
		}
	}
}
