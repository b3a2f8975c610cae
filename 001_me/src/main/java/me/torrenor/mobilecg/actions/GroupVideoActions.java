/*
 * Sends group video requests to the server and turns their results into callbacks on a view.
 * getInstance_ builds a new instance on every call, and init_ wires it up in a fixed order:
 * network state, a retrying net handler, the database, then config and message actions, and last a
 * reflective proxy over the caller's view object. The asynchronous entry points hand work to
 * BackgroundExecutor and the matching underscore methods do it off the caller's thread. Status
 * broadcasts are JSON commands that carry the caller's own group-member inner id and are sent
 * through duduMessageActions using the configured uid.
 */
package me.torrenor.mobilecg.actions;

import android.content.Context;
import android.text.TextUtils;

import me.torrenor.mobilecg.actions.interfaces.IDuduMessageActions;
import me.torrenor.mobilecg.actions.interfaces.IGroupVideoActions;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.database.entity.DuduGroupContact;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.net.INetHandler;
import me.torrenor.mobilecg.net.NetHandler;
import me.torrenor.mobilecg.net.NetHandlerRetryInvocationHandler;
import me.torrenor.mobilecg.net.protocol.BaseResult;
import me.torrenor.mobilecg.net.protocol.CreateGroupVideoResult;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.NetworkUtils;
import me.torrenor.mobilecg.util.ReflectInterfaceProxy;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.INetwork;
import me.torrenor.mobilecg.viewinterfaces.IGroupVideoView;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupVideoActions implements IGroupVideoActions {

    INetwork network;

    public INetHandler netHandler;

    IDBHandler dbHandler;

    IConfig configHandler;

    IDuduMessageActions duduMessageActions;

    IGroupVideoView groupVideoView;


    private Context context_;
    private Object view_;

    /**
     * Runs all wiring in the constructor, so every field is set before getInstance_ returns.
     */
    private GroupVideoActions(Context context, Object view) {
        context_ = context;
        view_ = view;
        init_();
    }

    public static GroupVideoActions getInstance_(Context context, Object view) {
        return new GroupVideoActions(context, view);
    }

    private void init_() {
        network = NetworkUtils.getInstance(context_);
        netHandler = NetHandler.getInstance_(context_);
        // wrap the net handler so failed requests are retried
        netHandler = (INetHandler) NetHandlerRetryInvocationHandler.newInstance(netHandler);
        dbHandler = DBHandler.getInstance_(context_);
        init();
        // groupVideoView is a proxy over view_, so callbacks are dispatched reflectively to
        // whatever object the caller passed in.
        groupVideoView = (IGroupVideoView) ReflectInterfaceProxy.newInstance(IGroupVideoView.class, view_);
    }

    void init() {
        configHandler = ConfigHandler.getInstance_(context_);
        // Passes this instance to the message actions, so groupVideoView is still unset at that
        // moment.
        duduMessageActions = DuduMessageActions.getInstance_(context_, this);
    }





    /**
     * Runs on the caller's thread and returns null when the network is down; otherwise it returns
     * whatever the (retrying) net handler returns.
     */
    @Override
    public CreateGroupVideoResult createGroupVideoRoom(String groupId, String groupRegion,
                                                       String relayServer) {
        if (!network.isNetworkAvailable()) {
            return null;
        }
        return netHandler.postForCreateGroupVideoResult(groupRegion, groupId, "",
                getGroupVideoAttrs(), relayServer);
    }



    /**
     * An empty JSONObject serialises to "{}", so every request using these attributes sends an
     * empty JSON object.
     */
    private String getGroupVideoAttrs() {
        final JSONObject jsonObject = new JSONObject();
        return jsonObject.toString();
    }


    @Override
    public void getGroupVideoRoomInfo(DuduGroup duduGroup, String roomId) {
        BackgroundExecutor.execute(() -> getGroupVideoRoomInfo_(duduGroup, roomId),
                BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * Network failure is reported with code 444 and a null result. A null server result produces
     * no callback at all, so the view must not wait for one.
     */
    void getGroupVideoRoomInfo_(DuduGroup duduGroup, String roomId) {
        if (!network.isNetworkAvailable()) {
            groupVideoView.getGroupVideoInfoResp(duduGroup, null, 444);
            return;
        }
        CreateGroupVideoResult result = netHandler.postForGetGroupVideoInfoResult(duduGroup.getRegion(), duduGroup.getGroupId(), roomId);
        if (result != null) {
            groupVideoView.getGroupVideoInfoResp(duduGroup, result.getGroupVideoResult(), result.getResultCode());
        }
    }


    @Override
    public void getGroupVideoRoomInfo(DuduGroup duduGroup) {
        BackgroundExecutor.execute(() -> getGroupVideoRoomInfo_(duduGroup),
                BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * The network check comes before the null check, so with no network a null group is still
     * reported to the view, with code 444.
     */
    void getGroupVideoRoomInfo_(DuduGroup duduGroup) {
        if (!network.isNetworkAvailable()) {
            groupVideoView.getGroupVideoInfoResp(duduGroup, null, 444);
            return;
        }
        if (duduGroup == null) {
            return;
        }
        // A null roomId asks for the group's room info without naming a room.
        CreateGroupVideoResult result = netHandler.postForGetGroupVideoInfoResult(duduGroup.getRegion(), duduGroup.getGroupId(), null);
        if (result != null) {
            groupVideoView.getGroupVideoInfoResp(duduGroup, result.getGroupVideoResult(), result.getResultCode());
        } else {
            Utils.debug("GroupVideo getGroupVideoRoomInfo return null");
        }
    }


    @Override
    public void changeContactRole(DuduGroup duduGroup, int targetRole) {
        BackgroundExecutor.execute(() -> changeContactRole_(duduGroup, targetRole),
                BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * A null group returns with no callback, whereas a missing network reports code 444 and a null
     * server result reports code 100; each callback echoes targetRole back to the view.
     */
    void changeContactRole_(DuduGroup duduGroup, int targetRole) {
        if (null == duduGroup) {
            return;
        }
        if (!network.isNetworkAvailable()) {
            groupVideoView.changeContactRoleResp(null, 444, targetRole);
            return;
        }
        CreateGroupVideoResult result = netHandler.changeContactRoleInGroupVideo(duduGroup.getRegion(), duduGroup.getGroupId(), targetRole, getGroupVideoAttrs());
        if (result != null) {
            groupVideoView.changeContactRoleResp(result.getGroupVideoResult(), result.getResultCode(), targetRole);
        } else {
            // no result from the request
            groupVideoView.changeContactRoleResp(null, 100,  targetRole);
        }
    }


    @Override
    public BaseResult acceptJoinAsActorRequest(String groupId, String userId) {
        return netHandler.acceptJoinAsActorRequest(groupId, userId, getGroupVideoAttrs());
    }


    @Override
    public void sendMyVideoInfoToVideoGroup(String groupId, String roomId, boolean isVideoEnable) {
        BackgroundExecutor.execute(() -> sendMyVideoInfoToVideoGroup_(groupId, roomId, isVideoEnable),
                BackgroundExecutor.ThreadType.IO);
    }

    /**
     * Runs on the IO pool and sends nothing if groupId is empty or the local database has no
     * contact row for the current uid in that group.
     */
    void sendMyVideoInfoToVideoGroup_(String groupId, String roomId, boolean isVideoEnable) {
        if (TextUtils.isEmpty(groupId)) {
            return;
        }
        DuduGroupContact groupContact = dbHandler.getGroupContact(groupId, configHandler.getUid());
        if (groupContact != null) {
            try {
                final JSONObject obj = new JSONObject();
                obj.put("type", 17);
                // Sends 2 when video is enabled and 0 when it is disabled.
                obj.put("status", getGroupVideoStatusValue(isVideoEnable));
                if (roomId != null) {
                    obj.put("roomId", roomId);
                }
                obj.put("groupId", groupId);
                // seq is this user's inner id within the group, read from the contact row found
                // above.
                obj.put("seq", groupContact.getInnerId());
                duduMessageActions.sendCommandStrInCall(configHandler.getUid(), obj.toString());
            } catch (JSONException e) {
                // A JSON error is only printed and the command is dropped.
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a value that starts at 0 and adds 2 when video is enabled, so true gives 2 and false
     * gives 0.
     */
    private int getGroupVideoStatusValue(boolean isVideoEnable) {
        int value = 0;
        if (isVideoEnable) {
            value += 2;
        }
        return value;
    }

    /**
     * 向房间内广播视频暂停/播放，不更改自己的视频状态
     */
    @Override
    public void broadcastVideoPauseToVideoGroup(String groupId, String roomId, boolean isVideoPause) {
        BackgroundExecutor.execute(() -> broadcastVideoPauseToVideoGroup_(groupId, roomId, isVideoPause),
                BackgroundExecutor.ThreadType.IO);
    }

    void broadcastVideoPauseToVideoGroup_(String groupId, String roomId, boolean isVideoPause) {
        if (TextUtils.isEmpty(groupId)) {
            return;
        }
        DuduGroupContact groupContact = dbHandler.getGroupContact(groupId, configHandler.getUid());
        if (groupContact != null) {
            try {
                final JSONObject obj = new JSONObject();
                obj.put("type", 7);
                // The value is inverted from the flag: paused sends 0 and playing sends 1.
                obj.put("value", isVideoPause ? 0 : 1);
                if (roomId != null) {
                    obj.put("roomId", roomId);
                }
                obj.put("groupId", groupId);
                obj.put("seq", groupContact.getInnerId());
                duduMessageActions.sendCommandStrInCall(configHandler.getUid(), obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the same roomId/groupId/seq payload as the senders above but without a type field,
     * and it needs the same local contact row to send anything.
     */
    private void sendBaseGroupVideoStatusCommand(String groupId, String roomId) {
        DuduGroupContact groupContact = dbHandler.getGroupContact(groupId, configHandler.getUid());
        if (groupContact != null) {
            try {
                final JSONObject obj = new JSONObject();
                if (roomId != null) {
                    obj.put("roomId", roomId);
                }
                obj.put("groupId", groupId);
                obj.put("seq", groupContact.getInnerId());
                duduMessageActions.sendCommandStrInCall(configHandler.getUid(), obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
