/*
 * Describes a group video room as fastjson decodes it: room id, ssrc, start and end times, sender
 * and user ids, one UDP server string, participant, attribute and hearer arrays, and scene
 * details. Unlike most results here, it does not extend BaseResult. Its fields are
 * package-private, so classes in this package can read them directly besides the accessors. It is
 * Serializable, and so is every element it holds, including VideoSceneInfo, for the whole object
 * to serialize.
 */
package me.torrenor.mobilecg.net.protocol;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Arrays;

import me.torrenor.mobilecg.KeepAll;

@KeepAll
public class GroupVideoResult implements Serializable {

    @JSONField(name = "room_id")
    String roomId;

    /**
     * Plain int, so a missing key leaves 0.
     */
    @JSONField(name = "ssrc")
    int ssrc;

    /**
     * start_time and end_time are longs that default to 0 when absent; nothing here checks their
     * order.
     */
    @JSONField(name = "start_time")
    long startTime;

    @JSONField(name = "end_time")
    long endTime;

    @JSONField(name = "from_user_id")
    String fromUserId;

    @JSONField(name = "user_id")
    String userId;

    /**
     * A single address string here, while LiveCallInfo and LiveVideoInfo decode udp_server as a
     * UDPServerInfo array.
     */
    @JSONField(name = "udp_server")
    String udpServer;

    @JSONField(name = "participant")
    String[] participant;

    /**
     * Decoded separately from participant; nothing here ties the two arrays' lengths or order.
     */
    @JSONField(name = "participant_attr")
    String[] participantAttr;

    /**
     * The JSON key is hearers, but the field and its accessors are named hears.
     */
    @JSONField(name = "hearers")
    String[] hears;

    /**
     * The scenes key is decoded into VideoSceneInfo objects.
     */
    @JSONField(name = "scenes")
    VideoSceneInfo[] videoSceneInfo;

    /**
     * The seq key is kept as a String here, while ContactResult decodes seq as an int.
     */
    @JSONField(name = "seq")
    String innerId;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getUdpServer() {
        return udpServer;
    }

    public void setUdpServer(String udpServer) {
        this.udpServer = udpServer;
    }

    public int getSsrc() {
        return ssrc;
    }

    public void setSsrc(int ssrc) {
        this.ssrc = ssrc;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String[] getParticipant() {
        return participant;
    }

    public void setParticipant(String[] participant) {
        this.participant = participant;
    }

    public String[] getHears() {
        return hears;
    }

    public void setHears(String[] hears) {
        this.hears = hears;
    }

    public String getInnerId() {
        return innerId;
    }

    public void setInnerId(String innerId) {
        this.innerId = innerId;
    }

    public VideoSceneInfo[] getVideoSceneInfo() {
        return videoSceneInfo;
    }

    public void setVideoSceneInfo(VideoSceneInfo[] videoSceneInfo) {
        this.videoSceneInfo = videoSceneInfo;
    }

    public String[] getParticipantAttr() {
        return participantAttr;
    }

    public void setParticipantAttr(String[] participantAttr) {
        this.participantAttr = participantAttr;
    }

    @Override
    public String toString() {
        // Arrays print through Arrays.toString, so a missing array shows as "null" and each
        // element uses its own toString.
        return "GroupVideoResult{" +
                "roomId='" + roomId + '\'' +
                ", ssrc=" + ssrc +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", fromUserId='" + fromUserId + '\'' +
                ", userId='" + userId + '\'' +
                ", udpServer='" + udpServer + '\'' +
                ", participant=" + Arrays.toString(participant) +
                ", participantAttr=" + Arrays.toString(participantAttr) +
                ", hears=" + Arrays.toString(hears) +
                ", videoSceneInfo=" + Arrays.toString(videoSceneInfo) +
                ", innerId='" + innerId + '\'' +
                '}';
    }
}
