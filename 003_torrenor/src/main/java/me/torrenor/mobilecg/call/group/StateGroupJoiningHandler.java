/*
 * Handles the step of joining an existing group video call. On entry it asks for the contact's
 * role in the cached group to change, role 1 when joining and 2 otherwise; this object is passed
 * to the actions as the view that gets the reply. The three-argument role reply is handed to a
 * background task, which moves the call service to the calling state on status 2000 or to idle
 * otherwise, then sends a join result event. A finish flag set by finishGroupCall makes that
 * handling skip once and clear the flag.
 */
package me.torrenor.mobilecg.call.group;

import android.content.Context;

import me.torrenor.mobilecg.actions.GroupVideoActions;
import me.torrenor.mobilecg.actions.interfaces.IGroupVideoActions;
import me.torrenor.mobilecg.call.AbstractStateHandler;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.net.protocol.CreateGroupVideoResult;
import me.torrenor.mobilecg.net.protocol.GroupVideoResult;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.GroupCacheManager;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IGroupCacheManager;
import me.torrenor.mobilecg.viewinterfaces.IGroupVideoView;

//加入群视频  请求信令
public class StateGroupJoiningHandler extends AbstractStateHandler implements IGroupVideoView {
    IGroupVideoActions groupVideoActions;
    IGroupCacheManager groupCacheManager;
    /**
     * Cleared on entry and set by finishGroupCall; the next handled role reply consumes it,
     * returning early and resetting it to false.
     */
    private boolean isGroupCallFinish = false;
    public StateGroupJoiningHandler(Context context) {
        super(context);
        this.init_();
    }

    //getInstance
    public static StateGroupJoiningHandler getInstance_(Context context) {
        StateGroupJoiningHandler handler = new StateGroupJoiningHandler(context);
        return handler;
    }

    private void init_() {
        this.groupVideoActions = GroupVideoActions.getInstance_(this.context_, this);
        this.groupCacheManager = GroupCacheManager.getInstance_(this.context_);

    }

    @Override
    public void videoIncoming(int callState, String jidFrom, byte[] request) {
        super.videoIncoming(callState, jidFrom, request);

        // A call arriving while joining is answered as busy.
        callService.busyCall();
    }

    @Override
    public void onEnter(AbstractStateHandler from) {
        super.onEnter(from);

        isGroupCallFinish = false;
        DuduGroup duduGroup = groupCacheManager.getDuduGroup(callService.getCallingGroupId());
        if (callService.isJoinGroupVideo()) {
            groupVideoActions.changeContactRole(duduGroup, 1);
        } else {
            groupVideoActions.changeContactRole(duduGroup, 2);
        }
    }

    @Override
    public void finishGroupCall() {
        Utils.debug("CallService finishGroupCall "+this);
        isGroupCallFinish = true;
        // Leaves for idle at once; a role reply still pending is then dropped through the finish
        // flag.
        callService.setState(callService.getIdleStateHandler());
    }
    /**
     * The room creation reply and the four-argument role reply do nothing here; only the
     * three-argument role reply drives this state.
     */
    @Override
    public void createGroupVideoResp(int statusCode,CreateGroupVideoResult result) {
    }
    @Override
    public void getGroupVideoInfoResp(DuduGroup duduGroup,GroupVideoResult result,int resultCode) {

    }
    @Override
    public void changeContactRoleResp(GroupVideoResult result, int resultCode,int currentRole,int targetRole) {
    }
    @Override
    public void changeContactRoleResp(GroupVideoResult result, int statusCode,int targetRole) {
        // Hands the reply to a calculation-type background task with the value 500L instead of
        // handling it on the calling thread.
        BackgroundExecutor.execute(() -> changeContactRoleResp_(result,statusCode,targetRole),500L, BackgroundExecutor.ThreadType.CALCULATION);
    }
    void changeContactRoleResp_(GroupVideoResult groupVideoResult,int statusCode,int targetRole) {
        Utils.debug("CallService changeContactRoleResp isGroupFinish "+isGroupCallFinish);
        if (isGroupCallFinish) {
            isGroupCallFinish = false;
            return;
        }
        GroupVideoResult result = groupVideoResult;
        // Status 2000 stores the returned video info and enters the calling state; any other
        // status, such as 4000, goes to idle.
        if (statusCode == 2000) {
            callService.setGroupVideoInfo(result);
            callService.setState(callService.getGroupCallingHandler());
        } else {

            Utils.debugFormat("CallService changeContactRoleResp fail:%s ", result == null?"null":result.toString());
            callService.setState(callService.getIdleStateHandler());
        }
        // The join result event is sent for both outcomes, together with the role that was
        // requested.
        eventSender.sendGroupVideoJoinResult(statusCode,result,targetRole);
    }

    @Override
    public String toString() {
        return "StateGroupJoining-";
    }
}
