/*
 * Wraps one LiveCallInfo that each setter writes into directly, so calls can be chained in any
 * order or left out. build returns that same object, not a copy, so a setter called after build
 * still changes what was built.
 */
package me.torrenor.mobilecg.util;

import me.torrenor.mobilecg.net.protocol.LiveCallInfo;
import me.torrenor.mobilecg.net.protocol.PushInfo;
import me.torrenor.mobilecg.net.protocol.UDPServerInfo;

/**
 * Builds the LiveCallInfo sent with a live call: getInstance() gives a new builder each time.
 */
public class LivaCallInfoBuilder {

    private final LiveCallInfo info = new LiveCallInfo();

    private LivaCallInfoBuilder() {
    }

    public static LivaCallInfoBuilder getInstance() {
        return new LivaCallInfoBuilder();
    }

    /**
     * The push urls go into a PushInfo that keeps its default encoding settings.
     */
    public LivaCallInfoBuilder setPushInfo(String[] rtmpServer) {
        // Each call makes a fresh PushInfo, replacing any set earlier.
        PushInfo pushInfo = new PushInfo();
        pushInfo.urlArr = rtmpServer;
        info.setPushInfo(pushInfo);
        return this;
    }

    public LivaCallInfoBuilder setSsrc(int ssrc) {
        info.setSsrc(ssrc);
        return this;
    }

    public LivaCallInfoBuilder setRoomId(String roomId) {
        info.setRoomId(roomId);
        return this;
    }

    public LivaCallInfoBuilder setUdpServerInfo(UDPServerInfo[] udpServer) {
        info.setUdpServer(udpServer);
        return this;
    }

    public LiveCallInfo build() {
        return info;
    }
}
