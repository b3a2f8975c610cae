/*
 * Describes one user who could not be added, with their user id, operating system and client
 * version taken from JSON. It does not extend BaseResult and appears as the elements of
 * InviteContactResult's fail array.
 */
package me.torrenor.mobilecg.net.protocol;

import com.alibaba.fastjson.annotation.JSONField;

import me.torrenor.mobilecg.KeepAll;

@KeepAll
public class ContactAddFailResult {
	@JSONField(name = "user_id")
	private String id;
	@JSONField(name = "os")
	private String os;
	/**
	 * Bound to the client_version key.
	 */
	@JSONField(name = "client_version")
	private String clicentVersion;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getOs() {
		return os;
	}
	public void setOs(String os) {
		this.os = os;
	}
	public String getClicentVersion() {
		return clicentVersion;
	}
	public void setClicentVersion(String clicentVersion) {
		this.clicentVersion = clicentVersion;
	}
	@Override
	public String toString() {
		return "ContactAddFailResult{" +
				"id='" + id + '\'' +
				", os='" + os + '\'' +
				", clicentVersion='" + clicentVersion + '\'' +
				'}';
	}
}
