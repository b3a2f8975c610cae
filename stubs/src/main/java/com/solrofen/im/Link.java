// Stand-in for the IM client library com.solrofen.im (outside code, not available here): the
// connection to the message server (the relay, com.solrofen.im.relay). A login runs on its own
// thread: it connects to the servers it was given in turn, logs in with the user's session, hands
// the frames that arrive to the services, pings every 30 s, and connects again after a loss until
// it is logged out or kicked off. Connection state goes to the ConnectListener.
package com.solrofen.im;

import com.solrofen.im.relay.Frame;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

class Link {
    static volatile boolean logEnable;
    private static final int HEARTBEAT_MS = 30_000;
    private static final int RETRY_MS = 3_000;
    private static final int CONNECT_TIMEOUT_MS = 5_000;

    private final UserAgentProxy proxy;
    /** Callbacks that must not run inside the caller's own call. */
    final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "im-events");
        thread.setDaemon(true);
        return thread;
    });
    final AtomicLong sentBytes = new AtomicLong();
    final AtomicLong receivedBytes = new AtomicLong();
    volatile boolean networkUp = true;
    volatile NetworkType networkType = NetworkType.NETWORK_UNKNOWN;
    private volatile Session session;

    Link(UserAgentProxy proxy) {
        this.proxy = proxy;
    }

    /**
     * Starts logging in; the result goes to the ConnectListener. servers is the server list as the
     * SDK keeps it: a JSON array or a comma-separated list of "host:port". A login of the same user
     * and session that is connected (its login may be on its way) is kept as it is; unless again is
     * set, so is one that is still waiting to connect.
     */
    boolean login(String user, String sessionId, String servers, String language, String region, boolean again) {
        List<String> addresses = parseServers(servers);
        if (user == null || user.isEmpty() || sessionId == null || sessionId.isEmpty() || addresses.isEmpty()) {
            return false;
        }
        Session fresh;
        synchronized (this) {
            Session old = session;
            if (old != null && !old.over && old.user.equals(user) && old.sessionId.equals(sessionId)
                    && old.servers.equals(addresses) && (old.loggedIn || !again || old.connected())) {
                return true;
            }
            if (old != null) {
                old.end();
            }
            proxy.userService.info.nameMd5 = user;
            proxy.userService.info.sessionId = sessionId;
            proxy.userService.info.countryCode = region;
            fresh = new Session(user, sessionId, addresses);
            session = fresh;
        }
        Thread thread = new Thread(fresh, "im-link-" + user);
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    boolean logout() {
        Session s;
        synchronized (this) {
            s = session;
            session = null;
        }
        // a session the server ended (kick-off, refused login) is logged out too, and its end reported
        if (s == null) {
            return false;
        }
        fire(l -> l.messageServerDisconnectStart(0, s.user));
        s.write(Frame.of("t", "logout"));
        s.end();
        fire(l -> l.messageServerDisconnectSuccess(0, s.user));
        return true;
    }

    boolean isLoggedIn() {
        Session s = session;
        return s != null && s.loggedIn;
    }

    String server() {
        Session s = session;
        return s == null ? null : s.server;
    }

    /** Sends a frame when logged in (or, with beforeLogin, as soon as connected). */
    boolean send(Map<String, String> frame, boolean beforeLogin) {
        Session s = session;
        return s != null && (beforeLogin || s.loggedIn) && s.write(frame);
    }

    void heartbeat() {
        Session s = session;
        if (s != null && s.write(Frame.of("t", "ping"))) {
            fire(l -> l.tcpServerHeartbeating(0, s.server));
        }
    }

    /** Without network the connection is dropped; with it back a waiting login connects at once. */
    void setNetwork(boolean up, NetworkType type) {
        networkUp = up;
        networkType = type;
        Session s = session;
        if (s == null) {
            return;
        }
        if (!up) {
            s.closeSocket();
        } else if (!s.loggedIn && s.thread != null) {
            s.thread.interrupt();
        }
    }

    void fire(Consumer<ConnectListener> event) {
        ConnectListener listener = proxy.connectService.listener;
        if (listener != null) {
            event.accept(listener);
        }
    }

    private static List<String> parseServers(String servers) {
        List<String> addresses = new ArrayList<>();
        if (servers == null) {
            return addresses;
        }
        for (String entry : servers.replaceAll("[\\[\\]\"\\s]", "").split(",")) {
            int scheme = entry.indexOf("://");
            String address = scheme >= 0 ? entry.substring(scheme + 3) : entry;
            int colon = address.lastIndexOf(':');
            if (colon > 0 && address.substring(colon + 1).matches("\\d+")) {
                addresses.add(address);
            }
        }
        return addresses;
    }

    private class Session implements Runnable {
        final String user;
        final String sessionId;
        final List<String> servers;
        volatile boolean over;
        volatile boolean loggedIn;
        volatile String server;
        volatile Thread thread;
        private Socket socket;
        private Writer out;

        Session(String user, String sessionId, List<String> servers) {
            this.user = user;
            this.sessionId = sessionId;
            this.servers = servers;
        }

        @Override
        public void run() {
            thread = Thread.currentThread();
            for (int attempt = 0; !over; attempt++) {
                if (networkUp) {
                    serve(servers.get(attempt % servers.size()));
                }
                if (!over) {
                    try {
                        Thread.sleep(RETRY_MS);
                    } catch (InterruptedException e) {
                        // woken up: try again now
                    }
                }
            }
        }

        private void serve(String address) {
            fire(l -> l.messageServerConnectStart(0, address));
            int colon = address.lastIndexOf(':');
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(address.substring(0, colon),
                        Integer.parseInt(address.substring(colon + 1))), CONNECT_TIMEOUT_MS);
                s.setSoTimeout(HEARTBEAT_MS);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                synchronized (this) {
                    if (over) {
                        return;
                    }
                    socket = s;
                    out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                    server = address;
                }
                fire(l -> l.messageServerConnectSuccess(0, address));
                fire(l -> l.messageServerLoginStart(0, user));
                write(Frame.of("t", "login", "user", user, "session", sessionId));
                int quiet = 0;
                while (!over) {
                    String line;
                    try {
                        line = in.readLine();
                    } catch (SocketTimeoutException e) {
                        if (++quiet > 2) {
                            throw new IOException("no answer from " + address);
                        }
                        heartbeat();
                        continue;
                    }
                    if (line == null) {
                        throw new IOException("connection closed by " + address);
                    }
                    quiet = 0;
                    receivedBytes.addAndGet(line.length() + 1);
                    if (logEnable) {
                        android.util.Log.d("im", "<- " + line);
                    }
                    try {
                        handle(Frame.decode(line));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException | RuntimeException e) {
                if (!over) {
                    String why = String.valueOf(e.getMessage());
                    fire(l -> l.messageServerConnectError(-1, why));
                }
            } finally {
                synchronized (this) {
                    socket = null;
                    out = null;
                }
                loggedIn = false;
                proxy.messageService.connectionEnded();
            }
        }

        private void handle(Map<String, String> f) {
            if (session != this) {
                return;
            }
            switch (String.valueOf(f.get("t"))) {
                case "login":
                    if ("1".equals(f.get("ok"))) {
                        loggedIn = true;
                        fire(l -> l.messageServerLoginSuccess(0, user));
                    } else {
                        over = true;
                        int code = (int) Frame.number(f, "code");
                        fire(l -> l.messageServerLoginError(code, f.get("msg")));
                    }
                    break;
                case "kickoff":
                    end();
                    fire(l -> l.messageServerKickoff(0, f.get("msg")));
                    break;
                case "pong":
                    fire(l -> l.tcpServerHeartbeatSuccess(0, server));
                    break;
                case "ack":
                    proxy.messageService.onAck(f);
                    break;
                case "msg":
                    if ("system".equals(f.get("kind"))) {
                        proxy.userService.onSystemMessage(f);
                    } else {
                        proxy.messageService.onMessage(f);
                    }
                    break;
                case "call":
                    proxy.callService.onFrame(f);
                    break;
                case "gen":
                    proxy.genericMessageManager.onFrame(f);
                    break;
                default:
                    break;
            }
        }

        boolean write(Map<String, String> frame) {
            String line = Frame.encode(frame);
            if (logEnable) {
                android.util.Log.d("im", "-> " + line);
            }
            synchronized (this) {
                if (out == null) {
                    return false;
                }
                try {
                    out.write(line);
                    out.write('\n');
                    out.flush();
                } catch (IOException e) {
                    closeSocket();
                    return false;
                }
            }
            sentBytes.addAndGet(line.length() + 1);
            return true;
        }

        void end() {
            over = true;
            loggedIn = false;
            closeSocket();
        }

        synchronized boolean connected() {
            return socket != null;
        }

        synchronized void closeSocket() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }
    }
}
