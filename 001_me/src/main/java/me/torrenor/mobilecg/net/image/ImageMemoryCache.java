/*
 * Keeps bitmaps in memory by URL, evicting the least recently used when the total byte size, not
 * the entry count, passes the limit. The static methods get, put, clear and getCache all share one
 * 1 MiB cache. A separate 5 MiB instance is public.
 */
package me.torrenor.mobilecg.net.image;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

/** 
 * 图片内存缓存
 */
public class ImageMemoryCache {

    public static class ImageCache extends LruCache<String, Bitmap> {
        public ImageCache(int maxSize) {
            super(maxSize);
        }

        @SuppressLint("NewApi")
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Uses the most exact size the API level offers; below 12 it assumes 4 bytes per
            // pixel, so a 100x50 bitmap counts 20000.
            if (Build.VERSION.SDK_INT >= 19) {
                return value.getAllocationByteCount();
            }else if (Build.VERSION.SDK_INT >= 12) {
                return value.getByteCount();
            } else {
                return value.getWidth() * value.getHeight() * 4;
            }
        }
    }

    private static final LruCache<String, Bitmap> cache = new ImageCache(getLurCacheSize());

    public final static ImageCache shortVideoTextureCache = new ImageCache(5 << 20);

    static int getLurCacheSize() {
        return 1 << 20;
    }

    public static Bitmap get(String url) {
        return cache.get(url);
    }

    public static void put(String url, Bitmap bitmap) {
        // LruCache rejects null values, so a null bitmap is dropped here.
        if (null == bitmap) {
            return;
        }
        cache.put(url, bitmap);
    }

    /**
     * This is an instance method, but it empties the shared static cache.
     */
    public void clear() {
        cache.evictAll();
    }

    public static LruCache<String, Bitmap> getCache() {
        return cache;
    }

}
