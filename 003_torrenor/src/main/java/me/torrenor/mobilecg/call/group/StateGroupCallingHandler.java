/*
 * Places a group call on entry and then routes the IM service's answers for it. An accept, or a
 * media start that arrives first, moves to the group living state. A reject or a refused send runs
 * the failure handling and returns to idle. A hangup returns to idle and broadcasts
 * live_group_hungup with the group id. Every callback runs the base handler's version before
 * acting, and events naming another group are ignored.
 */
package me.torrenor.mobilecg.call.group;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.solrofen.im.CallType;
import com.solrofen.im.NetworkType;

import me.torrenor.mobilecg.call.AbstractStateHandler;
import me.torrenor.mobilecg.call.CallEventQueue;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.util.Utils;

/**
 * Group video between the room being ready (StateGroupCreatHandler or StateGroupJoiningHandler)
 * and the media running (StateGroupLivingHandler): places the group call through the IM service
 * and waits for its answer.
 */
public class StateGroupCallingHandler extends AbstractStateHandler {

    public StateGroupCallingHandler(Context context) {
        super(context);
    }

    /**
     * Always builds a new instance, like the other group states.
     */
    public static StateGroupCallingHandler getInstance_(Context context) {
        return new StateGroupCallingHandler(context);
    }

    @Override
    public void onEnter(AbstractStateHandler prev) {
        super.onEnter(prev);
        // The status is set before the send, so a refused send still starts from GroupCalling
        // before the queued failure moves it on.
        CallState.getInstance().setStatus(CallState.Status.GroupCalling);
        boolean sent = callService.groupCall(callService.getCallingGroupId(), callService.getContactInnerId(),
                callService.getGroupVideoInfo());
        // A call the IM service refuses to place ends like a rejected one, once this state is
        // current (setState makes it current only after onEnter).
        if (!sent) {
            Utils.debug("CallService groupCall not sent " + this);
            CallEventQueue.getInstance().addTask(this::groupCallFailed, "", true);
        }
    }

    @Override
    public void groupAccept(int status, String groupId, byte[] extra) {
        super.groupAccept(status, groupId, extra);
        // Only the accept for the group being called moves on; a null group id counts as a match.
        if (isCallingGroup(groupId)) {
            callService.setState(callService.getGroupLivingHandler());
        }
    }

    /**
     * The media may start before the accept arrives: the living state is entered and handles it.
     */
    @Override
    public void sendMediaDataStart(int status, String peerName, CallType callType, NetworkType netType, int cpuLevel, int aspect, String peerSdp, String peerOS, String voipSdp, int bitRate) {
        super.sendMediaDataStart(status, peerName, callType, netType, cpuLevel, aspect, peerSdp, peerOS, voipSdp, bitRate);
        AbstractStateHandler living = callService.getGroupLivingHandler();
        // The state switches first, and then the same arguments go straight to the living handler,
        // so the media start is still handled after this state has consumed it.
        callService.setState(living);
        living.sendMediaDataStart(status, peerName, callType, netType, cpuLevel, aspect, peerSdp, peerOS, voipSdp, bitRate);
    }

    @Override
    public void groupReject(int status, String groupId, byte[] extra) {
        super.groupReject(status, groupId, extra);
        if (isCallingGroup(groupId)) {
            groupCallFailed();
        }
    }

    @Override
    public void groupHangup(int status, String groupId, byte[] extra) {
        super.groupHangup(status, groupId, extra);
        if (isCallingGroup(groupId)) {
            // Idle is set before the broadcast is sent, so receivers of live_group_hungup find the
            // call already idle.
            callService.setState(callService.getIdleStateHandler());
            Intent intent = new Intent("live_group_hungup");
            intent.putExtra("group_id", groupId);
            LocalBroadcastManager.getInstance(context_).sendBroadcast(intent);
        }
    }

    @Override
    public void finishGroupCall() {
        super.finishGroupCall();
        // Unlike a remote hangup, a local finish also cancels the call through the service and
        // sends no broadcast.
        callService.setState(callService.getIdleStateHandler());
        callService.cancelCall();
    }

    @Override
    public void videoIncoming(int status, String uid, byte[] extra) {
        super.videoIncoming(status, uid, extra);
        // An incoming call while a group call is being placed gets a busy reply.
        callService.busyCall();
    }

    /**
     * Returns true for a null id or one equal to the calling group id: with calling group "g1",
     * both "g1" and null match, while "g2" is ignored.
     */
    private boolean isCallingGroup(String groupId) {
        return groupId == null || TextUtils.equals(groupId, callService.getCallingGroupId());
    }

    /**
     * Shared end of a reject and of a refused send: the base failure handling runs first, then the
     * state goes back to idle.
     */
    private void groupCallFailed() {
        processGroupCallFail();
        callService.setState(callService.getIdleStateHandler());
    }

    @Override
    public String toString() {
        return "-StateGroupCalling";
    }
}
