/*
 * Drives the step between starting or joining a group video call and being in it. On entry it
 * either asks for a relay server under a fresh random room id and then creates the room on a
 * network background task, or, for an existing cached group, asks for the contact's role to
 * change. A relay answer only triggers room creation when its room id matches the stored temporary
 * id. A synchronized finish flag, cleared on entry and set by finishGroupCall, lets a pending
 * creation task drop its result instead of moving the call service to a new state.
 */
package me.torrenor.mobilecg.call.group;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

import me.torrenor.mobilecg.actions.GroupVideoActions;
import me.torrenor.mobilecg.actions.interfaces.IGroupVideoActions;
import me.torrenor.mobilecg.call.AbstractStateHandler;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.net.protocol.CreateGroupVideoResult;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.GroupCacheManager;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IGroupCacheManager;

public class StateGroupCreatHandler extends AbstractStateHandler {
    /**
     * Tag shared by every room-creation task so that finishGroupCall can cancel them all together.
     */
    private static final String CREATE_GROUP_VIDEO_ROOM = "background.create.video.room";
    IGroupVideoActions groupVideoActions;
    IGroupCacheManager groupCacheManager;

    public StateGroupCreatHandler(Context context) {
        super(context);
        this.init_();
    }

    //getInstance
    public static StateGroupCreatHandler getInstance_(Context context) {
        StateGroupCreatHandler stateCallingHandler = new StateGroupCreatHandler(context);
        return stateCallingHandler;
    }

    private void init_() {
        this.groupCacheManager = GroupCacheManager.getInstance_(this.context_);
        this.groupVideoActions = GroupVideoActions.getInstance_(this.context_, this);
    }

    @Override
    public void videoIncoming(int callState, String jidFrom, byte[] request) {
        super.videoIncoming(callState, jidFrom, request);

        // A call arriving during this step is answered as busy.
        callService.busyCall();
    }
    /**
     * Set when the call is finished so that a room creation still running does not change state
     * afterwards; it is read and written only through the synchronized accessors below.
     */
    private boolean isGroupCallFinish = false;

    @Override
    public void onEnter(AbstractStateHandler from) {
        super.onEnter(from);
        setGroupCallFinish(false);
        // The random id is stored as the temporary room id; gotRelayServer compares against it to
        // ignore relay answers meant for an earlier attempt.
        String randomUUID = UUID.randomUUID().toString();
        CallState.getInstance().setTempRoomId(randomUUID);

        if (callService.isStartVideoGroup()) {
            //先获取中继服务器地址
            if (!callService.getRelayServer(randomUUID, 5000)) {
                createGroupVideoRoom("");
            }
        } else {
            DuduGroup duduGroup = groupCacheManager.getDuduGroup(callService.getCallingGroupId());
            // With no cached group for the calling id, the call goes straight back to idle.
            if (duduGroup == null) {
                Utils.debug("CallService cannot find the group and quit the video directly");
                callService.setState(callService.getIdleStateHandler());
                return;
            }
            // Joining asks for role 1, any other case for role 2.
            if (callService.isJoinGroupVideo()) {
                groupVideoActions.changeContactRole(duduGroup, 1);
            } else {
                groupVideoActions.changeContactRole(duduGroup, 2);
            }
        }
    }

    @Override
    public void finishGroupCall() {
        Utils.debug("CallService finishGroupCall " + this);
        setGroupCallFinish(true);
        // Cancels creation tasks under the shared tag; the flag set just before also covers a task
        // whose network call has already begun, since it is checked again after that call returns.
        BackgroundExecutor.cancelAll(CREATE_GROUP_VIDEO_ROOM, true);

        callService.setState(callService.getIdleStateHandler());
    }

    void createGroupVideoRoom(String host) {
        BackgroundExecutor.execute(() -> createGroupVideoRoom_(host), CREATE_GROUP_VIDEO_ROOM, "", BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * Runs on a network thread. The finish flag is checked both before and after the blocking
     * request because finishGroupCall may run meanwhile; either way a finished call returns
     * without touching state or sending an event.
     */
    void createGroupVideoRoom_(String host) {
        if (isGroupCallFinish()) {
            Utils.debug("CallService call cancel and return");
            return;
        }

        CreateGroupVideoResult result = groupVideoActions.createGroupVideoRoom(callService.getCallingGroupId(),callService.getCallGroupRegion(),host);
        Utils.debug("CallService createGroupVideoResp ");
        if (isGroupCallFinish()) {
            Utils.debug("CallService call cancel and return");
            return;
        }
        // Only a non-null result with result code 2000 counts as success; a null result or any
        // other code, e.g. 4000, moves the service to idle.
        boolean isCreateSuccess = false;
        if (result!=null){
            int  resultCode = result.getResultCode();
            if (resultCode==2000){
                isCreateSuccess = true;
            }

        }
        if (isCreateSuccess){
            callService.setGroupVideoInfo(result.getGroupVideoResult());
            callService.setState(callService.getGroupCallingHandler());
        }else {
            Utils.debug("CallService createGroupVideo fail: " + result);
            callService.setState(callService.getIdleStateHandler());
        }
        // The event is sent for success and failure alike, and may carry a null result.
        eventSender.createGroupVideoResult(result);
    }

    @Override
    public void gotRelayServer(int callState, String roomId, String relayServer) {
        super.gotRelayServer(callState, roomId, relayServer);

        if (TextUtils.equals(roomId, CallState.getInstance().getTempRoomId())) {
            // A null relay server is passed on as an empty host, the same value used when the
            // relay request fails.
            createGroupVideoRoom(relayServer == null ? "" : relayServer);
        }
    }

    private synchronized void setGroupCallFinish(boolean isCanced) {
        isGroupCallFinish = isCanced;
    }

    private synchronized boolean isGroupCallFinish() {
        return isGroupCallFinish;
    }


}
