/*
 * Turns scene requests into server calls and status messages. createNewScene and stopScene first
 * check connectivity through the INetwork helper. They then call the INetHandler that init_ wraps
 * with NetHandlerRetryInvocationHandler, and map a null server result to null or false. The two
 * broadcastSceneUrlInfo overloads build the same type 20 JSON page message and hand it to the
 * IDuduMessageActions instance: one is addressed to the user's own uid, the other to a group. All
 * collaborators are set once, in init_, during construction.
 */
package me.torrenor.mobilecg.actions;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import me.torrenor.mobilecg.actions.interfaces.IDuduMessageActions;
import me.torrenor.mobilecg.actions.interfaces.ISceneActions;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.net.INetHandler;
import me.torrenor.mobilecg.net.NetHandler;
import me.torrenor.mobilecg.net.NetHandlerRetryInvocationHandler;
import me.torrenor.mobilecg.net.protocol.VideoSceneInfo;
import me.torrenor.mobilecg.net.protocol.VideoSceneResult;
import me.torrenor.mobilecg.util.NetworkUtils;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.INetwork;

import org.json.JSONException;
import org.json.JSONObject;

public class SceneActions implements ISceneActions {
    IConfig config;
    Context context;
    INetwork network;
    IDuduMessageActions duduMessageActions;

    private SceneActions(Context context) {
        this.context = context;
        init_();
    }

    /**
     * Each call builds a new instance with its own collaborators from init_, so two instances
     * share none of their fields.
     */
    public static SceneActions getInstance_(Context context) {
        return new SceneActions(context);
    }

    private void init_() {
        // netHandler must be assigned before the next line, which passes it to
        // NetHandlerRetryInvocationHandler.newInstance and replaces the field with the returned
        // INetHandler; every later server call goes through that returned object.
        netHandler = NetHandler.getInstance_(context);
        netHandler = (INetHandler) NetHandlerRetryInvocationHandler.newInstance(netHandler);
        config = ConfigHandler.getInstance_(context);
        // Passes this instance to DuduMessageActions while the constructor is still running, when
        // network is still null because it is assigned on the next line.
        duduMessageActions = DuduMessageActions.getInstance_(context, this);
        network = NetworkUtils.getInstance(context);
    }

    @Override
    public VideoSceneInfo createNewScene(@NonNull String salt, @NonNull String to, @Nullable String groupId, int type) {
        // With no network, returns null without a request, the same value as a failed server call,
        // so callers cannot tell the two cases apart.
        if (network.isNetworkDown()) {
            return null;
        }

        Utils.debugFormat("CallSceneDebug createNewScene roomId %s, groupId %s", to, groupId);
        VideoSceneResult result = netHandler.createVideoScene(salt, to, groupId, type);
        if (result != null) {
            Utils.debug("CallSceneDebug createNewScene server response");
            // The returned scene info comes straight from the response object.
            return result.getVideoSceneInfo();
        } else {
            Utils.debug("CallSceneDebug createNewScene fail");
            return null;
        }
    }

    @Override
    public boolean stopScene(String salt, String peerId, VideoSceneInfo vsi, String groupId) {
        if (network.isNetworkDown()) {
            Utils.debug("CallSceneDebug stopScene with no network");
            return false;
        }

        if (vsi == null) {
            Utils.debug("CallSceneDebug stopScene with no videoSceneInfo");
            return false;
        }
        String sceneId = vsi.getSceneId();
        VideoSceneResult result = netHandler.stopVideoScene(salt, peerId, sceneId, groupId);
        if (result != null) {
            Utils.debugFormat("CallSceneDebug stopScene with server response result code %d", result.getResultCode());
            // Only a result code of 2000 counts as success; any other code, such as 4000, returns
            // false even though the server answered.
            return result.getResultCode() == 2000;
        } else {
            Utils.debug("CallSceneDebug stopScene server no response");
            return false;
        }
    }

    @Override
    public void broadcastSceneUrlInfo(String sceneId, int currentPage, int totalPage, String url) {
        // Skips sending when either the scene id or the url is null or empty; the page numbers are
        // not checked.
        if (TextUtils.isEmpty(sceneId) || TextUtils.isEmpty(url)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", 20);
            jsonObject.put("page", currentPage);
            jsonObject.put("scene_id", sceneId);
            jsonObject.put("total_page", totalPage);
            jsonObject.put("url", url);
            // The same uid is both contact_id in the payload and the target passed to
            // sendStatusCommandStr.
            jsonObject.put("contact_id", config.getUid());
            duduMessageActions.sendStatusCommandStr(config.getUid(), jsonObject.toString());
        } catch (JSONException e) {
            // A JSONException is only logged; nothing is sent and the caller gets no signal.
            e.printStackTrace();
        }
    }

    @Override
    public void broadcastSceneUrlInfo(String groupId, String sceneId, int currentPage, int totalPage, String url) {
        // groupId is not checked; if it is null, org.json's put drops group_id from the payload,
        // and the null is still passed to sendCommandStrInCall.
        if (TextUtils.isEmpty(sceneId) || TextUtils.isEmpty(url)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", 20);
            jsonObject.put("page", currentPage);
            jsonObject.put("scene_id", sceneId);
            jsonObject.put("total_page", totalPage);
            jsonObject.put("url", url);
            jsonObject.put("group_id", groupId);
            duduMessageActions.sendCommandStrInCall(groupId, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Holds the wrapped handler set in init_; because it is public, code outside this class can
     * read or reassign it.
     */
    public INetHandler netHandler;
}
