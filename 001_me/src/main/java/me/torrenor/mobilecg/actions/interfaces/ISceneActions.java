/*
 * Declares video scene operations: creating a scene returns a VideoSceneInfo and stopping one
 * returns a boolean. The two broadcastSceneUrlInfo overloads order their arguments differently,
 * with room id last in one and first in the other, and the second also takes a room user id.
 */
package me.torrenor.mobilecg.actions.interfaces;

import me.torrenor.mobilecg.net.protocol.VideoSceneInfo;

public interface ISceneActions {
    
    /**
     * 新建场景
     */
    public VideoSceneInfo createNewScene(String userId, final String roomId, final String roomUserId, int status);

    /**
     * 停止场景
     */
    public boolean stopScene(String id, String userId, VideoSceneInfo currentScene, String liveChatId);

    /**
     * 推送场景URL信息
     */
    void broadcastSceneUrlInfo(String sceneId, final int status, int state, String roomId);

    /**
     * 新的广播
     */
    void broadcastSceneUrlInfo(final String roomId, final String sceneId, int status, int state, String roomUserId);
}
