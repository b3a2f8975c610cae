/*
 * Live-room system payload that lists the chat room and live room ids, the user, an ssrc value and
 * the UDP and RTMP servers. It is converted to and from JSON through JsonHandler, using the key
 * names given in the @JSONField annotations.
 */
package me.torrenor.mobilecg.database.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Arrays;

import me.torrenor.mobilecg.KeepAll;
import me.torrenor.mobilecg.handler.JsonHandler;
import me.torrenor.mobilecg.net.protocol.UDPServerInfo;

@KeepAll
public class LiveSystemGenericMessage {

	/**
	 * JSON keys come from the annotations, not the field names, and each must match exactly,
	 * including case, as in user_Id below.
	 */
	@JSONField(name="chat_room_id")
	String chatRoomId;

	/**
	 * The JSON key room_id fills liveRoomId, which is kept apart from chatRoomId.
	 */
	@JSONField(name="room_id")
	String liveRoomId;

	@JSONField(name="user_Id")
	String userId;

	@JSONField(name="ssrc")
	String ssrc;

	/**
	 * The getters return these arrays themselves, so changes a caller makes to them show through
	 * in this object.
	 */
	@JSONField(name="udp_server")
	UDPServerInfo[] udpServer;

	@JSONField(name="rtmp_server")
	String[] rtmpServer;

	public String getChatRoomId() {
		return chatRoomId;
	}

	public LiveSystemGenericMessage setChatRoomId(String chatRoomId) {
		this.chatRoomId = chatRoomId;
		return this;
	}

	public String getLiveRoomId() {
		return liveRoomId;
	}

	public LiveSystemGenericMessage setLiveRoomId(String liveRoomId) {
		this.liveRoomId = liveRoomId;
		return this;
	}

	public String getUserId() {
		return userId;
	}

	public LiveSystemGenericMessage setUserId(String userId) {
		this.userId = userId;
		return this;
	}

	public String getSsrc() {
		return ssrc;
	}

	public LiveSystemGenericMessage setSsrc(String ssrc) {
		this.ssrc = ssrc;
		return this;
	}

	public UDPServerInfo[] getUdpServer() {
		return udpServer;
	}

	public LiveSystemGenericMessage setUdpServer(UDPServerInfo[] udpServer) {
		this.udpServer = udpServer;
		return this;
	}

	public String[] getRtmpServer() {
		return rtmpServer;
	}

	public LiveSystemGenericMessage setRtmpServer(String[] rtmpServer) {
		this.rtmpServer = rtmpServer;
		return this;
	}

	public String toJson() {
		return JsonHandler.getInstance().toJson(this);
	}

	public static LiveSystemGenericMessage fromJson(String s) {
		return JsonHandler.getInstance().fromJson(s, LiveSystemGenericMessage.class);
	}

	/**
	 * Arrays.toString prints each array's elements, and prints null for an unset array instead of
	 * throwing.
	 */
	@Override
	public String toString() {
		return "LiveSystemGenericMessage{" +
				"chatRoomId='" + chatRoomId + '\'' +
				", liveRoomId='" + liveRoomId + '\'' +
				", userId='" + userId + '\'' +
				", ssrc='" + ssrc + '\'' +
				", udpServer=" + Arrays.toString(udpServer) +
				", rtmpServer=" + Arrays.toString(rtmpServer) +
				'}';
	}
}
