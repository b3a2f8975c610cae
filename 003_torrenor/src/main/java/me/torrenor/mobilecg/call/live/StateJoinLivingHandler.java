/*
 * Handles a viewer's entry into a live session. On entry it records state code 4 in the shared
 * LiveState singleton and, if TCP is up, asks to join the chat room whose id LiveState holds. The
 * join-room reply decides the next step. Success leads to a live-room join and, if that succeeds,
 * a switch of the call service to its watch-living handler; failure closes the live video. While
 * in this state, chat messages and send replies go to the event sender, and hangups first exit the
 * chat room, whose leave reply then closes the live video.
 */
package me.torrenor.mobilecg.call.live;

import android.content.Context;

import com.solrofen.im.generic.MessageHead;

import java.util.Map;

import me.torrenor.mobilecg.actions.LiveVideoActions;
import me.torrenor.mobilecg.call.AbstractStateHandler;
import me.torrenor.mobilecg.call.LiveState;
import me.torrenor.mobilecg.database.entity.GenericMessage;
import me.torrenor.mobilecg.util.Utils;

/**
 * 加入互动直播状态
 */
public class StateJoinLivingHandler extends AbstractStateHandler {

    /**
     * Taken from the context in init and used for every chat-room and live-room join or exit made
     * by this handler.
     */
    LiveVideoActions liveVideoActions;

    public StateJoinLivingHandler(Context context) {
        super(context);

        // Runs inside the constructor so the actions field is set before any callback such as
        // onEnter can use it.
        init(context);
    }

    private void init(Context context) {
        liveVideoActions = LiveVideoActions.getInstance(context);
    }

    @Override
    public void onEnter(AbstractStateHandler prevState) {
        super.onEnter(prevState);

        LiveState.getInstance().setState(4);

        // With TCP down no join is attempted; the disconnect status is sent and the flag set, so a
        // later onTcpDisconnected does not send it a second time.
        if(systemStatus.isTcpConnected()){
            String chatRoomId = LiveState.getInstance().getChatRoomId();
            liveVideoActions.joinChatRoom(chatRoomId);
        } else {
            eventSender.sendTcpStatus(false);
            haveSendTcpDisconnectStatus = true;
        }

    }

    @Override
    public void onJoinChatRoomResponse(GenericMessage message) {
        super.onJoinChatRoomResponse(message);

        handleJoinResponse(message);
    }

    @Override
    public void onSendMessageResponse(GenericMessage message) {
        super.onSendMessageResponse(message);

        handleSendResponse(message);
    }

    @Override
    public void onReceiveMessage(GenericMessage message) {
        super.onReceiveMessage(message);
        handleReceiveMessage(message);
    }

    @Override
    public void liveAccept(int callID, String peerName, byte[] extra) {
        super.liveAccept(callID, peerName, extra);
    }

    private void handleReceiveMessage(GenericMessage message) {
        eventSender.sendLivingMessageEvent(message);
    }

    private void handleSendResponse(GenericMessage message) {
        eventSender.sendSendResponseEvent(message.getResult(), message.getId());
    }

    private void handleJoinResponse(GenericMessage message) {
        // A null reply and any nonzero result are both treated as failure and close the live video
        // with code 3.
        if (message != null && message.getResult() == 0) {
            doJoinLiveRoom();
        } else {
            closeLiveVideo(3);
        }
    }

    /**
     * Used for both the first join and a later "live_start" message. The boolean result is sent to
     * listeners before any state change. On failure the handler stays in this state, so a
     * following "live_start" can try again.
     */
    private void doJoinLiveRoom(){
        String roomId = LiveState.getInstance().getChatRoomId();
        boolean result = liveVideoActions.joinLiveRoom(roomId);
        eventSender.sendJoinLiveRoomResult(result);
        if(result){
            //加入直播间成功
            callService.setState(callService.getWatchLivingHandler());
        }
    }

    @Override
    public void onGenericMessage(MessageHead messageHead, Map messageData) {
        super.onGenericMessage(messageHead, messageData);
    }

    public static AbstractStateHandler getInstance(Context context) {
        return new StateJoinLivingHandler(context);
    }

    @Override
    public void onReceiveSystemMessage(GenericMessage message) {
        super.onReceiveSystemMessage(message);

        String type = message.getType();
        // Only "live_start" is acted on; every other system message type falls through to the
        // default and is ignored.
        switch (type){
            case "live_start":
                handleLiveStart(message.getData());
                break;
            default:
                break;
        }
    }

    /**
     * The message data is not read; the live room id comes from LiveState.
     */
    private void handleLiveStart(String data) {
        //跟第一次加入房间一样
        doJoinLiveRoom();
    }

    @Override
    public void onLeaveChatRoomResponse(GenericMessage message) {
        super.onLeaveChatRoomResponse(message);

        handleLeaveMessage(message);
    }

    private void handleLeaveMessage(GenericMessage message) {
        // Success and failure both close the live video with code 2; a nonzero result is only
        // logged.
        int result = message.getResult();
        //离开房间并释放直播内核
        if(result == 0){
            closeLiveVideo(2);
        } else {
            Utils.debugFormat("CallService handleLeaveMessage exit chat room fail");
            closeLiveVideo(2);
        }
    }

    /**
     * Only requests the chat-room exit; the close itself happens when the leave reply reaches
     * onLeaveChatRoomResponse.
     */
    @Override
    public void doLiveVideoHangup() {
        super.doLiveVideoHangup();
        LiveState liveState = LiveState.getInstance();
        String roomId = liveState.getChatRoomId();

        liveVideoActions.exitChatRoom(roomId);
    }

    /**
     * Set once a disconnect status has been sent and never cleared in this class, so the status
     * goes out at most once per instance.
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

    /**
     * A remote hangup takes the same path as a local one.
     */
    @Override
    public void liveHangup(int csrc, String peerName, byte[] extra) {
        super.liveHangup(csrc, peerName, extra);
        doLiveVideoHangup();
    }
}
