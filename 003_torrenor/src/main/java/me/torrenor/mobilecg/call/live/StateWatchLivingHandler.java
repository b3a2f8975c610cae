/*
 * Handles the state in which a viewer is watching a live stream. On entry it records state code 5
 * in LiveState. It forwards chat messages and send replies to the event sender and turns
 * "live_start" and "live_stop" system messages into events, storing the announced RTMP server on
 * start. On TCP loss the disconnect is reported once. On reconnect it rejoins the chat room
 * through joinChatRoomByFib and repeats the join after every failed reply, until a success reports
 * TCP as up again. Hangup exits the chat room, broadcasts the exit with the first watch RTMP
 * server and closes the live video; requestLineMicro moves to the request-line-micro handler.
 */
package me.torrenor.mobilecg.call.live;

import android.content.Context;

import me.torrenor.mobilecg.actions.LiveVideoActions;
import me.torrenor.mobilecg.actions.interfaces.ILiveVideoActions;
import me.torrenor.mobilecg.call.AbstractStateHandler;
import me.torrenor.mobilecg.call.LiveState;
import me.torrenor.mobilecg.database.entity.GenericMessage;
import me.torrenor.mobilecg.database.entity.LiveSystemGenericMessage;

public class StateWatchLivingHandler extends AbstractStateHandler {

    ILiveVideoActions liveVideoActions;

    public StateWatchLivingHandler(Context context) {
        super(context);

        init(context);
    }

    public static StateWatchLivingHandler getInstance(Context context) {
        return new StateWatchLivingHandler(context);
    }

    private void init(Context context) {
        liveVideoActions = LiveVideoActions.getInstance(context);
    }

    @Override
    public void onEnter(AbstractStateHandler prevState) {
        super.onEnter(prevState);

        LiveState.getInstance().setState(5);

        // Unlike the join handlers, this does not set the flag, so the first onTcpDisconnected
        // reports the disconnect again.
        if (!systemStatus.isTcpConnected()) {
            eventSender.sendTcpStatus(false);
        }
    }

    @Override
    public void onLeave(AbstractStateHandler nextState) {
        super.onLeave(nextState);
    }

    @Override
    public void doLiveVideoHangup() {
        super.doLiveVideoHangup();
        LiveState liveState = LiveState.getInstance();
        String roomId = liveState.getChatRoomId();

        // The live video is closed right after the exit request instead of waiting for a leave
        // reply, because this class does not handle onLeaveChatRoomResponse.
        liveVideoActions.exitChatRoom(roomId);

        //广播退出观看
        String[] watchRtmpServer = LiveState.getInstance().getWatchRtmpServer();
        // A null or empty server list broadcasts an empty string; otherwise only the first server
        // is sent.
        if(watchRtmpServer != null && watchRtmpServer.length > 0){
            String rtmpWatch = watchRtmpServer[0];
            eventSender.sendExitWatchLiving(rtmpWatch);
        } else {
            eventSender.sendExitWatchLiving("");
        }

        closeLiveVideo(2);
    }

    @Override
    public void onSendMessageResponse(GenericMessage message) {
        super.onSendMessageResponse(message);

        handleSendResponse(message);
    }

    private void handleSendResponse(GenericMessage message) {
        eventSender.sendSendResponseEvent(message.getResult(), message.getId());
    }

    private void handleReceiveMessage(GenericMessage message) {
        eventSender.sendLivingMessageEvent(message);
    }

    @Override
    public void onReceiveMessage(GenericMessage message) {
        super.onReceiveMessage(message);
        handleReceiveMessage(message);
    }

    @Override
    public void onReceiveSystemMessage(GenericMessage message) {
        super.onReceiveSystemMessage(message);
        handleSystemMessage(message);
    }

    private void handleSystemMessage(GenericMessage message) {
        String type = message.getType();
        // Unlisted system message types are ignored.
        switch (type){
            case "live_stop":
                handleLiveStopMessage(message.getData());
                break;
            case "live_start":
                handleLiveStartMessage(message.getData());
                break;
            default:
                break;
        }
    }

    private void handleLiveStartMessage(String data) {
        // If fromJson yields null, the stored watch server is left as it was and no start event is
        // sent.
        LiveSystemGenericMessage liveSystemGenericMessage = LiveSystemGenericMessage.fromJson(data);

        if(liveSystemGenericMessage != null){
            LiveState.getInstance().setWatchRtmpServer(liveSystemGenericMessage.getRtmpServer());

            eventSender.sendLiveStartEvent();
        }
    }

    private void handleLiveStopMessage(String data) {
        // The parsed content is used only as a null check; the stop event itself carries no data.
        LiveSystemGenericMessage liveSystemGenericMessage = LiveSystemGenericMessage.fromJson(data);
        if(liveSystemGenericMessage != null){
            eventSender.sendLiveStopMessage();
        }
    }

    @Override
    public void requestLineMicro() {
        super.requestLineMicro();

        // Switches the call service to its request-line-micro handler, leaving this state.
        callService.setState(callService.getRequestLineMicroHandler());
    }

    /**
     * Cleared on every reconnect, so each new disconnect is reported once.
     */
    volatile boolean haveSendTcpDisconnectStatus = false;

    @Override
    public void onTcpDisconnected() {
        super.onTcpDisconnected();

        if (!haveSendTcpDisconnectStatus) {
            eventSender.sendTcpStatus(false);
            haveSendTcpDisconnectStatus = true;
        }

    }

    @Override
    public void onTcpConnected() {
        super.onTcpConnected();
        // The init call comes before each reconnect join, before joinChatRoomByFib is asked for
        // the stored room.
        liveVideoActions.initJoinChatRoomByFib();
        liveVideoActions.joinChatRoomByFib(LiveState.getInstance().getChatRoomId());

        haveSendTcpDisconnectStatus = false;
    }

    @Override
    public void onJoinChatRoomResponse(GenericMessage message) {
        super.onJoinChatRoomResponse(message);

        // A success reports TCP as up; a null reply or any nonzero result issues another
        // joinChatRoomByFib, so failures keep retrying until one succeeds.
        if(message != null && message.getResult() == 0){
            eventSender.sendTcpStatus(true);
        } else {
            liveVideoActions.joinChatRoomByFib(LiveState.getInstance().getChatRoomId());
        }
    }

    @Override
    public void liveHangup(int csrc, String peerName, byte[] extra) {
        // A remote hangup runs the same exit, broadcast and close steps as a local one.
        super.liveHangup(csrc, peerName, extra);

        doLiveVideoHangup();
    }
}
