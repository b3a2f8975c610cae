/*
 * Handles a peer hangup while an incoming call is still unanswered: it reports INCOMING_HANGUP,
 * logs a missed incoming call, returns the call service to idle and closes the live view. If the
 * call arrived while the app was in the background, it also sends the user back to the desktop.
 */
package me.torrenor.mobilecg.call.call;

import android.content.Context;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.call.AbstractStateHandler;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.sdk.CGSDKClient;
import me.torrenor.mobilecg.util.Utils;

public class AbstractIncomingStateHandler extends
        AbstractStateHandler {

    public AbstractIncomingStateHandler(Context context) {
        super(context);
    }

    @Override
    public void hangup(int reason, String msg) {
        sendCallEvent(CGSDKClient.CallEvent.INCOMING_HANGUP);
        Utils.debug("CallService hangup " + this);
        String textContent = String.format(context_.getResources().getString(
                R.string.solrofen_tips_incoming_canceled),
                callService.getNickName());
        notifyUtils.cancelTalkingNotification();
        // The unread count goes up only when the user is not already chatting with this peer, so a
        // missed call seen in an open chat does not add a badge.
        addCallMessage(buildNormalMessage().setMissed(true)
                .setIncoming(callService.isIncoming())
                .setUnReadPlusOne(!app.isChating(callService.getPeerId()))
                .setReason(app.getString(R.string.solrofen_call_tip_noresponse)));

        callService.setState(callService.getIdleStateHandler());
        callService.closeLiveView();

        if(CallState.getInstance().isIncomingFromBackground()){
            eventSender.sendBackToDestopEvent();
        }
    }

}
