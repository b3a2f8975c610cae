/*
 * A host and port pair filled by fastjson; a missing port reads 0 and a missing host null, so an
 * entry can arrive with no usable address.
 */
package me.torrenor.mobilecg.net.protocol;

import me.torrenor.mobilecg.KeepAll;

/**
 * One media relay server of a live room ("udp_server" entries). The SDK only hands these on, as
 * JSON, to the call it starts.
 */
@KeepAll
public class UDPServerInfo {
    private String host;
    private int port;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public String toString() {
        return "UDPServerInfo{host='" + host + "', port=" + port + '}';
    }
}
