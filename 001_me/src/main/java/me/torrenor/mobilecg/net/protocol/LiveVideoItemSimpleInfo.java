/*
 * Describes one live room entry in a list, mapping short JSON keys such as id, name, observers,
 * cover_url, desc and city onto descriptive field names. It does not extend BaseResult and is used
 * as the element type of LiveVideoListResult's list.
 */
package me.torrenor.mobilecg.net.protocol;

import com.alibaba.fastjson.annotation.JSONField;

import me.torrenor.mobilecg.KeepAll;

@KeepAll
public class LiveVideoItemSimpleInfo {
	
	@JSONField(name = "id")
	private String videoId;
	
	@JSONField(name = "avatar_url")
	private String avatarUrl;

	/**
	 * The name key holds the title shown for the room.
	 */
	@JSONField(name = "name")
	private String videoTitle;
	
	/**
	 * The observers key is an int count that stays 0 when absent.
	 */
	@JSONField(name = "observers")
	private int audienceNumber;
	
	/**
	 * cover_url and avatar_url are separate image addresses for the cover and the avatar.
	 */
	@JSONField(name ="cover_url")
	private String videoCover;
	
	@JSONField(name ="desc")
	private String videoDesc;
	
	/**
	 * The city key is stored as location.
	 */
	@JSONField(name ="city")
	private String location;
	
	/**
	 * Kept as a String rather than a boolean, so callers must compare its text.
	 */
	@JSONField(name ="enable_validate")
	private String enableValidate;

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getVideoTitle() {
		return videoTitle;
	}

	public void setVideoTitle(String videoTitle) {
		this.videoTitle = videoTitle;
	}


	public int getAudienceNumber() {
		return audienceNumber;
	}

	public void setAudienceNumber(int audienceNumber) {
		this.audienceNumber = audienceNumber;
	}

	public String getVideoCover() {
		return videoCover;
	}

	public void setVideoCover(String videoCover) {
		this.videoCover = videoCover;
	}

	public String getVideoDesc() {
		return videoDesc;
	}

	public void setVideoDesc(String videoDesc) {
		this.videoDesc = videoDesc;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getEnableValidate() {
		return enableValidate;
	}

	public void setEnableValidate(String enableValidate) {
		this.enableValidate = enableValidate;
	}

}
