/*
 * Handles the guest's side of a line with the anchor. On entry it marks the live state as lining
 * with the guest role, and it forwards chat messages and send results through eventSender. Leaving
 * the line, being taken off it, or the anchor's live_stop each end the line call, set the role
 * back to audience and switch to the watch-living state. Leaving the show sends the exit message,
 * leaves the chat room and stops watching, and the final close waits for liveVideoHangup.
 */
package me.torrenor.mobilecg.call.live;

import android.content.Context;
import android.text.TextUtils;

import me.torrenor.mobilecg.actions.LiveVideoActions;
import me.torrenor.mobilecg.actions.interfaces.ILiveVideoActions;
import me.torrenor.mobilecg.call.AbstractStateHandler;
import me.torrenor.mobilecg.call.LiveState;
import me.torrenor.mobilecg.database.entity.GenericMessage;

/**
 * 连麦中状态: the guest is on the line with the anchor (entered from
 * StateRequestLineMicroHandler once the media has started). Leaving the line goes back to
 * watching; leaving the show closes the live video.
 */
public class StateLineLivingHandler extends AbstractStateHandler {

    /**
     * Room and line-media actions, taken from LiveVideoActions.getInstance in the constructor.
     */
    ILiveVideoActions liveVideoActions;

    /**
     * Set after the first disconnect report so that later disconnects stay silent. It is never
     * reset here, but getInstance builds a new handler each time, so a new instance reports again.
     */
    volatile boolean haveSendTcpDisconnectStatus = false;

    public StateLineLivingHandler(Context context) {
        super(context);
        liveVideoActions = LiveVideoActions.getInstance(context);
    }

    public static StateLineLivingHandler getInstance(Context context) {
        return new StateLineLivingHandler(context);
    }

    @Override
    public void onEnter(AbstractStateHandler prevState) {
        super.onEnter(prevState);
        LiveState.getInstance().setState(LiveState.STATE_LINING);
        LiveState.getInstance().setRole(LiveState.GUEST);
    }

    @Override
    public void onReceiveMessage(GenericMessage message) {
        super.onReceiveMessage(message);
        eventSender.sendLivingMessageEvent(message);
    }

    @Override
    public void onSendMessageResponse(GenericMessage message) {
        super.onSendMessageResponse(message);
        eventSender.sendSendResponseEvent(message.getResult(), message.getId());
    }

    /**
     * The guest leaves the line by choice: the room is told, then the line ends.
     */
    @Override
    public void exitLineMicro() {
        super.exitLineMicro();
        // The room is told before exitLineLiving switches to the watch state, so the message goes
        // out while the guest is still lining.
        liveVideoActions.sendExitLineMsg();
        exitLineLiving();
    }

    /**
     * Ends the line call and goes back to watching the show as audience.
     */
    @Override
    public void exitLineLiving() {
        super.exitLineLiving();
        // Line media stops first, then the role becomes audience, then the state switches, and the
        // UI event is sent last.
        liveVideoActions.exitLineLiving();
        LiveState.getInstance().setRole(LiveState.AUDIENCE);
        callService.setState(callService.getWatchLivingHandler());
        eventSender.sendExitLineEvent();
    }

    /**
     * A line_hangup naming this user as stopped means the anchor took this guest off the line.
     */
    @Override
    public void hangupOneLine(String userId, int innerId, String stopLinkUserId) {
        super.hangupOneLine(userId, innerId, stopLinkUserId);
        // Only a hangup naming this user's uid ends the line; a hangup for another guest does
        // nothing beyond the base handling.
        if (TextUtils.equals(stopLinkUserId, configHandler.getUid())) {
            exitLineLiving();
        }
    }

    /**
     * Leaves the show while on the line; the close follows in liveVideoHangup.
     */
    @Override
    public void doLiveVideoHangup() {
        super.doLiveVideoHangup();
        liveVideoActions.sendExitLineMsg();
        String chatRoomId = LiveState.getInstance().getChatRoomId();
        liveVideoActions.exitChatRoom(chatRoomId);
        String[] watchRtmpServers = LiveState.getInstance().getWatchRtmpServer();
        // Reports the first watch RTMP server, or an empty string when the list is null or empty.
        eventSender.sendExitWatchLiving(watchRtmpServers != null && watchRtmpServers.length > 0 ? watchRtmpServers[0] : "");
        // The state is not changed here; it stays lining until liveVideoHangup closes the video.
        liveVideoActions.exitLineLiving();
    }

    @Override
    public void liveVideoHangup(String liveRoom, byte[] extraData, boolean imSuccess) {
        super.liveVideoHangup(liveRoom, extraData, imSuccess);
        // Closes with code 2 when the IM side succeeded and 5 otherwise.
        closeLiveVideo(imSuccess ? 2 : 5);
    }

    /**
     * The anchor went offline: the line ends and the guest is back in the audience.
     */
    @Override
    public void onReceiveSystemMessage(GenericMessage message) {
        super.onReceiveSystemMessage(message);
        // Only live_stop is acted on. It takes the same steps as exitLineLiving but sends a
        // live-stop event instead of the exit-line event, and sends no exit message to the room.
        if ("live_stop".equals(message.getType())) {
            liveVideoActions.exitLineLiving();
            LiveState.getInstance().setRole(LiveState.AUDIENCE);
            callService.setState(callService.getWatchLivingHandler());
            eventSender.sendLiveStopMessage();
        }
    }

    @Override
    public void liveHangup(int csrc, String peerName, byte[] extra) {
        super.liveHangup(csrc, peerName, extra);
        // A live hangup from the peer is handled like the guest leaving the show.
        doLiveVideoHangup();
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
    public String toString() {
        return "-StateLineLiving";
    }
}
