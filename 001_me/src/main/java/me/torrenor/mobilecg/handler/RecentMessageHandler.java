/*
 * Detects repeated message deliveries by remembering the last 200 ids in one process-wide
 * LruCache. Puts and lookups are synchronized on that single instance.
 */
package me.torrenor.mobilecg.handler;

import android.util.LruCache;

import me.torrenor.mobilecg.handler.interfaces.IRecentMessageHandler;

public class RecentMessageHandler implements IRecentMessageHandler {

    private RecentMessageHandler() {}

    private static RecentMessageHandler instance_;
    public static synchronized RecentMessageHandler newInstance_() {
        if (instance_ == null)
            instance_ = new RecentMessageHandler();
        return instance_;
    }

    public static RecentMessageHandler getInstance_() {
        if (instance_ == null) {
            return newInstance_();
        }
        return instance_;
    }

    /**
     * Only key presence matters; LruCache rejects null values, so a non-null value is stored. Once
     * more than 200 ids arrive, the least recently used id is evicted and is no longer reported as
     * a duplicate.
     */
    LruCache<Long, String> listRecentMessages = new LruCache<>(200);

    @Override
    public synchronized void putNewMessage(long uuid){
        listRecentMessages.put(uuid, "");
    }

    @Override
    public synchronized boolean isMessageDuplicate(long uuid){
        return listRecentMessages.get(uuid) != null;
    }

}
