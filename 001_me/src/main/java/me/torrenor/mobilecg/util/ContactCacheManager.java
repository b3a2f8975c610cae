/*
 * Keeps contacts in memory in two LRU caches, one keyed by uid and one by account, filled lazily
 * from the database. getDuduContact checks the uid cache and falls back to dbHandler. A database
 * hit is stored through put, which also indexes the contact by account when it has one.
 * putByAccount and remove keep both caches in step. newInstance_ builds the single instance and
 * runs init_, which fetches the DB handler and a net handler wrapped by
 * NetHandlerRetryInvocationHandler.
 */
package me.torrenor.mobilecg.util;

import android.content.Context;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.net.INetHandler;
import me.torrenor.mobilecg.net.NetHandler;
import me.torrenor.mobilecg.net.NetHandlerRetryInvocationHandler;
import me.torrenor.mobilecg.util.interfaces.IContactCacheManager;

public class ContactCacheManager implements IContactCacheManager {
    IDBHandler dbHandler;
    INetHandler netHandler;

    private Context context_;

    private ContactCacheManager(Context context) {
        context_ = context.getApplicationContext();
    }

    public static ContactCacheManager getInstance_(Context context) {
        if (instance_ == null) {
            return newInstance_(context.getApplicationContext());
        }
        return instance_;
    }

    public static synchronized ContactCacheManager newInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new ContactCacheManager(context.getApplicationContext());
            instance_.init_();
        }
        return instance_;
    }

    private void init_() {
        netHandler = NetHandler.getInstance_(context_);
        // From here on, calls on netHandler go through the object returned by
        // NetHandlerRetryInvocationHandler.newInstance, which is cast to INetHandler.
        netHandler = (INetHandler) NetHandlerRetryInvocationHandler.newInstance(netHandler);

        dbHandler = DBHandler.getInstance_(context_);
    }

    private static ContactCacheManager instance_;

    /**
     * 500 * 1024 = 512000 size units per cache, in whatever units getObjectSize returns. Each of
     * the two caches has its own budget.
     */
    private static final int maxCacheSize = 500 * 1024;

    /******************* 定义cacheByUid,用于保存uid-duduContact键值对 begin *********************************/
    /**
     * 定义类StringDuduContactLruCache 父类为LruCache<String, DuduContact>
     * 作用：利用Lru算法 缓存DuduContact相关数据
     */
    private static class StringDuduContactLruCache extends
            LruCache<String, DuduContact> {

        /**
         * cache 的总容量为 maxCacheSize
         */
        public StringDuduContactLruCache() {
            super(maxCacheSize);
        }

        /**
         * Because this yields null, a miss in get inserts nothing and returns null, so
         * getDuduContact then goes to the database.
         */
        @Override
        protected DuduContact create(String key) {
            return super.create(key);
        }// LruCache中默认的实现 create()返回的是null

        // 当在cache中寻找不到key对应的value时调用的方法

        @Override
        protected void entryRemoved(boolean evicted, String key,
                                    DuduContact oldValue, DuduContact newValue) {
            // 当一个entry因为新的entry被加入而想要移除时或者当调用remove(key)/put(key, value)
            // 方法移除一个entry时
            super.entryRemoved(evicted, key, oldValue, newValue);
        }

        @Override
        protected int sizeOf(String key, DuduContact value) {
            // LruCache adds this size for each entry and evicts the least recently used entries
            // while the total is over 512000.
            int size = value.getObjectSize();
            return size;
        }
        // 每次添加一个entry时，sizeCaculate被增加，需要减少maxSize时 删除老的entry
        // 用于计算每加入一个entry时，cache容量。 容量不能超过maxSize的
    }

    // 定义一个StringDuduContactLruCache对象
    private LruCache<String, DuduContact> cacheByUid = new StringDuduContactLruCache();
    /**
     * The two caches evict independently, so a contact can stay in one cache after it has left the
     * other.
     */
    private LruCache<String, DuduContact> cacheByAccount = new StringDuduContactLruCache();

    /******************* 定义cacheByUid,用于保存uid-duduContact键值对 end *********************************/

    public DuduContact getDuduContact(String uid) {
        DuduContact contact = null;

        try {
            // LruCache.get throws on a null key. That exception is caught here, and the lookup
            // then goes on to the database.
            contact = cacheByUid.get(uid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (contact == null) {
            DuduContact data = dbHandler.getDuduContact(uid);

            // A contact missing from the database is not cached, so each lookup of an unknown uid
            // queries the database again.
            if (null == data) {
                return null;
            }

            put(uid, data);
            return data;
        }
        return contact;
    }

    public void put(String uid, DuduContact contact) {
        if (null == uid) {
            return;
        }
        // contact must be non-null, because LruCache.put rejects null keys and values.
        cacheByUid.put(uid, contact);

        // Contacts with a null or empty account are kept only under their uid.
        if (contact != null && !TextUtils.isEmpty(contact.getAccount())) {
            cacheByAccount.put(contact.getAccount(), contact);
        }
    }

    public void putByAccount(String account, DuduContact contact) {
        if (account == null) {
            return;
        }
        cacheByAccount.put(account, contact);

        if (contact != null) {
            // The reverse index uses the contact's own uid, so a later remove(uid) finds it.
            cacheByUid.put(contact.getDuduUid(), contact);
        }
    }

    public void remove(String uid) {
        // The account entry is removed only when it is keyed by the removed contact's getAccount
        // value.
        DuduContact contact = cacheByUid.remove(uid);
        if (contact != null && !TextUtils.isEmpty(contact.getAccount())) {
            cacheByAccount.remove(contact.getAccount());
        }
    }

    public void removeAll() {
        try {
            cacheByUid.evictAll();
            cacheByAccount.evictAll();
        } catch (Exception e) {
            Utils.debug("ContactCacheManager removeAll error : " + e.getMessage());
            e.printStackTrace();
        }
    }
}
