/*
 * Payload for a line hangup, converted to JSON by toJson and back by the static fromJson, both
 * through the shared JsonHandler.
 */
package me.torrenor.mobilecg.database.entity;

import me.torrenor.mobilecg.KeepAll;
import me.torrenor.mobilecg.handler.JsonHandler;

@KeepAll
public class LineHangupGenericMessage {

	String userId;
	
	/**
	 * A plain int, so it reads 0 until it is set.
	 */
	int innerId;
	
	String stopLinkUserId;

	public String getUserId() {
		return userId;
	}

	public LineHangupGenericMessage setUserId(String userId) {
		this.userId = userId;
		return this;
	}

	public int getInnerId() {
		return innerId;
	}

	public LineHangupGenericMessage setInnerId(int innerId) {
		this.innerId = innerId;
		return this;
	}

	public String toJson() {
		return JsonHandler.getInstance().toJson(this);
	}

	/**
	 * Static counterpart of toJson; decodes a string of that form into a new instance.
	 */
	public static LineHangupGenericMessage fromJson(String json) {
		return JsonHandler.getInstance().fromJson(json, LineHangupGenericMessage.class);
	}

	public String getStopLinkUserId() {
		return stopLinkUserId;
	}

	public LineHangupGenericMessage setStopLinkUserId(String stopLinkUserId) {
		this.stopLinkUserId = stopLinkUserId;
		return this;
	}

	@Override
	public String toString() {
		return "LineHangupGenericMessage{" +
				"userId='" + userId + '\'' +
				", innerId=" + innerId +
				", stopLinkUserId='" + stopLinkUserId + '\'' +
				'}';
	}
}
