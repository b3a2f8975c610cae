/*
 * Runs group video operations: it creates and queries group video rooms and changes the local
 * member's role through a network handler wrapped for retries, and it sends JSON status commands
 * to the group over the in-call message channel. Most public methods queue their work on
 * BackgroundExecutor and return at once. The underscore variants do the work and report results
 * through the groupVideoView proxy. The handlers that all methods share are set in init_ when
 * getInstance_ builds the object, so no other call works until construction has finished.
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

    IDBHandler dbHandler;

    IConfig configHandler;

    public INetHandler netHandler;

    IDuduMessageActions duduMessageActions;

    IGroupVideoView groupVideoView;

    private Context context_;

    private Object view_;

    private GroupVideoActions(Context context, Object view) {
        context_ = context;
        view_ = view;
        init_();
    }

    /**
     * Each call builds a new instance with its own handlers and view proxy, because nothing is
     * cached here.
     */
    public static GroupVideoActions getInstance_(Context context, Object view) {
        return new GroupVideoActions(context, view);
    }

    private void init_() {
        network = NetworkUtils.getInstance(context_);
        netHandler = NetHandler.getInstance_(context_);
        // Wrap the net handler so failed requests are retried
        netHandler = (INetHandler) NetHandlerRetryInvocationHandler.newInstance(netHandler);
        dbHandler = DBHandler.getInstance_(context_);
        // init() runs before groupVideoView is assigned, so DuduMessageActions receives this
        // object while its view proxy is still null.
        init();
        // Every result that this class reports to view_ goes through this proxy.
        groupVideoView = (IGroupVideoView) ReflectInterfaceProxy.newInstance(IGroupVideoView.class, view_);
    }

    void init() {
        configHandler = ConfigHandler.getInstance_(context_);
        duduMessageActions = DuduMessageActions.getInstance_(context_, this);
    }

    @Override
    public CreateGroupVideoResult createGroupVideoRoom(String groupId, String groupRegion, String relayServer) {

        // When offline it returns null without making a request, so callers must null-check the
        // result.
        if (!network.isNetworkAvailable()) {
            return null;
        }

        CreateGroupVideoResult result = netHandler.postForCreateGroupVideoResult(groupRegion, groupId,
                "", getGroupVideoAttrs(), relayServer);

        return result;
    }

    /**
     * Always serializes an empty JSON object, so every request that uses it sends "{}" as its
     * attributes.
     */
    private String getGroupVideoAttrs() {
        JSONObject json = new JSONObject();

        return json.toString();
    }

    @Override
    public void getGroupVideoRoomInfo(DuduGroup duduGroup, String roomId) {
        // The view callback runs on the NETWORK background thread, not on the caller's thread.
        BackgroundExecutor.execute(() -> getGroupVideoRoomInfo_(duduGroup, roomId),
                BackgroundExecutor.ThreadType.NETWORK);
    }

    void getGroupVideoRoomInfo_(DuduGroup duduGroup, String roomId) {

        if (!network.isNetworkAvailable()) {
            // When offline the view receives null info with code 444, and no request is made.
            groupVideoView.getGroupVideoInfoResp(duduGroup, null, 444);
            return;
        }

        CreateGroupVideoResult result = netHandler.postForGetGroupVideoInfoResult(
                duduGroup.getRegion(), duduGroup.getGroupId(), roomId);
        // When the request returns null, this overload reports nothing to the view.
        if (result != null) {
            groupVideoView.getGroupVideoInfoResp(duduGroup, result.getGroupVideoResult(),
                    result.getResultCode());
        }
    }

    @Override
    public void getGroupVideoRoomInfo(DuduGroup duduGroup) {
        BackgroundExecutor.execute(() -> getGroupVideoRoomInfo_(duduGroup),
                BackgroundExecutor.ThreadType.NETWORK);
    }

    void getGroupVideoRoomInfo_(DuduGroup duduGroup) {
        // The network is checked before the null group check, so when offline the view is called
        // even with a null duduGroup.
        if (!network.isNetworkAvailable()) {
            groupVideoView.getGroupVideoInfoResp(duduGroup, null, 444);
            return;
        }
        if (duduGroup == null) {
            return;
        }
        
        CreateGroupVideoResult result = netHandler.postForGetGroupVideoInfoResult(
                duduGroup.getRegion(), duduGroup.getGroupId(), null);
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

    void changeContactRole_(DuduGroup duduGroup, int targetRole) {

        // The order is the reverse of the query path: a null group returns silently before the
        // network is checked.
        if (null == duduGroup)
            return;

        if (!network.isNetworkAvailable()) {
            groupVideoView.changeContactRoleResp(null, 444, targetRole);
            return;
        }

        CreateGroupVideoResult result = netHandler.changeContactRoleInGroupVideo(
                duduGroup.getRegion(), duduGroup.getGroupId(), targetRole, getGroupVideoAttrs());
        
        if (result != null) {
            groupVideoView
                    .changeContactRoleResp(result.getGroupVideoResult(), result.getResultCode(), targetRole);
        } else {
            // A null result still reaches the view, with code 100, so each call with a non-null
            // group gets exactly one callback.
            groupVideoView.changeContactRoleResp(null, 100, targetRole);
        }
    }

    @Override
    public BaseResult acceptJoinAsActorRequest(String groupId, String userId) {
        // Runs synchronously on the caller's thread, with no network check before the request.
        return netHandler.acceptJoinAsActorRequest(groupId, userId, getGroupVideoAttrs());
    }

    @Override
    public void sendMyVideoInfoToVideoGroup(String groupId, String roomId, boolean enableVideo) {
        // Uses the IO thread type, unlike the room queries, which use NETWORK.
        BackgroundExecutor.execute(() -> sendMyVideoInfoToVideoGroup_(groupId, roomId, enableVideo),
                BackgroundExecutor.ThreadType.IO);
    }

    void sendMyVideoInfoToVideoGroup_(String groupId, String roomId, boolean enableVideo) {
        if (TextUtils.isEmpty(groupId)) {
            // No group video Id
            return;
        }

        // The command is sent only if the database has a contact row for the current uid in this
        // group, and otherwise it is dropped without notice.
        DuduGroupContact groupContact = dbHandler.getGroupContact(groupId, configHandler.getUid());
        if (groupContact != null) {
            try {
                JSONObject obj = new JSONObject();
                // For enableVideo true, roomId "r1", groupId "g" and innerId 5, the result is
                // {"type":17,"status":2,"roomId":"r1","groupId":"g","seq":5}.
                obj.put("type", 17);
                obj.put("status", getGroupVideoStatusValue(enableVideo));
                // A null roomId leaves the key out, rather than writing a JSON null.
                if (roomId != null) {
                    obj.put("roomId", roomId);
                }
                obj.put("groupId", groupId);
                // seq comes from the local member's stored inner id, not from a counter.
                obj.put("seq", groupContact.getInnerId());
                // The command string goes out through the message actions, addressed with the
                // user's own uid.
                duduMessageActions.sendCommandStrInCall(configHandler.getUid(), obj.toString());
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    }

    // Status flags: 2 = video enabled
    private int getGroupVideoStatusValue(boolean enableVideo) {
        // Starts from 0, so a disabled video maps to 0 and an enabled one to 2, and no other bit
        // is set here.
        int value = 0;
        if (enableVideo)
            value += 2;

        return value;
    }

    @Override
    public void broadcastVideoPauseToVideoGroup(String groupId, String roomId, boolean videoPaused) {
        BackgroundExecutor.execute(() -> broadcastVideoPauseToVideoGroup_(groupId, roomId, videoPaused),
                BackgroundExecutor.ThreadType.IO);
    }

    void broadcastVideoPauseToVideoGroup_(String groupId, String roomId, boolean videoPaused) {
        if (TextUtils.isEmpty(groupId)) {
            // No group video Id
            return;
        }

        DuduGroupContact groupContact = dbHandler.getGroupContact(groupId, configHandler.getUid());
        if (groupContact != null) {
            try {
                JSONObject obj = new JSONObject();
                // With videoPaused true and innerId 3, the body is
                // {"type":7,"value":0,"groupId":...,"seq":3}, plus roomId when it is non-null.
                obj.put("type", 7);

                // 0: Pause; 1: Normal
                obj.put("value", videoPaused ? 0 : 1);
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
     * Builds only roomId, groupId and seq, with no type, status or value field, and like the
     * senders above it requires a stored contact row.
     */
    private void sendBaseGroupVideoStatusCommand(String groupId, String roomId) {

        DuduGroupContact groupContact = dbHandler.getGroupContact(groupId, configHandler.getUid());
        if (groupContact != null) {
            try {
                JSONObject obj = new JSONObject();
                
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
