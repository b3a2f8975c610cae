/*
 * Keeps recently used DuduGroup objects in memory in front of the database handler, as one
 * process-wide instance. getDuduGroup reads the LRU cache first. On a miss it loads the group from
 * the handler and stores the result. put, remove and removeAll act on the cache alone. Each entry
 * is weighed by its own getObjectSize, and the least recently used entries are dropped once the
 * total passes the limit.
 */
package me.torrenor.mobilecg.util;

import android.content.Context;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.util.interfaces.IGroupCacheManager;

/**
 * Group cache manager.
 *
 */
public class GroupCacheManager implements IGroupCacheManager {

	// ////////////////////////////////////////////////////////////////////////////////
	// singleton
	private static GroupCacheManager instance_;
	private Context context_;

	// private constructor : singleton
	private GroupCacheManager(Context context) {
		context_ = context.getApplicationContext();
	}

	/**
	 * @return singleton instance
	 */
	public static GroupCacheManager getInstance_(Context context) {
		if (instance_ == null) {
			return newInstance_(context);
		}
		return instance_;
	}

	/**
	 * Synchronized so that two threads racing through getInstance_ build only one instance, which
	 * is why the null check is repeated inside. init_ runs after construction because it needs
	 * context_ to reach the database handler.
	 */
	public static synchronized GroupCacheManager newInstance_(Context context) {
		if (instance_ == null) {
			instance_ = new GroupCacheManager(context.getApplicationContext());
			instance_.init_();
		}
		return instance_;
	}

	private void init_() {
		this.dbHandler = DBHandler.getInstance_(this.context_);
	}

	// ////////////////////////////////////////////////////////////////
	// 缓存
	IDBHandler dbHandler;
	/**
	 * A limit of 204800 in whatever units DuduGroup.getObjectSize returns, since sizeOf reports
	 * that value for each entry.
	 */
	private static final int maxCacheSize = 200 * 1024;

	private LruCache<String, DuduGroup> cacheByGroupId = new DuduGroupLruCache();

	// ////////////////////////////////////////////////////////////////////////////////
	// interfaces

	@Override
	public DuduGroup getDuduGroup(String groupId) {
		DuduGroup group = null;
		// LruCache.get throws on a null key. The exception is logged and the lookup falls through
		// to the database.
		try {
			group = cacheByGroupId.get(groupId);
		} catch (Exception e) {
			Utils.debug("getDuduGroup error : " + e.getMessage());
			e.printStackTrace();
		}
		if (group == null) {
			// cache miss: load from database and cache it
			group = dbHandler.getDuduGroup(groupId);
			if (group != null) {
				put(groupId, group);
			}
		}
		return group;
	}

	@Override
	public void put(String groupId, DuduGroup group) {
		// Null or empty ids are ignored, which keeps null keys out of the LruCache.
		if (TextUtils.isEmpty(groupId))
			return;
		cacheByGroupId.put(groupId, group);
	}

	@Override
	public void remove(String groupId) {
		if (TextUtils.isEmpty(groupId))
			return;
		cacheByGroupId.remove(groupId);
	}

	@Override
	public void removeAll() {
		try {
			cacheByGroupId.evictAll();
		} catch (Exception e) {
			Utils.debug("GroupCacheManager removeAll error : " + e.getMessage());
		}
	}

	// ///////////////////////////////////////////////////////////////////
	// inner class
	private class DuduGroupLruCache extends LruCache<String, DuduGroup> {

		public DuduGroupLruCache() {
			super(GroupCacheManager.maxCacheSize);
		}

		@Override
		protected DuduGroup create(String key) {
			return super.create(key);
		}

		@Override
		protected void entryRemoved(boolean evicted, String key,
				DuduGroup oldValue, DuduGroup newValue) {
			super.entryRemoved(evicted, key, oldValue, newValue);
		}

		@Override
		protected int sizeOf(String key, DuduGroup value) {
			int size = value.getObjectSize();
			return size;
		}

	}
}
