// Stand-in for the IM client library com.solrofen.im (outside code, not available here):
// what becomes of the connection to the message server (the relay) and of the login on it.
package com.solrofen.im;

public interface ConnectListener {
    void messageServerLoginSuccess(int status, String message);

    void messageServerLoginStart(int status, String message);

    void messageServerLoginError(int status, String message);

    void messageServerDisconnectSuccess(int status, String message);

    void messageServerDisconnectStart(int status, String message);

    void messageServerDisconnectError(int status, String message);

    void messageServerConnectSuccess(int status, String message);

    void messageServerConnectError(int status, String message);

    void messageServerConnectStart(int status, String message);

    void tcpServerHeartbeatSuccess(int status, String message);

    void tcpServerHeartbeating(int status, String message);

    void tcpServerHeartbeatError(int status, String message);

    void udpServerConnectSuccess(int status, String message);

    void udpServerConnectError(int status, String message);

    void udpServerDisconnectSuccess(int status, String message);

    void udpServerDisconnectError(int status, String message);

    void p2pConnectSuccess(int status, String message);

    void p2pConnectError(int status, String message);

    void p2pDisconnectSuccess(int status, String message);

    /** The same user logged in somewhere else; this login is over. */
    void messageServerKickoff(int status, String message);
}
