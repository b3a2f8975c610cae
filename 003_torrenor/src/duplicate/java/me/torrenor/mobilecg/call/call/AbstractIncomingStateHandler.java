/*
 * Base for incoming-call states that handles a remote hangup. It shows a cancellation toast with
 * the caller's nickname, cancels the talking notification, records a missed-call message, returns
 * to idle, and, if the call arrived while the app was in the background, sends the user back to
 * the desktop.
 */
package me.torrenor.mobilecg.call.call;

import android.content.Context;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.call.AbstractStateHandler;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.util.Utils;

public class AbstractIncomingStateHandler extends AbstractStateHandler{
    public AbstractIncomingStateHandler(Context context) {
        super(context);
    }

    @Override
    public void hangup(int hangupBy, String errorMessage) {
        Utils.debug("CallService hangup " + this);
        String msg = String.format(context_.getResources().getString(R.string.solrofen_tips_incoming_canceled), callService.getNickName());
        showCallToast(msg);
        notifyUtils.cancelTalkingNotification();
        // The unread count rises only when the user is not already in this peer's chat.
        addCallMessage(buildNormalMessage()
                .setMissed(true)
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
