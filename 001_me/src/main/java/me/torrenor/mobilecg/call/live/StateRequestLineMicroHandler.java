/*
 * Manages the live-video phase in which the local user has asked the broadcaster to let them join
 * as a co-broadcaster (line micro) and is waiting for the answer. onEnter records state 6 and role
 * 6 in the shared LiveState singleton, then sends the request, or only reports a lost TCP
 * connection if it is down. Each outcome moves CallService to another handler: a rejection, a
 * failed openLineMicro or a live_stop system message returns to the watch-living handler, and
 * sendMediaDataStart starts the media and hands over to the line-living handler. Hangup callbacks
 * end the session through closeLiveVideo or doLiveVideoHangup.
 */
package me.torrenor.mobilecg.call.live;

import android.content.Context;

import com.solrofen.im.CallType;
import com.solrofen.im.NetworkType;

import me.torrenor.mobilecg.actions.LiveVideoActions;
import me.torrenor.mobilecg.call.AbstractStateHandler;
import me.torrenor.mobilecg.call.CallService;
import me.torrenor.mobilecg.call.LiveState;
import me.torrenor.mobilecg.database.entity.GenericMessage;
import me.torrenor.mobilecg.net.protocol.LiveVideoInfo;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.Utils;

/**
 * 视频直播连麦向对方请求连麦状态
 */
public class StateRequestLineMicroHandler extends AbstractStateHandler {

    /**
     * Created in the constructor and used to send the request, open the line micro and leave the
     * chat room.
     */
    private LiveVideoActions liveVideoActions;

    /**
     * Only onTcpDisconnected sets this, and nothing here resets it, so this handler reports one
     * disconnect at most. The report from onEnter does not set it, so a later disconnect can
     * report again. volatile makes a write from one thread visible to the others.
     */
    volatile boolean haveSendTcpDisconnectStatus = false;

    public StateRequestLineMicroHandler(Context context) {
        super(context);
        liveVideoActions = LiveVideoActions.getInstance(context);
    }

    /**
     * Returns a new handler on every call rather than a shared one.
     */
    public static AbstractStateHandler getInstance(Context context) {
        return new StateRequestLineMicroHandler(context);
    }

    @Override
    public void requestLineMicro(String liveRoom, int csrc, int method, String param, byte[] extraData) {
        super.requestLineMicro(liveRoom, csrc, method, param, extraData);
    }

    @Override
    public void onReceiveMessage(GenericMessage msg) {
        super.onReceiveMessage(msg);
        eventSender.sendLivingMessageEvent(msg);
    }

    @Override
    public void onEnter(AbstractStateHandler predecessor) {
        super.onEnter(predecessor);
        // State and role are set before the request goes out, so later callbacks such as
        // startLineVideo read role 6 from LiveState.
        LiveState.getInstance().setState(6);
        LiveState.getInstance().setRole(6);
        // When TCP is down, no request is sent and the handler stays in this state. Only the UI is
        // told that the connection is down.
        if (systemStatus.isTcpConnected()) {
            liveVideoActions.requestLineMicro();
        } else {
            eventSender.sendTcpStatus(false);
        }
    }

    @Override
    public void rejectLineMicroRequest() {
        super.rejectLineMicroRequest();
        // Also reached from startLineVideo when openLineMicro fails, so both paths end on the
        // watch-living handler.
        CallService.getInstance().setState(CallService.getInstance().getWatchLivingHandler());
    }

    @Override
    public void startLineVideo(LiveVideoInfo callInfo) {
        super.startLineVideo(callInfo);
        // The role passed is the one stored in LiveState, which is 6 from onEnter unless something
        // else has changed it since.
        boolean actionResult = liveVideoActions.openLineMicro(callInfo, LiveState.getInstance().getChatRoomId(), LiveState.getInstance().getRole());
        Utils.debugFormat("CallService StateRequestLineMicroHandler startLineVideo result %s ", actionResult);
        // On failure the role is set to 1 before the rejection path runs, so the watch-living
        // handler starts with role 1 in LiveState.
        if (!actionResult) {
            LiveState.getInstance().setRole(1);
            rejectLineMicroRequest();
        }
    }

    @Override
    public void startLiveCallOverTime(String liveRoom) {
        super.startLiveCallOverTime(liveRoom);
        // A timeout closes with code 4. The hangup paths below use 2 on IM success and 5 on IM
        // failure.
        closeLiveVideo(4);
    }

    /**
     * 启动视频直播的客户端
     */
    @Override
    public void sendMediaDataStart(int status, String peerName, CallType callType, NetworkType netType, int cpuLevel, int aspect, String peerSdp, String peerOS, String voipSdp,
                                   int bitRate) {
        super.sendMediaDataStart(status, peerName, callType, netType, cpuLevel, aspect, peerSdp, peerOS, voipSdp, bitRate);
        // Media start has arrived, so pending tasks queued under the id start_live_video_over_time
        // are cancelled.
        BackgroundExecutor.cancelAll("start_live_video_over_time", false);
        LiveState liveState = LiveState.getInstance();
        int role = liveState.getRole();
        String publishUrl = "";
        LiveVideoInfo info = LiveState.getInstance().getLiveVideoInfo();
        // With no stored LiveVideoInfo, the profile falls back to 0 and the publish URL to an
        // empty string.
        int profile = info != null ? info.getCsrc() : 0;
        if (info != null) {
            // Only the first RTMP server in the array is used as the publish URL.
            publishUrl = info.getRtmpServer()[0];
        } else {
            publishUrl = "";
            Utils.debugFormat("CallService StateRequestLineMicroHandler sendMediaDataStart LiveVideoInfo \u4e3a\u7a7a");
        }
        // Role comes from LiveState, and the peer and VoIP SDPs and the bit rate come straight
        // from this callback.
        voipAndroidManager.startLiveCall(role, true, true, bitRate, peerSdp, voipSdp, profile, publishUrl);
        LiveState.getInstance().setState(7);
        // The state is set to 7 before the switch. Control then passes to the line-living handler,
        // so this handler gets no more media callbacks.
        callService.setState(CallService.getInstance().getLineLivingHandler());
    }

    @Override
    public void liveVideoHangup(String liveRoom, byte[] extraData, boolean imSuccess) {
        super.liveVideoHangup(liveRoom, extraData, imSuccess);
        // The result of the IM hangup only picks the close code: 2 when it succeeded, 5 when it
        // failed.
        if (imSuccess) {
            closeLiveVideo(2);
        } else {
            Utils.debugFormat("CallService liveVideoHangup im hang up fail");
            closeLiveVideo(5);
        }
    }

    /**
     * 执行结束视频直播的操作.
     */
    @Override
    public void doLiveVideoHangup() {
        super.doLiveVideoHangup();
        // The chat room is left before the UI and CallService are notified, using the id read
        // here.
        String chatRoomId = LiveState.getInstance().getChatRoomId();
        liveVideoActions.exitChatRoom(chatRoomId);
        String[] watchRtmpServers = LiveState.getInstance().getWatchRtmpServer();
        // The UI gets the first watch RTMP server, or an empty string when none is stored.
        if (watchRtmpServers != null && watchRtmpServers.length > 0) {
            eventSender.sendExitWatchLiving(watchRtmpServers[0]);
        } else {
            eventSender.sendExitWatchLiving("");
        }
        // Passes null as the extra data for this local hangup.
        callService.liveVideoHangup(chatRoomId, null);
    }

    /**
     * 处理发送消息的响应
     */
    @Override
    public void onSendMessageResponse(GenericMessage msg) {
        super.onSendMessageResponse(msg);
        // Forwards only the result and the message id to the UI.
        eventSender.sendSendResponseEvent(msg.getResult(), msg.getId());
    }

    @Override
    public void onReceiveSystemMessage(GenericMessage msg) {
        super.onReceiveSystemMessage(msg);
        String contentType = msg.getType();
        // getType must not return null, because a switch on a null String throws
        // NullPointerException.
        switch (contentType) {
            case "live_stop": // 主播下线监听
                // Moves back to watching before the UI is told that the broadcaster stopped. Every
                // other system message type is ignored.
                callService.setState(callService.getWatchLivingHandler());
                eventSender.sendLiveStopMessage();
                break;
            default:

                break;
        }

    }

    @Override
    public void onTcpDisconnected() {
        super.onTcpDisconnected();
        if (!haveSendTcpDisconnectStatus) {
            eventSender.sendTcpStatus(false);
            haveSendTcpDisconnectStatus = true;
        }
    }

    @Override
    public void liveHangup(int callType, String account, byte[] passthrough) {
        super.liveHangup(callType, account, passthrough);
        // A hangup from the other side runs the same full local teardown as doLiveVideoHangup.
        doLiveVideoHangup();
    }
}
