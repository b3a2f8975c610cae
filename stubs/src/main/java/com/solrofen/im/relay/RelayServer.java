// Stand-in for the IM server (the message server that the IM client library com.solrofen.im logs
// in to; outside part, not available here): a small relay on loopback. It logs users in with their
// session, knows who is online, delivers chat, system and generic messages and call signalling
// between logged-in users (and knows who is in a call's room), keeps chat and system messages (and
// calls missed) for a user who is offline until he logs in (or hands each of them to the server's
// message store, which keeps it until its receiver confirms or pulls it: setMessageStore, setReceived;
// meanwhile it sends it again to him while he is online: setUnconfirmed), and kicks off an older login
// of a user who logs in again. Frames: Frame.
package com.solrofen.im.relay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.LongSupplier;

public class RelayServer {
    /** A client that sends nothing (it pings every 30 s) for this long is taken as gone. */
    private static final int IDLE_MS = 100_000;
    /** Status of the hang-up the relay sends for a user whose connection ended during a call. */
    private static final String STATUS_CONNECTION_LOST = "1208";
    /** Login error for a session the relay does not accept; the SDK logs out on it. */
    private static final String STATUS_SESSION_REJECTED = "1106";
    /** How long a stored message waits for its online receiver's confirmation before it is sent again. */
    private static final int REDELIVER_MS = 3000;

    private final int port;
    private ServerSocket server;
    private final Map<String, Conn> online = new HashMap<>();
    private final Map<String, List<Map<String, String>>> kept = new HashMap<>();
    /** Who is calling or in a call with whom. */
    private final Map<String, String> callPeer = new HashMap<>();
    /** The room of each one's call (read without the relay's lock: see callMembers). */
    private final Map<String, String> callRoom = new ConcurrentHashMap<>();
    /** Rooms that generic messages were joined to (e.g. live chat rooms) and their members. */
    private final Map<String, Set<String>> rooms = new HashMap<>();
    private long lastUuid;
    private LongSupplier uuids = () -> ++lastUuid;
    private BiPredicate<String, String> sessionCheck = (user, session) -> !session.isEmpty();
    private Function<String, Collection<String>> groupMembers = group -> Collections.emptyList();
    private BiConsumer<String, Map<String, String>> messageStore;
    private BiConsumer<String, Long> received = (user, uuid) -> { };
    private BiPredicate<String, Long> unconfirmed = (user, uuid) -> false;
    private final ScheduledExecutorService redelivery = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "relay-redeliver");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The group whose call each user is in (an IM group call), and who is told when he hangs up. A lost
     * connection does not end it: the SDK keeps its place by HTTP heart-beats until it is back.
     */
    private final Map<String, String> groupCalls = new HashMap<>();
    private BiConsumer<String, String> groupCallLeft = (group, user) -> { };

    public RelayServer(int port) {
        this.port = port;
    }

    /** Listens on the loopback address; port 0 takes a free one (see getPort). */
    public void start() {
        try {
            server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        daemon(() -> {
            while (true) {
                try {
                    daemon(new Conn(server.accept()), "relay-conn");
                } catch (IOException e) {
                    return;
                }
            }
        }, "relay-accept");
    }

    public int getPort() {
        return server != null ? server.getLocalPort() : port;
    }

    /** Decides whether a user's session is valid (e.g. one handed out by the HTTP API). */
    public synchronized void setSessionCheck(BiPredicate<String, String> check) {
        sessionCheck = check;
    }

    /** Tells the relay who is in a group, for group messages. Without it groups have no members. */
    public synchronized void setGroupMembers(Function<String, Collection<String>> members) {
        groupMembers = members;
    }

    /**
     * Hands the chat and system messages for a user, online or not, to a store (e.g. the HTTP API's,
     * from which the SDK pulls them after login) instead of keeping them for his login.
     */
    public synchronized void setMessageStore(BiConsumer<String, Map<String, String>> store) {
        messageStore = store;
    }

    /** Told (user, uuid) when a user confirms that he has a message. */
    public synchronized void setReceived(BiConsumer<String, Long> received) {
        this.received = received;
    }

    /**
     * Tells the relay whether the store still keeps a message for a user, neither confirmed nor pulled:
     * an online receiver's SDK may have dropped it (it does while it loads its offline messages).
     */
    public synchronized void setUnconfirmed(BiPredicate<String, Long> unconfirmed) {
        this.unconfirmed = unconfirmed;
    }

    /**
     * Who is calling or in a call in a one-to-one call's room. It takes no lock: the HTTP API asks
     * while it holds its own lock, and the relay calls the API while it holds the relay's.
     */
    public Collection<String> callMembers(String room) {
        List<String> members = new ArrayList<>();
        callRoom.forEach((user, in) -> {
            if (in.equals(room)) {
                members.add(user);
            }
        });
        return members;
    }

    /** Told (group, user) when a user hangs up his group call. */
    public synchronized void setGroupCallLeft(BiConsumer<String, String> left) {
        groupCallLeft = left;
    }

    /** Where message uuids come from, e.g. one id sequence shared with the server's own notices. */
    public synchronized void setUuids(LongSupplier uuids) {
        this.uuids = uuids;
    }

    /**
     * Delivers a system message that the server made (a notice) to its receiver if he is online,
     * under the notice's own id; one who is offline reads it from the server later.
     */
    public synchronized void notice(long uuid, String from, String to, String content, long timestamp) {
        deliver(to, Frame.of("t", "msg", "kind", "system", "from", from, "to", to, "content", content,
                "uuid", String.valueOf(uuid), "ts", String.valueOf(timestamp)), false);
    }

    public static void main(String[] args) throws InterruptedException {
        RelayServer relay = new RelayServer(args.length > 0 ? Integer.parseInt(args[0]) : 7301);
        relay.start();
        System.out.println("IM relay listening on "
                + InetAddress.getLoopbackAddress().getHostAddress() + ":" + relay.getPort());
        new CountDownLatch(1).await();
    }

    private static void daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void log(String text) {
        System.out.println("[relay] " + text);
    }

    private synchronized void handle(Conn conn, Map<String, String> f) {
        String type = String.valueOf(f.get("t"));
        if (type.equals("login")) {
            login(conn, f);
            return;
        }
        if (conn.user == null) {
            return;
        }
        switch (type) {
            case "ping":
                conn.send(Frame.of("t", "pong"));
                break;
            case "logout":
                closed(conn);
                conn.close();
                break;
            case "msg":
                message(conn, f);
                break;
            case "received":
                // The receiver has a message (the sender had its one answer, SERVER_RECEIVED, already).
                received.accept(conn.user, Frame.number(f, "uuid"));
                break;
            case "call":
                call(conn, f);
                break;
            case "gen":
                generic(conn, f);
                break;
            default:
                break;
        }
    }

    private void login(Conn conn, Map<String, String> f) {
        String user = f.get("user");
        String session = f.get("session");
        if (user == null || user.isEmpty() || session == null || !sessionCheck.test(user, session)) {
            conn.send(Frame.of("t", "login", "ok", "0", "code", STATUS_SESSION_REJECTED, "msg", "session not accepted"));
            conn.close();
            return;
        }
        Conn older = online.put(user, conn);
        if (older != null && older != conn) {
            // Its end must not undo this login.
            older.user = null;
            older.send(Frame.of("t", "kickoff", "msg", "logged in elsewhere"));
            older.close();
        }
        conn.user = user;
        // Kept frames go out before the login answer, so the client has handed them on before it
        // reports the login.
        List<Map<String, String>> waiting = kept.remove(user);
        if (waiting != null) {
            for (Map<String, String> frame : waiting) {
                conn.send(frame);
            }
        }
        conn.send(Frame.of("t", "login", "ok", "1"));
        log("login " + user + (older != null && older != conn ? ", older login kicked off" : "")
                + (waiting != null ? ", " + waiting.size() + " kept frame(s) delivered" : ""));
    }

    /** A user's connection ended (or he logged out): he is offline, his call ends for the peer. */
    private synchronized void closed(Conn conn) {
        String user = conn.user;
        if (user == null || online.get(user) != conn) {
            return;
        }
        online.remove(user);
        conn.user = null;
        String room = callRoom.remove(user);
        for (Iterator<Set<String>> it = rooms.values().iterator(); it.hasNext(); ) {
            Set<String> members = it.next();
            members.remove(user);
            if (members.isEmpty()) {
                it.remove();
            }
        }
        Set<String> peers = new LinkedHashSet<>();
        for (Iterator<Map.Entry<String, String>> it = callPeer.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> e = it.next();
            if (e.getKey().equals(user) || e.getValue().equals(user)) {
                peers.add(e.getKey().equals(user) ? e.getValue() : e.getKey());
                it.remove();
            }
        }
        for (String peer : peers) {
            callRoom.remove(peer, String.valueOf(room));
            deliver(peer, Frame.of("t", "call", "op", "hangup", "from", user, "status", STATUS_CONNECTION_LOST), false);
        }
        log("offline " + user);
    }

    /**
     * Chat and system messages. The sender asks for a confirmation ("ack") and for keeping the
     * message for an offline receiver ("keep"); forwarded data asks for neither.
     */
    private void message(Conn conn, Map<String, String> f) {
        long uuid = uuids.getAsLong();
        String now = String.valueOf(System.currentTimeMillis());
        Map<String, String> out = new LinkedHashMap<>(f);
        out.put("uuid", String.valueOf(uuid));
        out.put("ts", now);
        // System messages name their own sender (e.g. a group).
        out.putIfAbsent("from", conn.user);
        boolean keep = "1".equals(f.get("keep"));
        boolean ack = "1".equals(f.get("ack")) && f.get("msg_uuid") != null;
        String to = f.get("to");
        // Data sent in a call to a group's id (its group call's) goes to its members too.
        if ("1".equals(f.get("group")) || "1".equals(f.get("in_call")) && !groupMembers.apply(to).isEmpty()) {
            for (String member : groupMembers.apply(to)) {
                if (!member.equals(conn.user)) {
                    deliver(member, out, keep);
                }
            }
        } else {
            deliver(to, out, keep);
        }
        if (ack) {
            conn.send(Frame.of("t", "ack", "msg_uuid", f.get("msg_uuid"), "uuid", String.valueOf(uuid),
                    "ts", now, "status", "SERVER_RECEIVED"));
        }
    }

    private void call(Conn conn, Map<String, String> f) {
        String me = conn.user;
        String to = String.valueOf(f.get("to"));
        String op = String.valueOf(f.get("op"));
        String room = String.valueOf(f.get("room"));
        Map<String, String> out = new LinkedHashMap<>(f);
        out.put("from", me);
        if (op.equals("group_call")) {
            groupCalls.put(me, String.valueOf(f.get("group")));
            conn.send(Frame.of("t", "call", "op", "group_accept", "group", f.get("group")));
            return;
        } else if (op.equals("group_hangup")) {
            String group = groupCalls.remove(me);
            if (group != null) {
                groupCallLeft.accept(group, me);
            }
            return;
        } else if (op.equals("invite")) {
            conn.send(Frame.of("t", "call", "op", "server_ack", "room", f.get("room")));
            if (!online.containsKey(to)) {
                conn.send(Frame.of("t", "call", "op", "offline", "from", to));
                out.put("op", "missed");
                deliver(to, out, true);
                return;
            }
            callPeer.put(me, to);
            callRoom.put(me, room);
        } else if (op.equals("accept")) {
            callPeer.put(me, to);
            callRoom.put(me, room);
        } else if (op.equals("reject") || op.equals("busy") || op.equals("hangup")) {
            callPeer.remove(me, to);
            callPeer.remove(to, me);
            callRoom.remove(me, room);
            callRoom.remove(to, room);
        }
        deliver(to, out, false);
    }

    /**
     * Generic messages go to one online user, or to a room: a service ending in "/join" or
     * "/leave" joins or leaves the room named by "to", any other service to a room reaches its
     * other members. Room messages are answered with the service + "-response" and result 0.
     */
    private void generic(Conn conn, Map<String, String> f) {
        String to = String.valueOf(f.get("to"));
        String service = String.valueOf(f.get("service"));
        boolean join = service.endsWith("/join");
        boolean leave = service.endsWith("/leave");
        Set<String> room = rooms.get(to);
        if (!join && !leave && room == null) {
            deliver(to, f, false);
            return;
        }
        if (join) {
            rooms.computeIfAbsent(to, k -> new LinkedHashSet<>()).add(conn.user);
        } else if (leave) {
            if (room != null && room.remove(conn.user) && room.isEmpty()) {
                rooms.remove(to);
            }
        } else {
            for (String member : new ArrayList<>(room)) {
                if (!member.equals(conn.user)) {
                    deliver(member, f, false);
                }
            }
        }
        Map<String, String> answer = new LinkedHashMap<>(f);
        answer.put("service", service + "-response");
        answer.put("body", Frame.bytes("{\"result\":0}".getBytes(StandardCharsets.UTF_8)));
        conn.send(answer);
    }

    /** A system message of a room (e.g. a live show started or stopped) to each of its members. */
    public synchronized void roomMessage(String room, String service, String body) {
        for (String member : rooms.getOrDefault(room, Collections.<String>emptySet())) {
            deliver(member, Frame.of("t", "gen", "from", room, "to", member, "service", service,
                    "body", Frame.bytes(body.getBytes(StandardCharsets.UTF_8))), false);
        }
    }

    private void deliver(String user, Map<String, String> frame, boolean keep) {
        Conn conn = online.get(user);
        // An online user's SDK may not take a message (it drops them while it loads its offline ones).
        boolean stored = keep && user != null && messageStore != null && "msg".equals(frame.get("t"));
        if (stored) {
            messageStore.accept(user, frame);
        }
        if (conn != null) {
            conn.send(frame);
            if (stored) {
                redeliver(user, frame);
            }
        } else if (keep && user != null && !stored) {
            kept.computeIfAbsent(user, k -> new ArrayList<>()).add(frame);
        }
    }

    /** Sends a stored message again, while its receiver is online and the store still keeps it for him. */
    private void redeliver(String user, Map<String, String> frame) {
        redelivery.schedule(() -> {
            synchronized (this) {
                Conn conn = online.get(user);
                if (conn != null && unconfirmed.test(user, Frame.number(frame, "uuid"))) {
                    conn.send(frame);
                    redeliver(user, frame);
                }
            }
        }, REDELIVER_MS, TimeUnit.MILLISECONDS);
    }

    private class Conn implements Runnable {
        private final Socket socket;
        private Writer out;
        String user;

        Conn(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                socket.setSoTimeout(IDLE_MS);
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    if (!line.isEmpty()) {
                        handle(this, Frame.decode(line));
                    }
                }
            } catch (IOException | RuntimeException e) {
                // the connection is over
            } finally {
                closed(this);
                close();
            }
        }

        synchronized void send(Map<String, String> frame) {
            try {
                out.write(Frame.encode(frame));
                out.write('\n');
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
