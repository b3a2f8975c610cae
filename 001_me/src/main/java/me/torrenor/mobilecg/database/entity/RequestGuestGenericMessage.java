/*
 * Request from a viewer to join as a guest, carrying the requester's id, avatar URL and nickname;
 * toJson and the static fromJson convert it through JsonHandler.
 */
package me.torrenor.mobilecg.database.entity;

import me.torrenor.mobilecg.KeepAll;
import me.torrenor.mobilecg.handler.JsonHandler;

@KeepAll
public class RequestGuestGenericMessage {

	private String requestId;

	private String requestAvatarUrl;

	private String requestNickname;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getRequestAvatarUrl() {
		return requestAvatarUrl;
	}

	public void setRequestAvatarUrl(String requestAvatarUrl) {
		this.requestAvatarUrl = requestAvatarUrl;
	}

	public String getRequestNickname() {
		return requestNickname;
	}

	public void setRequestNickname(String requestNickname) {
		this.requestNickname = requestNickname;
	}

	public String toJson() {
		return JsonHandler.getInstance().toJson(this);
	}

	/**
	 * Builds a new instance from a JSON string of the form toJson produces; the setters here
	 * return void, unlike those in most entities in this package.
	 */
	public static RequestGuestGenericMessage fromJson(String data) {
		return JsonHandler.getInstance().fromJson(data, RequestGuestGenericMessage.class);
	}
}
