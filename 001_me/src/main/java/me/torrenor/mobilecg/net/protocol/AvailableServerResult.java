/*
 * Holds the TCP and file server address lists that fastjson decodes from a response's tcp_server
 * and file_server keys.
 */
package me.torrenor.mobilecg.net.protocol;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Arrays;

import me.torrenor.mobilecg.KeepAll;

@KeepAll
public class AvailableServerResult extends BaseResult {


	@JSONField(name = "tcp_server")
	public String[] tcpServers;

	@JSONField(name = "file_server")
	public String[] fileServers;

	public String[] getTcpServers() {
		return tcpServers;
	}

	public void setTcpServers(String[] tcpServers) {
		this.tcpServers = tcpServers;
	}

	
	public String[] getFileServers() {
		return fileServers;
	}

	public void setFileServers(String[] fileServers) {
		this.fileServers = fileServers;
	}

	@Override
	public String toString() {
		// Arrays.toString prints "null" for an absent array instead of throwing.
		return "AvailableServerResult [tcpServers="
				+ Arrays.toString(tcpServers) + ", fileServers="
				+ Arrays.toString(fileServers) + "]";
	}

}
