/*
 * Handles an incoming call shown as an interactive notification: entering posts the notification
 * and leaving cancels notification 10117. Accepting normally starts the camera and opens the video
 * page, but during a system phone call the accept is only remembered and completed in
 * onSystemCallEnd. If the peer hangs up in the meantime, the call goes to idle and opens the chat
 * instead. Live ready moves on to the incoming-wait-connect handler, and another incoming video
 * meanwhile is answered busy.
 */
package me.torrenor.mobilecg.call.call;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.call.AbstractStateHandler;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.sdk.UILogicHandler;
import me.torrenor.mobilecg.util.Utils;

public class StateNotificationIncomingHandler extends AbstractStateHandler {

    /**
     * Set when the user accepts during a system phone call; onSystemCallEnd then completes the
     * accept, and hangup skips the missed-call record.
     */
    private boolean isUserClickedAccept = false;
    /**
     * Set once the peer hangs up, so a deferred accept opens chat instead of accepting after the
     * system call ends.
     */
    private boolean isPeerHangup = false;

    public StateNotificationIncomingHandler(Context context) {
        super(context);
    }

    public static StateNotificationIncomingHandler getInstance_(Context context) {
        return new StateNotificationIncomingHandler(context);
    }

    @Override
    public void onEnter(AbstractStateHandler prev) {
        super.onEnter(prev);
        sendInteractiveNotification();
    }

    @Override
    public void videoIncoming(int type, String from, byte[] buf) {
        // busy
        super.videoIncoming(type, from, buf);
        // A second incoming video call is answered busy while this one is pending.
        callService.busyCall();
    }

    @Override
    public void onLeave(AbstractStateHandler next) {
        super.onLeave(next);
        // Notification 10117 is cancelled whenever this state is left.
        notifyUtils.cancelNotification(10117);
    }

    @Override
    public void hangup(int stauts, String reason) {
        // call over
        // add call message and set idle unless the user already accepted
        super.hangup(stauts, reason);
        isPeerHangup = true;
        // If the peer hangs up before any deferred accept, the call is recorded as missed with the
        // unread count raised, and the state goes idle; after a deferred accept, the state stays
        // until onSystemCallEnd.
        if (!isUserClickedAccept) {
            addCallMessage(buildNormalMessage().setMissed(true)
                    .setIncoming(true).setUnReadPlusOne(true));
            callService.setState(callService.getIdleStateHandler());
        }

    }

    @Override
    public void onUserReject() {
        super.onUserReject();
        notifyUtils.cancelNotification(10117);
        // set idle
        callService.setState(callService.getIdleStateHandler());
        addCallMessage(buildNormalMessage().setMissed(false).setIncoming(true)
                .setUnReadPlusOne(false));
        playBeep(R.raw.sound_reject);
    }

    @Override
    public void onUserAccept() {
        super.onUserAccept();
        // During a system phone call, only a tip toast is shown and the accept is remembered; the
        // camera starts in onSystemCallEnd.
        if (callService.isSystemCall()) {
            // 电话状态
            String tips = context_.getResources().getString(
                    R.string.solrofen_traditional_call_on);
            app.toast(tips);
            isUserClickedAccept = true;
            return;
        } else {
            isUserClickedAccept = false;
        }
        acceptCall();
    }

    @Override
    public void onSystemCallEnd() {
        super.onSystemCallEnd();

        // Only acts when an accept was deferred; otherwise the end of a system call changes
        // nothing here.
        if (isUserClickedAccept) {
            if (!isPeerHangup) {
                acceptCall();
            } else {
                // 电话关闭了，但是已经挂了
                callService.setState(callService.getIdleStateHandler());
                openChat(callService.getPeerId());
            }

        }

    }

    @Override
    public void onLiveReady() {
        super.onLiveReady();
        // Switches to the incoming-wait-connect handler, sends the living-start event and
        // broadcasts "live_notification_accpet".
        callService.setState(callService.getIncomingWaitConnectHandler());
        eventSender.sendLivingStartEvent();
		LocalBroadcastManager.getInstance(context_).sendBroadcast(new Intent("live_notification_accpet"));
    }

    @Override
    public String toString() {
        return "-StateNotificationIncomingHandler";
    }

    private void sendInteractiveNotification() {

        String contentText = context_.getResources().getString(
                R.string.solrofen_response_calling);
        notifyUtils.sendInteractiveCallingNotification(app.getBaseContext(),
                callService.getPeerId(), callService.getNickName(), contentText);
    }

    private void acceptCall() {
        Utils.debug("CallService userAccept " + this);
        // Starts the camera and opens the video page if a UI logic handler is registered; the
        // state itself changes only in onLiveReady.
        callService.startCamera(getParamsMap());
        UILogicHandler uiLogicHandler = CGSDKClientImpl.getInternalInstance().getUiLogicHandler();
        if (uiLogicHandler != null) {
            uiLogicHandler.showVideoLivingPage(false);
        }
    }

    synchronized void openChat(String buddyId) {
        // Nothing is shown when no UI logic handler is registered.
        UILogicHandler uiLogicHandler = CGSDKClientImpl.getInternalInstance().getUiLogicHandler();
        if (uiLogicHandler != null) {
            uiLogicHandler.showSingleChatPage(buddyId);
        }
    }
}
