/*
 * Declares state kept per remote group UUID: a GroupVideoResult and a VideoSceneInfo, each with
 * add, get, has and remove methods. removeOneGroupAllInfo also takes just that UUID. Requests are
 * added from a group UUID and a uid, read back through getFirstGroupVideoRequest, and removed by
 * GroupVideoRequestItem.
 */
package me.torrenor.mobilecg.handler.interfaces;

import me.torrenor.mobilecg.bean.GroupVideoRequestItem;
import me.torrenor.mobilecg.net.protocol.GroupVideoResult;
import me.torrenor.mobilecg.net.protocol.VideoSceneInfo;

public interface IGroupVideoManager {
    void addOneGroupVideoInformation(String remoteGroupUUID, GroupVideoResult res);

    void removeOneGroupVideoInformation(String remoteGroupUUID);

    GroupVideoResult getGroupVideoInformation(String remoteGroupUUID);

    boolean hasGroupVideo(String remoteGroupUUID);

    void removeOneGroupAllInfo(String remoteGroupUUID);

    void addOneGroupCallSceneInformation(String remoteGroupUUID, VideoSceneInfo info);

    VideoSceneInfo getGroupCallSceneInformation(String remoteGroupUUID);

    void removeOneGroupCallSceneInformation(String remoteGroupUUID);

    boolean hasCallScene(String remoteGroupUUID);

    void addGroupVideoRequest(String remoteGroupUUID, String uid);

    void removeOneGroupVideoRequest(GroupVideoRequestItem item);

    void clearAllGroupVideoRequest();

    GroupVideoRequestItem getFirstGroupVideoRequest();
}
