/*
 * Handles an incoming call shown as an interactive notification rather than the call page.
 * Entering posts the notification and sends the INCOMING event; an accept starts the camera and
 * the call page, and onLiveReady then moves to the wait-connect handler. During a system phone
 * call an accept is only remembered in isUserClickedAccept. onSystemCallEnd then accepts the call,
 * or, if the peer hung up in the meantime (isPeerHangup), returns to idle and opens the chat with
 * that peer. A reject, or a hangup with no pending accept, records a call message and returns to
 * idle.
 */
package me.torrenor.mobilecg.call.call;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.call.AbstractStateHandler;
import me.torrenor.mobilecg.sdk.CGSDKClient;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.sdk.UILogicHandler;
import me.torrenor.mobilecg.util.Utils;

public class StateNotificationIncomingHandler extends AbstractStateHandler {
    private boolean isUserClickedAccept = false;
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
        sendCallEvent(CGSDKClient.CallEvent.INCOMING);
    }

    @Override
    public void videoIncoming(int type, String content, byte[] data) {
        super.videoIncoming(type, content, data);

        // Any further incoming call during this phase gets a busy reply.
        callService.busyCall();
    }

    @Override
    public void onLeave(AbstractStateHandler next) {
        super.onLeave(next);

        // Notification 10117 is cancelled on every exit, whichever state comes next.
        notifyUtils.cancelNotification(10117);
    }
    @Override
    public void hangup(int type, String reason) {
        sendCallEvent(CGSDKClient.CallEvent.INCOMING_HANGUP);
        super.hangup(type, reason);
        isPeerHangup = true;

        // If the user already tapped accept during a system call, the state is kept so that
        // onSystemCallEnd can move to idle and open the chat. Otherwise the call is logged as
        // missed, the unread count goes up by one, and the state returns to idle.
        if (!isUserClickedAccept) {
            addCallMessage(
                    buildNormalMessage()
                            .setMissed(true)
                            .setIncoming(true)
                            .setUnReadPlusOne(true));
            callService.setState(callService.getIdleStateHandler());
        }
    }

    @Override
    public void onUserReject() {
        super.onUserReject();
        sendCallEvent(CGSDKClient.CallEvent.INCOMING_REJECT);

        notifyUtils.cancelNotification(10117);

        callService.setState(callService.getIdleStateHandler());
        // Unlike an unanswered peer hangup, a reject is logged as not missed and leaves the unread
        // count alone.
        addCallMessage(
                buildNormalMessage()
                        .setMissed(false)
                        .setIncoming(true)
                        .setUnReadPlusOne(false));

        playBeep(R.raw.sound_reject);
    }

    @Override
    public void onUserAccept(String extra) {
        super.onUserAccept(extra);

        // While a system call is in progress, the accept is only remembered and a toast is shown;
        // onSystemCallEnd completes it.
        if ( callService.isSystemCall() ) {
            String tips = context_.getResources().getString(R.string.solrofen_traditional_call_on);
            app.toast(tips);
            isUserClickedAccept = true;
        } else {
            isUserClickedAccept = false;
            acceptCall();
        }
    }

    @Override
    public void onSystemCallEnd() {
        super.onSystemCallEnd();
        // Acts only on an accept deferred in onUserAccept. If the peer is still on, the call is
        // accepted now; if not, the state goes idle and the chat page opens for the peer.
        if (isUserClickedAccept) {
            if (!isPeerHangup) {
                acceptCall();
            } else {
                //挂壁自动退出
                callService.setState(callService.getIdleStateHandler());
                //打开聊天界面
                openChat(callService.getPeerId());
            }
        }
    }

    @Override
    public void onLiveReady() {
        super.onLiveReady();
        // Once live is ready, the call passes to the wait-connect handler, the living-start event
        // is sent and the UI is told by local broadcast.
        callService.setState(callService.getIncomingWaitConnectHandler());
        eventSender.sendLivingStartEvent();

        LocalBroadcastManager.getInstance(context_).sendBroadcast(new Intent("live_notification_accpet"));
    }

    private void sendInteractiveNotification() {
        String content = context_.getResources().getString(R.string.solrofen_response_calling);
        notifyUtils.sendInteractiveCallingNotification(
                app.getBaseContext(), 
                callService.getPeerId(), 
                callService.getNickName(), 
                content);
    }

    private void acceptCall() {
        Utils.debug("CallService userAccept " + this);
        callService.startCamera(getParamsMap());
        // The host's call page, which the notification stood for; its ready (onLiveReady) goes on.
        callUtils.videoIncoming();
    }

    synchronized void openChat(String from) {
        UILogicHandler uiLogicHandler = CGSDKClientImpl.getInternalInstance().getUiLogicHandler();
        // With no UI logic handler on the SDK client, no chat page is opened.
        if ( uiLogicHandler != null ) {
            uiLogicHandler.showSingleChatPage(from);
        }
    }

    @Override
    public String toString() {
        return "-StateNotificationIncomingHandler";
    }
}
