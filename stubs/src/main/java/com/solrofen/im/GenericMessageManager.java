// Stand-in for the IM client library com.solrofen.im (outside code, not available here): generic
// messages (a MessageHead and a body) through the relay, to a user or a room, and delivery of the
// ones that arrive to the listeners registered for their service.
package com.solrofen.im;

import com.solrofen.im.generic.BytesMessageListener;
import com.solrofen.im.generic.MapMessageListener;
import com.solrofen.im.generic.MessageHead;
import com.solrofen.im.relay.Frame;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GenericMessageManager {
    private final UserAgentProxy proxy;
    private final Map<String, List<BytesMessageListener>> bytesListeners = new ConcurrentHashMap<>();
    private final Map<String, List<MapMessageListener>> mapListeners = new ConcurrentHashMap<>();

    GenericMessageManager(UserAgentProxy proxy) {
        this.proxy = proxy;
    }

    public void register(String service, BytesMessageListener listener) {
        bytesListeners.computeIfAbsent(service, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void register(String service, MapMessageListener listener) {
        mapListeners.computeIfAbsent(service, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** false when not logged in or not sent. */
    public boolean send(MessageHead head, byte[] body) {
        return proxy.link.send(Frame.of("t", "gen", "from", head.getFrom(), "to", head.getTo(),
                "region", head.getToRegion(), "service", head.getService(), "id", head.getMessageID(),
                "body", Frame.bytes(body)), false);
    }

    /** Bytes listeners first; map listeners only if none of those handled it. */
    void onFrame(Map<String, String> f) {
        MessageHead head = new MessageHead();
        head.setFrom(f.get("from"));
        head.setTo(f.get("to"));
        head.setToRegion(f.get("region"));
        head.setService(f.get("service"));
        head.setMessageID(f.get("id"));
        byte[] body = Frame.bytes(f.get("body"));
        if (body == null) {
            body = new byte[0];
        }
        for (BytesMessageListener listener : bytesListeners.getOrDefault(head.getService(),
                Collections.<BytesMessageListener>emptyList())) {
            if (listener.onMessage(head, body)) {
                return;
            }
        }
        List<MapMessageListener> listeners = mapListeners.get(head.getService());
        if (listeners == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        try {
            JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.get(key));
            }
        } catch (JSONException e) {
            return;
        }
        for (MapMessageListener listener : listeners) {
            if (listener.onMessage(head, map)) {
                return;
            }
        }
    }
}
