/*
 * JSON message carrying a chat room id, converted to and from JSON through the shared JsonHandler
 * instance.
 */
package me.torrenor.mobilecg.database.entity;

import me.torrenor.mobilecg.KeepAll;
import me.torrenor.mobilecg.handler.JsonHandler;

@KeepAll
public class AnchorResumeMessage {
	String chatRoomId;

	public String getChatRoomId() {
		return chatRoomId;
	}

	/**
	 * Returns this so the setter can be chained before toJson.
	 */
	public AnchorResumeMessage setChatRoomId(String chatRoomId) {
		this.chatRoomId = chatRoomId;
		return this;
	}

	public String toJson() {
		return JsonHandler.getInstance().toJson(this);
	}

	public static AnchorResumeMessage fromJson(String json) {
		return JsonHandler.getInstance().fromJson(json, AnchorResumeMessage.class);
	}
}
