// Stand-in for the IM client library com.solrofen.im (outside code, not available here): chat
// messages to users and groups through the relay. Each chat message is answered through
// messageResponse, once: SERVER_RECEIVED when the relay has it, SEND_FAILED when it could not be
// sent or the connection was lost first.
// Forwarded data (commands, in-call data) is sent once, without answer, and not kept.
package com.solrofen.im;

import com.solrofen.im.relay.Frame;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MessageService {
    private final UserAgentProxy proxy;
    private volatile MessageListener listener;
    /** msg_uuids sent but not yet confirmed by the relay. */
    private final Set<String> unanswered = ConcurrentHashMap.newKeySet();

    MessageService(UserAgentProxy proxy) {
        this.proxy = proxy;
    }

    public boolean sendTextMessageToGroup(String group_name, String content, String msg_uuid, boolean isReSend, int extraType) {
        return chat("text", group_name, true, msg_uuid, extraType, "content", content);
    }

    public boolean sendTextMessageToUser(String peer_name, String content, String msg_uuid, boolean isReSend) {
        return chat("text", peer_name, false, msg_uuid, 0, "content", content);
    }

    public boolean sendImageUrlToGroup(String peer_name, String url, String msg_uuid, boolean isReSend, int extraType) {
        return chat("image", peer_name, true, msg_uuid, extraType, "url", url);
    }

    public boolean sendImageUrlToUser(String peer_name, String url, String msg_uuid, boolean isReSend) {
        return chat("image", peer_name, false, msg_uuid, 0, "url", url);
    }

    public boolean sendAudioMessageToUser(String peer_name, String audioUrl, String msg_uuid, boolean isReSend) {
        return chat("audio", peer_name, false, msg_uuid, 0, "url", audioUrl);
    }

    public boolean sendAudioMessageToGroup(String group_name, String audioUrl, String msg_uuid, boolean isReSend, int extraType) {
        return chat("audio", group_name, true, msg_uuid, extraType, "url", audioUrl);
    }

    public boolean sendContactToUser(String peer_name, String contact, String msg_uuid, boolean isReSend) {
        return chat("contact", peer_name, false, msg_uuid, 0, "contact", contact);
    }

    public boolean sendVideoMessageToUser(String peer_name, String extraData, String snapUrl, String videoUrl,
                                          String msg_uuid, boolean isReSend) {
        return chat("video", peer_name, false, msg_uuid, 0, "extra", extraData, "snap", snapUrl, "video", videoUrl);
    }

    public boolean sendVideoMessageToGroup(String group_name, String extraData, String snapUrl, String videoUrl,
                                           String msg_uuid, boolean isReSend, int extraType) {
        return chat("video", group_name, true, msg_uuid, extraType, "extra", extraData, "snap", snapUrl, "video", videoUrl);
    }

    /** To the peer and to the sender's other logins; the relay allows one login per user. */
    public boolean sendForwardDataToBothUser(String peer_name, byte[] data, String msg_uuid, boolean isReSend) {
        return forward(peer_name, false, data, msg_uuid);
    }

    public boolean sendForwardDataToUser(String peer_name, byte[] data, String msg_uuid, boolean isReSend) {
        return forward(peer_name, false, data, msg_uuid);
    }

    public boolean sendForwardDataToGroup(String peer_name, byte[] data, String msg_uuid, boolean isReSend) {
        return forward(peer_name, true, data, msg_uuid);
    }

    /** To the call's peer, or to a group's members when peer_name is the group (of a group call). */
    public boolean sendForwardDataInCall(String peer_name, byte[] data, String msg_uuid, boolean isReSend) {
        return proxy.link.send(Frame.of("t", "msg", "kind", "forward", "to", peer_name, "in_call", "1",
                "msg_uuid", msg_uuid, "data", Frame.bytes(data)), false);
    }

    public void setMessageListener(MessageListener listener) {
        this.listener = listener;
    }

    /** Confirms a received message to the relay, which tells its sender. */
    public boolean messageReceived(long uuid) {
        return proxy.link.send(Frame.of("t", "received", "uuid", String.valueOf(uuid)), true);
    }

    private boolean chat(String kind, String to, boolean group, String msgUuid, int extraType, String... fields) {
        Map<String, String> frame = Frame.of("t", "msg", "kind", kind, "to", to, "group", group ? "1" : "0",
                "msg_uuid", msgUuid, "extra_type", String.valueOf(extraType), "ack", "1", "keep", "1");
        for (int i = 0; i + 1 < fields.length; i += 2) {
            frame.put(fields[i], fields[i + 1]);
        }
        return sendConfirmed(frame, msgUuid);
    }

    private boolean forward(String to, boolean group, byte[] data, String msgUuid) {
        return proxy.link.send(Frame.of("t", "msg", "kind", "forward", "to", to, "group", group ? "1" : "0",
                "msg_uuid", msgUuid, "data", Frame.bytes(data)), false);
    }

    /** Sends a frame the relay confirms; without a login or on a failed write it fails at once. */
    boolean sendConfirmed(Map<String, String> frame, String msgUuid) {
        if (msgUuid != null) {
            unanswered.add(msgUuid);
        }
        if (proxy.link.send(frame, false)) {
            return true;
        }
        if (msgUuid != null && unanswered.remove(msgUuid)) {
            failLater(msgUuid);
        }
        return false;
    }

    void connectionEnded() {
        for (String msgUuid : unanswered) {
            if (unanswered.remove(msgUuid)) {
                failLater(msgUuid);
            }
        }
    }

    private void failLater(String msgUuid) {
        long now = System.currentTimeMillis();
        proxy.link.events.execute(() -> {
            MessageListener l = listener;
            if (l != null) {
                l.messageResponse(msgUuid, 0, MessageStatus.SEND_FAILED, now);
            }
        });
    }

    void onAck(Map<String, String> f) {
        String msgUuid = f.get("msg_uuid");
        unanswered.remove(msgUuid);
        MessageListener l = listener;
        if (l != null) {
            l.messageResponse(msgUuid, Frame.number(f, "uuid"), MessageStatus.valueOf(f.get("status")),
                    Frame.number(f, "ts"));
        }
    }

    void onMessage(Map<String, String> f) {
        MessageListener l = listener;
        if (l == null) {
            return;
        }
        long uuid = Frame.number(f, "uuid");
        long ts = Frame.number(f, "ts");
        String from = f.get("from");
        String group = "1".equals(f.get("group")) ? f.get("to") : null;
        String msgUuid = f.get("msg_uuid");
        int extraType = (int) Frame.number(f, "extra_type");
        switch (String.valueOf(f.get("kind"))) {
            case "text":
                if (group != null) {
                    l.groupMessageReceive(uuid, group, from, f.get("content"), ts, msgUuid, extraType);
                } else {
                    l.userMessageReceive(uuid, from, true, f.get("content"), ts, msgUuid);
                }
                break;
            case "image":
                if (group != null) {
                    l.groupImageReceive(uuid, group, from, f.get("url"), ts, msgUuid, extraType);
                } else {
                    l.imageReceive(uuid, from, true, f.get("url"), ts, msgUuid);
                }
                break;
            case "audio":
                if (group != null) {
                    l.groupAudioMessageReceive(uuid, group, from, f.get("url"), ts, msgUuid, extraType);
                } else {
                    l.audioMessageReceive(uuid, from, true, f.get("url"), ts, msgUuid);
                }
                break;
            case "video":
                if (group != null) {
                    l.groupVideoMessageReceive(uuid, group, from, f.get("extra"), f.get("snap"), f.get("video"), ts,
                            msgUuid, extraType);
                } else {
                    l.videoMessageReceive(uuid, from, true, f.get("extra"), f.get("snap"), f.get("video"), ts, msgUuid);
                }
                break;
            case "contact":
                l.contactReceive(uuid, from, true, f.get("contact"), ts, msgUuid);
                break;
            case "forward":
                l.forwardReceive(uuid, from, true, Frame.bytes(f.get("data")), ts, msgUuid);
                break;
            default:
                break;
        }
    }
}
