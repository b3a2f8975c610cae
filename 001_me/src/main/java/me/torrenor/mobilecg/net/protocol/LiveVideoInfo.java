/*
 * Holds live-room setup data from a response: room id, RTMP server list, ssrc, csrc, UDP servers
 * and a client-push flag.
 */
package me.torrenor.mobilecg.net.protocol;

import com.alibaba.fastjson.annotation.JSONField;

import me.torrenor.mobilecg.KeepAll;

@KeepAll
public class LiveVideoInfo extends BaseResult{


	/**
	 * The room_id key is stored under the name liveId.
	 */
	@JSONField(name ="room_id")
	String liveId;
	
	/**
	 * A plain array of strings, while udp_server decodes into structured UDPServerInfo objects.
	 */
	@JSONField(name = "rtmp_server")
	String[] rtmpServer;
	
	@JSONField(name = "ssrc")
	int ssrc;

	@JSONField(name = "csrc")
	int csrc;

	@JSONField(name ="udp_server")
	UDPServerInfo[] udpServer;

	/**
	 * A primitive, so a missing client_push reads as false.
	 */
	@JSONField(name = "client_push")
	boolean clientPush;

	public String getLiveId() {
		return liveId;
	}

	public void setLiveId(String liveId) {
		this.liveId = liveId;
	}

	

	public String[] getRtmpServer() {
		return rtmpServer;
	}

	public void setRtmpServer(String[] rtmpServer) {
		this.rtmpServer = rtmpServer;
	}

	public UDPServerInfo[] getUdpServer() {
		return udpServer;
	}

	public void setUdpServer(UDPServerInfo[] udpServer) {
		this.udpServer = udpServer;
	}

	public int getSsrc() {
		return ssrc;
	}

	public void setSsrc(int ssrc) {
		this.ssrc = ssrc;
	}

	public int getCsrc() {
		return csrc;
	}

	public void setCsrc(int csrc) {
		this.csrc = csrc;
	}

	public boolean isClientPush() {
		return clientPush;
	}

	public void setClientPush(boolean clientPush) {
		this.clientPush = clientPush;
	}

}
