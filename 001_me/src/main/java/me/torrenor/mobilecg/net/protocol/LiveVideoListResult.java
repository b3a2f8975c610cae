/*
 * Holds a count and the list of live rooms decoded from the chat_rooms key.
 */
package me.torrenor.mobilecg.net.protocol;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import me.torrenor.mobilecg.KeepAll;

@KeepAll
public class LiveVideoListResult extends BaseResult {
	/**
	 * Has no JSONField, so it binds to the key number; nothing here ties it to the list size.
	 */
	private int number;
	
	@JSONField(name = "chat_rooms")
	private List<LiveVideoItemSimpleInfo> liveVideoList;

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public List<LiveVideoItemSimpleInfo> getLiveVideoList() {
		return liveVideoList;
	}

	public void setLiveVideoList(List<LiveVideoItemSimpleInfo> liveVideoList) {
		this.liveVideoList = liveVideoList;
	}
}
