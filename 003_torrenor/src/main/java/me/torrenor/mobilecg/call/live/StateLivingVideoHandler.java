/*
 * Runs the anchor's side of a live show: onEnter marks LiveState as living and announces the
 * start, and incoming messages and send results are passed on as events. The anchor can accept
 * line-mic guests, remove them (also sending a line_hangup message to the room) or let them leave
 * on their own. Either stop path, the anchor's own or a liveHangup, goes through
 * liveVideoActions.liveHangup and ends in closeLiveVideo. A TCP drop reports one status per
 * disconnect, and a reconnect keeps rejoining the chat room until a join reply carries result 0.
 */
package me.torrenor.mobilecg.call.live;

import android.content.Context;
import android.text.TextUtils;

import me.torrenor.mobilecg.actions.LiveVideoActions;
import me.torrenor.mobilecg.actions.interfaces.ILiveVideoActions;
import me.torrenor.mobilecg.call.AbstractStateHandler;
import me.torrenor.mobilecg.call.LiveState;
import me.torrenor.mobilecg.database.entity.GenericMessage;
import me.torrenor.mobilecg.database.entity.LineHangupGenericMessage;
import me.torrenor.mobilecg.util.Utils;

/**
 * 主播直播中状态: the anchor's live show runs (entered from StateLiveVideoCreateHandler once the
 * media has started). Takes line-mic guests on and off and ends the show.
 */
public class StateLivingVideoHandler extends AbstractStateHandler {

    /**
     * Taken from LiveVideoActions.getInstance. Every room operation of this state goes through it.
     */
    ILiveVideoActions liveVideoActions;

    /**
     * Sent once per disconnect; onTcpConnected clears it.
     */
    volatile boolean haveSendTcpDisconnectStatus = false;

    public StateLivingVideoHandler(Context context) {
        super(context);
        liveVideoActions = LiveVideoActions.getInstance(context);
    }

    /**
     * Builds a new handler on every call, so per-instance state such as
     * haveSendTcpDisconnectStatus starts out cleared.
     */
    public static StateLivingVideoHandler getInstance(Context context) {
        return new StateLivingVideoHandler(context);
    }

    @Override
    public void onEnter(AbstractStateHandler prevState) {
        super.onEnter(prevState);
        LiveState.getInstance().setState(LiveState.STATE_LIVING);
        eventSender.sendStartLiveVideoEvent();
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
     * The anchor accepts a guest's line-mic request.
     */
    @Override
    public void startLineMicro(String chatRoomId, String userId) {
        super.startLineMicro(chatRoomId, userId);
        boolean result = liveVideoActions.startLineMicro(chatRoomId, userId);
        Utils.debugFormat("CallService StateLivingVideoHandler startLineMicro result %s", result);
    }

    /**
     * A guest left the line (line_hangup in the room). A line_hangup naming a stopped user is the
     * anchor's own, already handled in getOutOneLinePlayer.
     */
    @Override
    public void hangupOneLine(String userId, int innerId, String stopLinkUserId) {
        super.hangupOneLine(userId, innerId, stopLinkUserId);
        // Returning before hangupOneLine stops the line from being torn down, and the
        // player-change event from firing, a second time.
        if (!TextUtils.isEmpty(stopLinkUserId)) {
            return;
        }
        liveVideoActions.hangupOneLine(LiveState.getInstance().getChatRoomId(), userId, innerId);
        eventSender.sendLinePlayerChangeEvent();
    }

    /**
     * The anchor takes a guest off the line and tells the room, so the guest's side leaves too.
     */
    @Override
    public void getOutOneLinePlayer(String userId, int csrc) {
        super.getOutOneLinePlayer(userId, csrc);
        String chatRoomId = LiveState.getInstance().getChatRoomId();
        liveVideoActions.hangupOneLine(chatRoomId, userId, csrc);
        // stopLinkUserId is set to the removed guest. hangupOneLine takes a non-empty
        // stopLinkUserId as already handled.
        GenericMessage message = new GenericMessage();
        message.setType("line_hangup");
        message.setData(new LineHangupGenericMessage()
                .setUserId(userId)
                .setInnerId(csrc)
                .setStopLinkUserId(userId)
                .toJson());
        liveVideoActions.sendMessage(message, chatRoomId);
        eventSender.sendLinePlayerChangeEvent();
    }

    /**
     * Stops the show; the close follows in liveVideoHangup once the IM hangup has run.
     */
    @Override
    public void doLiveVideoHangup() {
        super.doLiveVideoHangup();
        String chatRoomId = LiveState.getInstance().getChatRoomId();
        // Only starts the IM hangup. The state stays living until liveVideoHangup reports back.
        liveVideoActions.liveHangup(chatRoomId, null);
    }

    @Override
    public void liveVideoHangup(String liveRoom, byte[] extraData, boolean imSuccess) {
        super.liveVideoHangup(liveRoom, extraData, imSuccess);
        // Same close codes as the line-mic request state: 2 on success, 5 on an IM failure.
        closeLiveVideo(imSuccess ? 2 : 5);
    }

    /**
     * Apart from the super call, its arguments are ignored: any such hangup ends the whole show,
     * the same way the anchor's own stop does.
     */
    @Override
    public void liveHangup(int csrc, String peerName, byte[] extra) {
        super.liveHangup(csrc, peerName, extra);
        doLiveVideoHangup();
    }

    @Override
    public void onTcpDisconnected() {
        super.onTcpDisconnected();
        // Repeated disconnect callbacks without a reconnect in between send only the first false
        // status.
        if (!haveSendTcpDisconnectStatus) {
            eventSender.sendTcpStatus(false);
            haveSendTcpDisconnectStatus = true;
        }
    }

    @Override
    public void onTcpConnected() {
        super.onTcpConnected();
        // Rejoin the chat room, retrying with growing delays like the watching state.
        liveVideoActions.initJoinChatRoomByFib();
        liveVideoActions.joinChatRoomByFib(LiveState.getInstance().getChatRoomId());
        // Cleared after the rejoin has started, so the next disconnect is reported again.
        haveSendTcpDisconnectStatus = false;
    }

    @Override
    public void onJoinChatRoomResponse(GenericMessage message) {
        super.onJoinChatRoomResponse(message);
        // A null message or any non-zero result counts as a failed join and schedules another
        // delayed join. Only result 0 reports the connection as up.
        if (message != null && message.getResult() == 0) {
            eventSender.sendTcpStatus(true);
        } else {
            liveVideoActions.joinChatRoomByFib(LiveState.getInstance().getChatRoomId());
        }
    }

    @Override
    public String toString() {
        return "-StateLivingVideo";
    }
}
