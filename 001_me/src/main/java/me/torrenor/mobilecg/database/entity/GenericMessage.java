/*
 * Envelope for live-room messages exchanged as JSON. type holds one of the TYPE_ constants, result
 * and the error fields report outcomes, and data carries a nested payload as a string. roomId and
 * senderId are excluded from JSON in both directions and are set locally.
 */
package me.torrenor.mobilecg.database.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Arrays;

import me.torrenor.mobilecg.KeepAll;
import me.torrenor.mobilecg.handler.JsonHandler;

/**
 * 直播间消息对应的实体类
 */
@KeepAll
public class GenericMessage implements Serializable {

	/**
	 * Value of result for a successful response; compare it against getResult.
	 */
	public static final int RESPONSE_CODE_SUCCESS = 0;

    public static final int RESPONSE_SEND_OVER_TIME = -1;

	public static final String TYPE_TEXT = "text";

	public static final String TYPE_LIVE_START = "live_start";
	
	public static final String TYPE_LIVE_STOP = "live_stop";
	
	public static final String TYPE_LIVE_PRAISE = "live_praise";
	
	public static final String TYPE_REQUEST_LINE = "request_line";
	
	public static final String TYPE_RESPONSE_LINE = "response_line";
	
	public static final String TYPE_LINE_HANGUP = "line_hangup";
	
	public static final String TYPE_LINE_MICRO_OVERTIME = "linkmic_overtime";
	
	public static final String TYPE_ANCHOR_RESUME = "anchor_resume";
	
	public static final String TYPE_CUSTOMIZED_MSG = "customized";
	
	@JSONField(name = "action")
	int [] action;
	
	/**
	 * Defaults to -1, the same value as RESPONSE_SEND_OVER_TIME, so a message built without
	 * setting result reads as that code.
	 */
	@JSONField(name = "result")
	int result = -1;

	@JSONField(name = "type")
	String type;

	@JSONField(name = "error_code")
	String errorCode;

	@JSONField(name = "error_info")
	String errorInfo;

	@JSONField(name = "data")
	String data;

	String id;

	/**
	 * Excluded from serialization and deserialization, so it never travels in toJson output and
	 * must be set by the code that receives the message.
	 */
	@JSONField(serialize=false,deserialize=false)
	private String roomId;

	@JSONField(serialize=false,deserialize=false)
	private String senderId;

	public int[] getAction() {
		return action;
	}

	public GenericMessage setAction(int[] action) {
		this.action = action;
		return this;
	}

	public int getResult() {
		return result;
	}

	public GenericMessage setResult(int result) {
		this.result = result;
		return this;
	}

	public String getType() {
		return type;
	}

	public GenericMessage setType(String type) {
		this.type = type;
		return this;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public GenericMessage setErrorCode(String errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public GenericMessage setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
		return this;
	}

	public String getData() {
		return data;
	}

	public GenericMessage setData(String data) {
		this.data = data;
		return this;
	}

	public String getId() {
		return id;
	}

	public GenericMessage setId(String id) {
		this.id = id;
		return this;
	}

	@JSONField(serialize=false,deserialize=false)
	public String getRoomId() {
		return roomId;
	}

	@JSONField(serialize=false,deserialize=false)
	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	@JSONField(serialize=false,deserialize=false)
	public String getSenderId() {
		return senderId;
	}

	@JSONField(serialize=false,deserialize=false)
	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	/**
	 * Serializes through the shared JsonHandler instance; this class has no matching fromJson.
	 */
	public String toJson() {
		return JsonHandler.getInstance().toJson(this);
	}

	@Override
	public String toString() {
		return "GenericMessage{" +
				"action=" + Arrays.toString(action) +
				", result=" + result +
				", type='" + type + '\'' +
				", errorCode='" + errorCode + '\'' +
				", errorInfo='" + errorInfo + '\'' +
				", data='" + data + '\'' +
				", id='" + id + '\'' +
				", roomId='" + roomId + '\'' +
				", senderId='" + senderId + '\'' +
				'}';
	}
}
