/*
 * Plain data holder that does not extend BaseResult. It has its own resultCode field, which stays
 * 0 unless set, and fastjson binds the four ids through their snake_case keys.
 */
package me.torrenor.mobilecg.net.protocol;

import com.alibaba.fastjson.annotation.JSONField;

import me.torrenor.mobilecg.KeepAll;

/**
 * A scene (shared slides) opened during a call: the server's "info" of /api/mcu/call/scene/*
 * and of the call_scene_apply/call_scene_end system messages. groupId is empty for a one-to-one
 * call. VideoSceneResult copies its own result code into resultCode.
 */
@KeepAll
public class VideoSceneInfo {
    /**
     * Each JSONField name is the server key; the Java names differ only in case style.
     */
    @JSONField(name = "scene_id")
    private String sceneId;
    @JSONField(name = "room_id")
    private String roomId;
    @JSONField(name = "group_id")
    private String groupId;
    @JSONField(name = "sponsor_id")
    private String sponsorId;
    /**
     * This field is not renamed, so a resultCode key inside the info object would also fill it.
     */
    private int resultCode;

    public String getSceneId() {
        return sceneId;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getSponsorId() {
        return sponsorId;
    }

    public void setSponsorId(String sponsorId) {
        this.sponsorId = sponsorId;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    @Override
    public String toString() {
        // Lists all five fields; null ids print as null inside the quotes.
        return "VideoSceneInfo{" +
                "sceneId='" + sceneId + '\'' +
                ", roomId='" + roomId + '\'' +
                ", groupId='" + groupId + '\'' +
                ", sponsorId='" + sponsorId + '\'' +
                ", resultCode=" + resultCode +
                '}';
    }
}
