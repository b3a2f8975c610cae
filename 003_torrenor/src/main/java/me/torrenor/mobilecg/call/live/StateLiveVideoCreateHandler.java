/*
 * Handles the host side of starting a live broadcast. On entry it records state code 2 in
 * LiveState and joins the chat room if TCP is connected. A successful join reply asks
 * LiveVideoActions to open the live video for the stored role and room. The flow then waits for
 * sendMediaDataStart, which cancels the start-timeout task, switches the call service to its
 * living-video handler and starts the live call with values read from LiveState. A failed join,
 * the start timeout and any hangup each close the live video with their own code.
 */
package me.torrenor.mobilecg.call.live;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.solrofen.im.CallType;
import com.solrofen.im.NetworkType;

import me.torrenor.mobilecg.actions.LiveVideoActions;
import me.torrenor.mobilecg.call.AbstractStateHandler;
import me.torrenor.mobilecg.call.LiveState;
import me.torrenor.mobilecg.database.entity.GenericMessage;
import me.torrenor.mobilecg.net.protocol.LiveVideoInfo;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.Utils;

/**
 * 创建直播状态
 */
public class StateLiveVideoCreateHandler extends AbstractStateHandler {

    LiveVideoActions liveVideoActions;

    public static StateLiveVideoCreateHandler getInstance(Context context) {
        return new StateLiveVideoCreateHandler(context);
    }

    public StateLiveVideoCreateHandler(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        liveVideoActions = LiveVideoActions.getInstance(context);
    }

    @Override
    public void onEnter(AbstractStateHandler prevState) {
        super.onEnter(prevState);
        
        LiveState.getInstance().setState(2);

        // When TCP is down no join is attempted, and the flag stops onTcpDisconnected from
        // reporting the same status again.
        if(systemStatus.isTcpConnected()){
            String chatRoomId = LiveState.getInstance().getChatRoomId();
            liveVideoActions.joinChatRoom(chatRoomId);
        } else {
            eventSender.sendTcpStatus(false);
            haveSendTcpDisconnectStatus = true;
        }
    }

    @Override
    public void startLiveCallOverTime(String token) {
        super.startLiveCallOverTime(token);
        closeLiveVideo(4);
    }

    @Override
    public void sendMediaDataStart(int callID, String token, CallType callType, NetworkType networkType, int inputIdx, int outputIdx, String initData, String description, String extra, int maxVideoRate) {
        super.sendMediaDataStart(callID, token, callType, networkType, inputIdx, outputIdx, initData, description, extra, maxVideoRate);

        // Cancels the tasks tagged "start_live_video_over_time" so the timeout cannot close a
        // broadcast whose media has already started.
        BackgroundExecutor.cancelAll("start_live_video_over_time", false);


        // The handler switch happens before the live call is started, so callbacks raised by
        // startLiveCall reach the living-video handler.
        callService.setState(callService.getLivingVideoHandler());

        LiveState liveState = LiveState.getInstance();
        LiveVideoInfo liveVideoInfo = liveState.getLiveVideoInfo();
        // Without LiveVideoInfo the call starts with csrc 0 and an empty server; otherwise the
        // first RTMP server entry is used.
        int csrc = 0;
        String rtmpServ = "";
        if(liveVideoInfo != null){
            csrc = liveVideoInfo.getCsrc();
            rtmpServ = liveVideoInfo.getRtmpServer()[0];
        }
        voipAndroidManager.startLiveCall(liveState.getRole(), true, true, maxVideoRate, initData, extra, csrc, rtmpServ);

        // Portrait maps to offset 0 and landscape to offset 1; any other orientation value leaves
        // the capture rotation unchanged.
        if(liveState.getOrientation() == Configuration.ORIENTATION_PORTRAIT)
        {
            voipAndroidManager.setVideoCaptureRotationOffset(0);
        }
        else if(liveState.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
        {
            voipAndroidManager.setVideoCaptureRotationOffset(1);
        }
    }

    @Override
    public void doLiveVideoHangup() {
        super.doLiveVideoHangup();
        String roomId = LiveState.getInstance().getChatRoomId();

        // A null or empty room id skips the chat-room exit and the hangup notice, but the live
        // video is still closed with code 2.
        if (!TextUtils.isEmpty(roomId)) {
            liveVideoActions.exitChatRoom(roomId);
            callService.liveVideoHangup(roomId, null);
        }

        closeLiveVideo(2);
    }

    @Override
    public void onJoinChatRoomResponse(GenericMessage message) {
        super.onJoinChatRoomResponse(message);

        handleJoinResponse(message);
    }

    /**
     * Becomes true after the first successful openLiveVideo and is never cleared here; once set, a
     * later failed open returns without closing the broadcast.
     */
    boolean waitMedia = false;
    private void handleJoinResponse(GenericMessage message) {
        // A nonzero result means the chat-room join failed; it is logged to file and closed with
        // code 3, separately from a failure to open the live video.
        if (message.getResult() == 0) {
            int roleType = LiveState.getInstance().getRole();
            String roomId = LiveState.getInstance().getChatRoomId();
            boolean b = liveVideoActions.openLiveVideo(roleType, roomId);
            if(b){
                waitMedia = true;
                Utils.debugFormat("CallService handleJoinResponse create and join live room success");
            } else {
                if(waitMedia) {
                    return;
                }
                Utils.debugFormat("CallService handleJoinResponse create and join live room fail, errorCode is %s, errorInfo is %s", message.getErrorCode(), message.getErrorInfo());
                Utils.debugForceWriteFile("CallService 加入直播间失败,错误码:" + message.getErrorCode() + ",错误描述:" + message.getErrorInfo());

                closeLiveVideo(4);
            }
        } else {
            Utils.debugFormat("CallService handleJoinResponse join chat room fail");
            Utils.debugForceWriteFile("CallService 加入聊天室失败,错误码:" + message.getErrorCode() + ",错误描述:" + message.getErrorInfo());
            closeLiveVideo(3);
        }
    }

    /**
     * Ensures the TCP-down status is sent at most once per instance, whether from onEnter or from
     * onTcpDisconnected.
     */
    private volatile boolean haveSendTcpDisconnectStatus = false;

    @Override
    public void onTcpDisconnected() {
        super.onTcpDisconnected();
        if(!haveSendTcpDisconnectStatus) {
            eventSender.sendTcpStatus(false);
            haveSendTcpDisconnectStatus = true;
        }
    }

    @Override
    public void liveHangup(int csrc, String peerName, byte[] extra) {
        super.liveHangup(csrc, peerName, extra);
        doLiveVideoHangup();
    }

}
