/*
 * Praise payload naming the user and their level. It is only serialized, through JsonHandler in
 * toJson, and its setters return void, so they cannot be chained.
 */
package me.torrenor.mobilecg.database.entity;

import me.torrenor.mobilecg.KeepAll;
import me.torrenor.mobilecg.handler.JsonHandler;

@KeepAll
public class PraiseGenericMessage {

	private String praiseUserId;

	private String praiseUsername;

	private int level;

	public String getPraiseUserId() {
		return praiseUserId;
	}

	public void setPraiseUserId(String praiseUserId) {
		this.praiseUserId = praiseUserId;
	}

	public String getPraiseUsername() {
		return praiseUsername;
	}

	public void setPraiseUsername(String praiseUsername) {
		this.praiseUsername = praiseUsername;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String toJson() {
		return JsonHandler.getInstance().toJson(this);
	}

	/**
	 * Plain text rather than JSON; use toJson for the wire form.
	 */
	@Override
	public String toString() {
		return "praiseUserId is " + praiseUserId + " praiseUsername is " + praiseUsername + " user level is " + level;
	}
}
