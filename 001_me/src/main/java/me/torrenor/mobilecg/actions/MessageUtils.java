/*
 * Process-wide holder of message caches, one MessageCache per conversation id. getMessageCache and
 * clear are synchronized on the singleton so callers on different threads see one map.
 * reorderMessages is a stateless sort applied in place to a caller's list.
 */
package me.torrenor.mobilecg.actions;

import android.content.Context;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.torrenor.mobilecg.actions.interfaces.IMessageUtils;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.model.MessageCache;

/**
 * Singleton holding one MessageCache per conversation for the logged-in user; clear() drops them
 * all when the user goes.
 */
public class MessageUtils implements IMessageUtils {

    private static MessageUtils instance_;

    /**
     * Keyed by conversation id; each cache is created with that id as its contact uid.
     */
    private final Map<String, MessageCache> caches = new HashMap<>();

    private MessageUtils() {
    }

    public static synchronized MessageUtils getInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new MessageUtils();
        }
        return instance_;
    }

    /**
     * Oldest first: by send time, then by order sequence, then by message id.
     */
    @Override
    public void reorderMessages(List<DuduMessage> messageList) {
        // Lists that are null or have fewer than two messages are left untouched.
        if (messageList == null || messageList.size() < 2) {
            return;
        }
        Collections.sort(messageList, new Comparator<DuduMessage>() {
            @Override
            public int compare(DuduMessage a, DuduMessage b) {
                // Ties are broken step by step. For example, two messages sent at the same time
                // with orderSeq 3 and 5 put 3 first, and equal orderSeq falls back to msgId.
                int c = Long.compare(a.getSendTime(), b.getSendTime());
                if (c == 0) {
                    c = Long.compare(a.getOrderSeq(), b.getOrderSeq());
                }
                return c != 0 ? c : Long.compare(a.getMsgId(), b.getMsgId());
            }
        });
    }

    /**
     * Made on first use, so callers always get a cache.
     */
    @Override
    public synchronized MessageCache getMessageCache(String conversationId) {
        MessageCache cache = caches.get(conversationId);
        if (cache == null) {
            cache = new MessageCache();
            cache.setContactUid(conversationId);
            caches.put(conversationId, cache);
        }
        return cache;
    }

    @Override
    public synchronized void clear() {
        caches.clear();
    }
}
