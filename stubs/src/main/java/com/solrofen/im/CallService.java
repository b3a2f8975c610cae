// Stand-in for the IM client library com.solrofen.im (outside code, not available here): one-to-one
// call signalling through the relay. A call offer (videoCall/audioCall) reaches the peer's
// CallListener as videoIncoming/audioIncoming; accept, reject, busy and hang-up reach the other
// side as videoAccept/audioAccept, reject, busy, hangup. Both sides send their media details with
// the offer and the answer, and on acceptance each side gets sendMediaDataStart with the other's.
// A call to an offline user is reported as peerOffline and reaches him as a missed call when he
// logs in. A group call is answered by the relay, a live call here at once, as there is no media
// server; there is no media relay either (getRelayServer). The relay is told of a group
// call and of its hang-up, so the server knows who has left it.
package com.solrofen.im;

import com.solrofen.im.relay.Frame;

import java.util.Map;
import java.util.function.Consumer;

public class CallService {
    /** Video rate a call starts with (kbit/s): the SDK's own default. */
    private static final int START_BIT_RATE = 256;

    private final UserAgentProxy proxy;
    private volatile CallListener listener;
    private volatile String sdp = "";
    /** The call this client makes or is in. */
    private Call current;
    /** The newest call offered to this client and not answered yet. */
    private Call incoming;
    /** The group whose call this client is in. */
    private String group;
    private byte[] groupExtra;

    CallService(UserAgentProxy proxy) {
        this.proxy = proxy;
    }

    public void setCallListener(CallListener listener) {
        this.listener = listener;
    }

    public boolean setSDP(String sdp) {
        this.sdp = sdp == null ? "" : sdp;
        return true;
    }

    public boolean videoCall(String peer_name, String callId, byte[] extra) {
        return invite(peer_name, callId, "video", extra);
    }

    public boolean audioCall(String peer_name, String callId, byte[] extra) {
        return invite(peer_name, callId, "audio", extra);
    }

    public boolean acceptVideo(byte[] extra) {
        return accept("video", extra);
    }

    public boolean acceptAudio(byte[] extra) {
        return accept("audio", extra);
    }

    public boolean reject() {
        return answer("reject");
    }

    public boolean busyCall() {
        return answer("busy");
    }

    /** Ends the call this client makes or is in (or else declines the one offered). */
    public boolean hangup() {
        Call call;
        synchronized (this) {
            if (group != null) {
                String left = group;
                group = null;
                return proxy.link.send(Frame.of("t", "call", "op", "group_hangup", "group", left), false);
            }
            call = current != null ? current : incoming;
            if (call == incoming) {
                incoming = null;
            }
            current = null;
        }
        return call != null && send("hangup", call.peer, call.room, null, null, false);
    }

    public synchronized String getRoomId() {
        return current != null ? current.room : incoming != null ? incoming.room : null;
    }

    /** Bytes sent and received over the connection (the media itself travels elsewhere). */
    public void getTransferFlow(long[] sendBytes, long[] recvBytes) {
        sendBytes[0] = proxy.link.sentBytes.get();
        recvBytes[0] = proxy.link.receivedBytes.get();
    }

    public boolean inviteGame(String peer_name, String callId, int gameId, int mediaType, byte[] extra) {
        return game("game_invite", peer_name, gameId, mediaType, extra);
    }

    public boolean acceptGame(String peer_name, int gameId, int mediaType, byte[] extra) {
        return game("game_accept", peer_name, gameId, mediaType, extra);
    }

    public boolean rejectGame(String peer_name, int gameId, int mediaType) {
        return game("game_hangup", peer_name, gameId, mediaType, null);
    }

    public boolean hangupGame(String peer_name, int gameId, int mediaType, byte[] extra) {
        return game("game_hangup", peer_name, gameId, mediaType, extra);
    }

    public boolean groupCall(String groupId, String roomId, int ssrc, int contactInnerId, String udpServer,
                             byte[] extra) {
        if (!proxy.link.isLoggedIn()) {
            return false;
        }
        synchronized (this) {
            group = groupId;
            groupExtra = extra;
        }
        // kept before sending: the relay's answer may come at once
        if (!proxy.link.send(Frame.of("t", "call", "op", "group_call", "group", groupId), false)) {
            synchronized (this) {
                group = null;
            }
            return false;
        }
        return true;
    }

    public boolean liveCall(String liveRoom, int csrc, int method, int role, String param, byte[] extraData) {
        if (!proxy.link.isLoggedIn()) {
            return false;
        }
        UserService user = proxy.userService;
        later(l -> l.sendMediaDataStart(0, liveRoom, CallType.LIVE, proxy.link.networkType, proxy.cpuCapacity,
                user.screenAspect, sdp, user.osInfo, user.voipSdp, START_BIT_RATE));
        return true;
    }

    public boolean liveHangup(String liveRoom, byte[] extraData) {
        return proxy.link.isLoggedIn();
    }

    public boolean getRelayServer(String roomId, int timeout) {
        return false;
    }

    synchronized boolean inCall() {
        return current != null && current.accepted;
    }

    private boolean invite(String peer, String room, String media, byte[] extra) {
        if (!proxy.link.isLoggedIn()) {
            return false;
        }
        synchronized (this) {
            current = new Call(peer, room, media, null);
        }
        return send("invite", peer, room, media, extra, true);
    }

    private boolean accept(String media, byte[] extra) {
        Call call;
        synchronized (this) {
            call = incoming;
            if (call == null || !send("accept", call.peer, call.room, media, extra, true)) {
                return false;
            }
            incoming = null;
            current = new Call(call.peer, call.room, "audio".equals(media) ? media : call.media, call.peerSide);
            current.accepted = true;
            call = current;
        }
        Call accepted = call;
        later(l -> startMedia(l, accepted));
        return true;
    }

    private boolean answer(String op) {
        Call call;
        synchronized (this) {
            call = incoming;
            incoming = null;
        }
        return call != null && send(op, call.peer, call.room, null, null, false);
    }

    private boolean game(String op, String peer, int gameId, int mediaType, byte[] extra) {
        return proxy.link.send(Frame.of("t", "call", "op", op, "to", peer, "game", String.valueOf(gameId),
                "game_media", String.valueOf(mediaType), "extra", Frame.bytes(extra)), false);
    }

    private boolean send(String op, String peer, String room, String media, byte[] extra, boolean withMediaDetails) {
        Map<String, String> frame = Frame.of("t", "call", "op", op, "to", peer, "room", room, "media", media,
                "extra", Frame.bytes(extra));
        if (withMediaDetails) {
            UserService user = proxy.userService;
            frame.put("net", proxy.link.networkType.name());
            frame.put("cpu", String.valueOf(proxy.cpuCapacity));
            frame.put("aspect", String.valueOf(user.screenAspect));
            frame.put("sdp", sdp);
            frame.put("os", user.osInfo);
            frame.put("voip", user.voipSdp);
        }
        return proxy.link.send(frame, false);
    }

    private void startMedia(CallListener l, Call call) {
        Map<String, String> peer = call.peerSide;
        NetworkType net;
        try {
            net = NetworkType.valueOf(peer.get("net"));
        } catch (RuntimeException e) {
            net = NetworkType.NETWORK_UNKNOWN;
        }
        l.sendMediaDataStart(0, call.peer, "audio".equals(call.media) ? CallType.AUDIO : CallType.VIDEO, net,
                (int) Frame.number(peer, "cpu"), (int) Frame.number(peer, "aspect"), peer.get("sdp"), peer.get("os"),
                peer.get("voip"), START_BIT_RATE);
    }

    private void later(Consumer<CallListener> event) {
        proxy.link.events.execute(() -> {
            CallListener l = listener;
            if (l != null) {
                event.accept(l);
            }
        });
    }

    void onFrame(Map<String, String> f) {
        String op = String.valueOf(f.get("op"));
        String from = f.get("from");
        String room = f.get("room");
        byte[] extra = Frame.bytes(f.get("extra"));
        boolean audio = "audio".equals(f.get("media"));
        Call started = null;
        boolean known = true;
        synchronized (this) {
            switch (op) {
                case "invite":
                    incoming = new Call(from, room, f.get("media"), f);
                    break;
                case "accept":
                    known = current != null && current.peer.equals(from) && !current.accepted;
                    if (known) {
                        current = new Call(from, current.room, audio ? "audio" : current.media, f);
                        current.accepted = true;
                        started = current;
                    }
                    break;
                case "reject":
                case "busy":
                case "hangup":
                    boolean mine = current != null && current.peer.equals(from);
                    boolean offered = incoming != null && incoming.peer.equals(from);
                    known = mine || offered;
                    if (mine) {
                        current = null;
                    }
                    if (offered) {
                        incoming = null;
                    }
                    break;
                default:
                    break;
            }
        }
        if (op.equals("invite")) {
            proxy.link.send(Frame.of("t", "call", "op", "ack", "to", from, "room", room), false);
        }
        CallListener l = listener;
        if (l == null || !known) {
            return;
        }
        int gameId = (int) Frame.number(f, "game");
        int gameMedia = (int) Frame.number(f, "game_media");
        switch (op) {
            case "server_ack":
                l.serverAckCall(0, room);
                break;
            case "group_accept": // the relay has the group call
                l.groupAccept(0, f.get("group"), groupExtra);
                break;
            case "offline":
                l.peerOffline(0, from);
                break;
            case "ack":
                l.peerAckCall(0, from);
                break;
            case "invite":
                if (audio) {
                    l.audioIncoming(0, from, extra);
                } else {
                    l.videoIncoming(0, from, extra);
                }
                break;
            case "accept":
                if (audio) {
                    l.audioAccept(0, from, extra);
                } else {
                    l.videoAccept(0, from, extra);
                }
                startMedia(l, started);
                break;
            case "reject":
                l.reject(0, from);
                break;
            case "busy":
                l.busy(0, from);
                break;
            case "hangup":
                l.hangup((int) Frame.number(f, "status"), from);
                break;
            case "missed":
                if (audio) {
                    l.missAudioCall(0, from, extra, room);
                } else {
                    l.missVideoCall(0, from, extra, room);
                }
                break;
            case "game_invite":
                l.gameIncoming(0, from, gameId, gameMedia, extra);
                break;
            case "game_accept":
                l.gameAccept(0, from, gameId, gameMedia, extra);
                break;
            case "game_hangup":
                l.gameHangup(0, from, gameId, gameMedia);
                break;
            default:
                break;
        }
    }

    private static class Call {
        final String peer;
        final String room;
        final String media;
        final Map<String, String> peerSide;
        boolean accepted;

        Call(String peer, String room, String media, Map<String, String> peerSide) {
            this.peer = peer;
            this.room = room;
            this.media = media;
            this.peerSide = peerSide;
        }
    }
}
