/*
 * Lists the play servers as strings bound to the rtmp_server key; the array is null when the key
 * is absent.
 */
package me.torrenor.mobilecg.net.protocol;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Arrays;

import me.torrenor.mobilecg.KeepAll;

/**
 * Answer of /api/mcu/chatroom/live/rtmp: the servers a watcher plays a live show from.
 */
@KeepAll
public class RtmpServerResult extends BaseResult {
    @JSONField(name = "rtmp_server")
    private String[] rtmpServer;

    public String[] getRtmpServer() {
        return rtmpServer;
    }

    public void setRtmpServer(String[] rtmpServer) {
        this.rtmpServer = rtmpServer;
    }

    @Override
    public String toString() {
        // Arrays.toString prints null for a missing array instead of throwing.
        return "RtmpServerResult{resultCode=" + getResultCode() + ", rtmpServer=" + Arrays.toString(rtmpServer) + '}';
    }
}
