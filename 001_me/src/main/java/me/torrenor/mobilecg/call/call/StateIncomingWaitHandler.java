/*
 * Drives the ringing phase of an incoming video call. On entry it marks the call as Incoming,
 * starts the local camera unless the activity is paused, and starts ringtone and vibration on a
 * background IO thread; onLeave stops them whatever state comes next. Peer control messages that
 * arrive meanwhile are dispatched by numeric type through the commands table, which the
 * constructor fills before any callback. A user accept, a reject, a call placed back to the same
 * peer, or a system phone call starting each end the phase by handing callService the next state
 * handler.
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
import me.torrenor.mobilecg.sdk.CGSDKClient;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.voip.VoipAndroid;

import org.json.JSONException;
import org.json.JSONObject;

public class StateIncomingWaitHandler extends AbstractIncomingStateHandler {

    boolean playing = false;

    Vibrator vibrator;

    /**
     * In Android's vibration pattern format, entries alternate pause and vibrate times in ms,
     * starting with a pause. So this buzzes 2000 ms and rests 1500, then buzzes 800 ms at a time
     * with rests shrinking from 1700 to 1200 to 700. One pass of the 31 entries sums to 29500 ms.
     */
    private static final long[] pattern = {   // 停 响铃 停 响铃 停 响铃  -- 循环
            0, 2000, 1500,
            800, 1700,
            800, 1700,
            800, 1700,
            800, 1200,
            800, 1200,
            800, 1200,
            800, 1200,
            800, 700,
            800, 700,
            800, 700,
            800, 700,
            800, 700,
            800, 700,
            800, 700
    };

    /**
     * Peer command handlers keyed by command type; onCommand looks the type up here, so a type
     * that was never registered is ignored.
     */
    private SparseArray<AbstractStateHandler.JsonCommand> commands = new SparseArray<AbstractStateHandler.JsonCommand>();

    /**
     * The view argument is not used; every call builds a fresh handler.
     */
    public static StateIncomingWaitHandler getInstance_(Context context, Object view) {
        return new StateIncomingWaitHandler(context);
    }

    public static StateIncomingWaitHandler getInstance_(Context context) {
        return getInstance_(context, null);
    }

    /**
     * Runs from the constructor after super(context), because it reads context_; the vibrator and
     * the command table are ready before any state callback.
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
        // Type 7: a value of 1 marks the peer as active with its camera open; any other value
        // marks both false.
        commands.put(7, (jsonObject) -> {
            int value = jsonUtils.getInt(jsonObject, "value");

            CallState.getInstance().setPeerActivityActive(value == 1);
            CallState.getInstance().setPeerCameraOpen(value == 1);
            Utils.debugFormat("CallService StateIncomingWaitHandler initOtherSideVideoPause setPeerCameraOpen:%s", CallState.getInstance().isPeerCameraOpen());
        });
    }

    private void initOtherSideCameraOnOff() {
        // Type 5: a value of 0 marks the camera as closed by the peer's own choice and pauses peer
        // video, and 1 marks it open. Any other value clears the manual-close flag and the video
        // pause but still marks the camera closed.
        commands.put(5, (jsonObject)->{
            Utils.debugFormat("CallService StateIncomingWaitHandler initOtherSideCameraOnOff");
            int value = jsonUtils.getInt(jsonObject, "value");
            CallState.getInstance().setPeerManualCloseCamera(value == 0);
            callService.setPeerVideoPause(value == 0);

            CallState.getInstance().setPeerCameraOpen(value == 1);
            Utils.debugFormat("CallService StateIncomingWaitHandler initOtherSideCameraOnOff setPeerCameraOpen:%s", CallState.getInstance().isPeerCameraOpen());
        });
    }

    public StateIncomingWaitHandler(Context context) {
        super(context);
        init_();
    }

    @Override
    public void onCommand(int type, JSONObject obj) {
        // The value is read here only for the log line; each handler reads it again from the same
        // object.
        int value = jsonUtils.getInt(obj, "value");
        Utils.debugFormat("CallService type:%d value:%d", type, value);
        AbstractStateHandler.JsonCommand keeperProxy = commands.get(type);
        if (keeperProxy != null) {
            try {
                keeperProxy.doCommand(obj);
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
        // A system phone call takes priority. The incoming call is rejected and recorded as not
        // missed, without raising the unread count. The UI is then told through a local broadcast,
        // and the state returns to idle.
        callService.rejectCall();

        addCallMessage(
                buildNormalMessage()
                        .setMissed(false)
                        .setIncoming(true)
                        .setUnReadPlusOne(false));

        LocalBroadcastManager.getInstance(context_).sendBroadcast(new Intent("system.call.hungup"));


        callService.setState(callService.getIdleStateHandler());
    }

    @Override
    public void mainStart() {
        Utils.debug("CallService mainStart not handle in " + this);
    }

    @Override
    public void onActivityPause() {
        // The pause work is deferred 500 ms under the onactivitypuase tag. onActivityResume
        // cancels that tag, so a quick return to the activity can drop the pending work.
        BackgroundExecutor.execute(() -> onActivityPause_(), "onactivitypuase", 500L, "", BackgroundExecutor.ThreadType.IO);

    }

    void onActivityPause_() {
        Utils.debug("CallService onActivityPause " + this);


        String content = context_.getString(R.string.solrofen_nofity_content_video);
        String title = context_.getString(R.string.solrofen_notify_title_calling);
        // While the activity is in the background the user gets an ongoing-call notification for
        // the peer and the camera is released; onActivityResume undoes both.
        notifyUtils.sendTalkingNotification(
                context_, 
                callService.getPeerId(), 
                title, 
                content);
        callService.stopCamera();
    }

    @Override
    public void onActivityResume() {
        BackgroundExecutor.cancelAll("onactivitypuase", true);
        Utils.debug("CallService onActivityResume " + this);
        notifyUtils.cancelTalkingNotification();
        startCamera();
    }

    @Override
    public void onUserReject() {
        Utils.debug("CallService userRejcet " + this);

        // The reject event goes out before the state moves to the waiting-close handler. The call
        // is logged as missed with the refuse reason, without raising the unread count.
        sendCallEvent(CGSDKClient.CallEvent.INCOMING_REJECT);

        playBeep(R.raw.sound_reject);
        callService.setState(callService.getWaitingCloseHandler());

        addCallMessage(
                buildNormalMessage()
                        .setMissed(true)
                        .setIncoming(true)
                        .setUnReadPlusOne(false)
                        .setReason(app.getString(R.string.solrofen_call_tip_refuse)));

        playBeep(R.raw.sound_reject);
    }

    @Override
    public void onUserAccept(String extra) {
        Utils.debug("CallService userAccept " + this);
        callService.initCallingCallInfo(extra);

        sendCallEvent(CGSDKClient.CallEvent.INCOMING_ACCEPT);

        callService.setState(callService.getIncomingWaitConnectHandler());
    }

    @Override
    public void onUserCall(CallEventInfo callEventInfo) {
        Utils.debug("CallService onUserCall " + this);
        // Calling the very peer who is ringing counts as an accept. Game info is set only when
        // this user is master, and the state switches to wait-connect before acceptCall runs. A
        // call to anyone else is ignored here.
        if (callEventInfo.getFrom().equals(callService.getPeerId())) {
            Utils.debug("CallService you want to call the incoming,auto accept " + this);
            if (CallState.getInstance().isMaster(configHandler.getUid())) {
                setGameInfo();
            }

            sendCallEvent(CGSDKClient.CallEvent.INCOMING_ACCEPT);
            callService.setState(callService.getIncomingWaitConnectHandler());
            callService.acceptCall();
        }
    }

    @Override
    public void onLeave(AbstractStateHandler next) {
        stopPlayIncommingMusic();
        Utils.debugFormat("CallService StateIncomingWaitHandler onLeave,isPeerCameraOpen:%s", CallState.getInstance().isPeerCameraOpen());
    }

    @Override
    public void onEnter(AbstractStateHandler prev) {
        CallState.getInstance().setStatus(CallState.Status.Incoming);
        // The camera starts only while the activity is in the foreground; otherwise
        // onActivityResume starts it later.
        if(!callService.isActivityPause()) {
            callService.startCamera(getParamsMap());
        }
        startPlayIncomingMusic();
        callUtils.videoIncoming();
        sendCallEvent(CGSDKClient.CallEvent.INCOMING);
    }

    void startPlayIncomingMusic() {
        // A ringtone setting of -2 skips both sound and vibration; the stop path checks the same
        // value, so neither side runs.
        if(Constant.INCOMING_RINGTONE == -2) return;
        BackgroundExecutor.execute(()-> startPlayIncomingMusic_(), "", "play_incoming_music", BackgroundExecutor.ThreadType.IO);
    }

    void startPlayIncomingMusic_() {
        Utils.debug ("CallService startPlayIncomingMusic >> playing ? " + playing + " RingMode >> " + audioManager.getRingerMode());

        // onEnter and onLiveReady both call this, so a second call while already ringing returns
        // at once.
        if (playing) {
            return;
        }
        playing = true;
        // Vibration depends only on isViberate, not on isSound.
        performVibrator();
        if (isSound()) {

            // Waits for the audio_play device, stops any other mp3 and switches the speaker off
            // before playing. The device is locked afterwards and unlocked only in
            // stopPlayIncommingMusic_.
            DeviceFactory.getDevice("audio_play").waitLock();
            voipAndroidManager.stopAllMp3Files();
            speakerHandler.changeSpeaker(false);
            voipAndroidManager.playMp3File(
                    Constant.INCOMING_RINGTONE != -1 ? Constant.INCOMING_RINGTONE : R.raw.ringtone,
                    true,
                    true,
                    false,
                    VoipAndroid.MP3_TYPE.RINGTONE);
            DeviceFactory.getDevice("audio_play").lock();
        }
    }

    void stopPlayIncommingMusic() {
        if(Constant.INCOMING_RINGTONE == -2) return;
        BackgroundExecutor.execute(()-> stopPlayIncommingMusic_(), "", "play_incoming_music", BackgroundExecutor.ThreadType.IO);
    }

    void stopPlayIncommingMusic_() {
        // Undoes only what the start path set up; a stop with nothing playing leaves the vibrator,
        // mp3 playback and device lock untouched.
        if (playing) {
            playing = false;
            vibrator.cancel();
            voipAndroidManager.stopAllMp3Files();
            DeviceFactory.getDevice("audio_play").unlock();
        }
    }

    @Override
    public void onLiveReady() {
        startPlayIncomingMusic();
    }

    @Override
    public void onVolumnKeydown() {
        Utils.debug("CallService onVolumnKeydown " + this);
        // Volume keys pause and resume the ringtone, and only when sound is on.
        if (isSound()) voipAndroidManager.pauseMp3();
    }

    @Override
    public void onVolumnKeyUp() {
        Utils.debug("CallService onVolumnKeyUp " + this);
        if (isSound()) voipAndroidManager.resumeMp3();
    }

    private void performVibrator() {
        if (isViberate()) {
            Utils.debug("debug:performVibrator");
            // Repeat index 0 loops the whole pattern until stopPlayIncommingMusic_ cancels the
            // vibrator.
            vibrator.vibrate(pattern, 0);
        }
    }

}
