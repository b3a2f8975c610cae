/*
 * Holds call setup data decoded by fastjson: push info, ssrc, room id and a list of UDP servers.
 */
package me.torrenor.mobilecg.net.protocol;

import com.alibaba.fastjson.annotation.JSONField;

import me.torrenor.mobilecg.KeepAll;

@KeepAll
public class LiveCallInfo {


	@JSONField(name = "push_info")
	public PushInfo pushInfo;
	/**
	 * Has no JSONField, so fastjson matches it by its own name, ssrc.
	 */
	public int ssrc;
	@JSONField(name = "room_id")
	public String roomId;
	/**
	 * An array of UDPServerInfo objects, not a single address string.
	 */
	@JSONField(name = "udp_server")
	public UDPServerInfo[] udpServer;
	
	public PushInfo getPushInfo() {
		return pushInfo;
	}
	public void setPushInfo(PushInfo pushInfo) {
		this.pushInfo = pushInfo;
	}
	public int getSsrc() {
		return ssrc;
	}
	public void setSsrc(int ssrc) {
		this.ssrc = ssrc;
	}
	public String getRoomId() {
		return roomId;
	}
	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}
	public UDPServerInfo[] getUdpServer() {
		return udpServer;
	}
	public void setUdpServer(UDPServerInfo[] udpServer) {
		this.udpServer = udpServer;
	}


}
