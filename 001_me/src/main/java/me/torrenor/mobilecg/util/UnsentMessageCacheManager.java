/*
 * Keeps draft text for each conversation id in memory, backed by the database handler. A single
 * lazily created instance gets the database handler at creation. Reads check the LRU cache first
 * and fall back to the database, copying a found value into the cache, while writes go to both
 * layers. clearCache empties only the memory layer, so later reads reload from the database.
 */
package me.torrenor.mobilecg.util;

import android.content.Context;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.util.interfaces.IUnsentMessageCacheManager;

public class UnsentMessageCacheManager implements IUnsentMessageCacheManager {

	IDBHandler dbHandler;
	
    private Context context_;

    private UnsentMessageCacheManager(Context context) {
        this.context_ = context.getApplicationContext();
    }

    private static UnsentMessageCacheManager instance_;

    public static UnsentMessageCacheManager getInstance_(Context context) {
        if (instance_ == null) {
            return newInstance_(context);
        }
        return instance_;
    }

    public static synchronized UnsentMessageCacheManager newInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new UnsentMessageCacheManager(context.getApplicationContext());
            instance_.init_();
        }
        return instance_;
    }

    private void init_() {
        this.dbHandler = DBHandler.getInstance_(context_);
    }

    /**
     * 缓存所有会话的未发送文字消息内容，最大限制500 * 1024字节
     */

    private static final int maxCacheSize = 500 * 1024;
    /**
     * Size counts two bytes per character, so the 500 * 1024 limit holds about 256,000 characters
     * before the least recently used entries are evicted.
     */
    private LruCache<String, String> cache = new LruCache<String, String>(maxCacheSize) {
        @Override
        protected int sizeOf(String key, String value) {

            // Empty values cost nothing toward the limit.
            if (TextUtils.isEmpty(value)) return 0;
            return value.length() * 2;
        }
    };

    @Override
    public String getUnsentMessage(String cid) {

        // An empty or null id returns an empty string without touching cache or database.
        if (TextUtils.isEmpty(cid)) return "";

        String message = cache.get(cid);
        if (message == null) {
            message = dbHandler.getUnSavedMessage(cid);
            if(message != null){
            	cache.put(cid, message);
            }
        }
        // Callers never get null: a draft found in neither layer comes back as an empty string.
        if (message == null) {
            message = "";
        }
        
        if (Utils.BUILD_CONFIG_DEBUG_MODE) Utils.debugFormat("[UnsentCache] getUnsentMessage cid: %s message: %s", cid,message);
        return message;
    }

    @Override
    public void saveUnsentMessage(String cid, String message) {
    	if (Utils.BUILD_CONFIG_DEBUG_MODE) Utils.debugFormat("[UnsentCache] saveUnsentMessage cid: %s message: %s", cid,message);
        if (TextUtils.isEmpty(cid)) return;
        cache.put(cid, message);
        dbHandler.addUnSavedMessage(cid, message);
    }

    @Override
    public void clearCache() {
        cache.evictAll();
    }

}
