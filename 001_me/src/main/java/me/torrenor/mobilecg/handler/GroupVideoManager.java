/*
 * Holds per-group state for group video: the latest GroupVideoResult and VideoSceneInfo for each
 * group id, plus a queue of pending requests built from a user id and a room id. Each writer locks
 * the map or list it changes. removeOneGroupAllInfo clears both maps for a group.
 * getFirstGroupVideoRequest reads requests oldest first and leaves the item queued until
 * removeOneGroupVideoRequest or clearAllGroupVideoRequest removes it.
 */
package me.torrenor.mobilecg.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.torrenor.mobilecg.bean.GroupVideoRequestItem;
import me.torrenor.mobilecg.handler.interfaces.IGroupVideoManager;
import me.torrenor.mobilecg.net.protocol.GroupVideoResult;
import me.torrenor.mobilecg.net.protocol.VideoSceneInfo;

public class GroupVideoManager implements IGroupVideoManager
{

    /**
     * One result per group id. Adding again for the same group replaces the earlier one.
     */
    private HashMap<String,GroupVideoResult> groupVideoInfoList = new HashMap<String,GroupVideoResult>();
    private HashMap<String,VideoSceneInfo> groupCallScenesList = new HashMap<String,VideoSceneInfo>();

    /**
     * Pending requests in arrival order, holding no two items that GroupVideoRequestItem.equals
     * treats as equal.
     */
    private List<GroupVideoRequestItem> groupVideoRequestItems = new ArrayList<GroupVideoRequestItem>();

    private static GroupVideoManager instance_;

    private GroupVideoManager()
    {
    }
    public static GroupVideoManager getInstance_()
    {
        if (instance_ == null)
        {
            return newInstance_();
        }else
            return instance_;
    }
    public static synchronized GroupVideoManager newInstance_()
    {
        if (instance_ == null)
        {
            instance_ = new GroupVideoManager();
        }else
            return instance_;
        return instance_;
    }

    @Override
    public void addOneGroupVideoInformation(String groupId,GroupVideoResult groupVideoResult)
    {
        synchronized (groupVideoInfoList)
        {
            groupVideoInfoList.put(groupId, groupVideoResult);
        }
    }

    @Override
    public void removeOneGroupVideoInformation(String groupId)
    {
        synchronized (groupVideoInfoList)
        {
            groupVideoInfoList.remove(groupId);
        }
    }

    @Override
    public GroupVideoResult getGroupVideoInformation(String groupId)
    {
        return groupVideoInfoList.get(groupId);
    }

    /**
     * A group counts as having video only while a non-null result is stored. Storing null through
     * addOneGroupVideoInformation makes this false.
     */
    @Override
    public boolean hasGroupVideo(String groupId) {

        return (groupVideoInfoList.get(groupId) != null);
    }

    /**
     * Removes the result and the scene one after the other, each under its own lock, so another
     * thread can see one gone and the other still present.
     */
    @Override
    public void removeOneGroupAllInfo(String groupId) {

        removeOneGroupVideoInformation(groupId);
        removeOneGroupCallSceneInformation(groupId);
    }

    @Override
    public void addOneGroupCallSceneInformation(String groupId,
                                                VideoSceneInfo callSceneInfo) {
        synchronized (groupCallScenesList)
        {
            groupCallScenesList.put(groupId, callSceneInfo);
        }
    }

    /**
     * Reads under the same lock the writers use and returns null when no scene is stored.
     */
    @Override
    public VideoSceneInfo getGroupCallSceneInformation(String groupId) {

        VideoSceneInfo tmpInfo = null;
        synchronized (groupCallScenesList)
        {
            tmpInfo = groupCallScenesList.get(groupId);
        }
        return tmpInfo;
    }

    @Override
    public void removeOneGroupCallSceneInformation(String groupId) {
        synchronized (groupCallScenesList)
        {
            groupCallScenesList.remove(groupId);
        }
    }

    @Override
    public boolean hasCallScene(String groupId) {

        return (groupCallScenesList.get(groupId) != null);
    }

    @Override
    public void addGroupVideoRequest(String userId, String roomId) {

        synchronized (groupVideoRequestItems)
        {
            GroupVideoRequestItem groupVideoRequestItem = new GroupVideoRequestItem();
            groupVideoRequestItem.setRequestUserId(userId);
            groupVideoRequestItem.setRoomId(roomId);

            // A new item is built from the ids, so duplicates are found through
            // GroupVideoRequestItem.equals. A repeated request keeps its original place in the
            // queue.
            if(!groupVideoRequestItems.contains(groupVideoRequestItem))
                groupVideoRequestItems.add(groupVideoRequestItem);
        }

    }

    @Override
    public void removeOneGroupVideoRequest(GroupVideoRequestItem groupVideoRequestItem) {

        synchronized (groupVideoRequestItems)
        {
           groupVideoRequestItems.remove(groupVideoRequestItem);
        }
    }

    @Override
    public void clearAllGroupVideoRequest() {

        synchronized (groupVideoRequestItems)
        {
            groupVideoRequestItems.clear();
        }
    }

    /**
     * Peeks at the oldest request without removing it. Repeated calls return the same item until
     * it is removed or the queue is cleared, and null when the queue is empty.
     */
    @Override
    public GroupVideoRequestItem getFirstGroupVideoRequest() {

        synchronized (groupVideoRequestItems)
        {
            if(groupVideoRequestItems.size() > 0)
                return groupVideoRequestItems.get(0);
            else
                return null;
        }
    }
}
