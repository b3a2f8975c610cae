/*
 * Pairs a key with a bitmap that is loaded on first use. getBitmap returns the held bitmap;
 * failing that, the one cached in ImageMemoryCache under the key; failing that, it decodes the key
 * as a file path and caches the result. decodeFromResource decodes at once under a "RES:" key. The
 * file factories only record the path, so decoding waits until getBitmap is first called.
 */
package me.torrenor.mobilecg.gameengine.opengl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import me.torrenor.mobilecg.net.image.ImageMemoryCache;
import me.torrenor.mobilecg.util.Utils;

public class BitmapData {
    private String name;
    private Bitmap bitmap;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bitmap getBitmap() {
        if (bitmap != null) {
            return bitmap;
        }
        // Any instance with the same name reuses a bitmap that another instance already decoded
        // and cached.
        bitmap = (Bitmap) ImageMemoryCache.getCache().get(name);
        if (bitmap != null) {
            return bitmap;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        try {
            // Reached only when neither the field nor the cache holds a bitmap; decodeFile returns
            // null for an absent or undecodable file, so the result can be null.
            bitmap = BitmapFactory.decodeFile(name, options);
            ImageMemoryCache.put(name, this.bitmap);
        } catch (Throwable e) {
            Utils.debug("BitmapData getImageError " + e.getMessage());
        }
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public BitmapData(String name, Bitmap bitmap) {
        super();
        this.name = name;
        this.bitmap = bitmap;
    }

    public static BitmapData decodeFromResource(Resources res, int resId) {
        return new BitmapData("RES:" + resId, BitmapFactory.decodeResource(res, resId));
    }

    public static BitmapData decodeFromFile(String filePath) {
        // A missing file is only logged; the instance is still returned and its later decode
        // yields null.
        if (!new File(filePath).exists()) {
            Utils.debug("decodeFromFile " + filePath);
        }
        return new BitmapData(filePath, null);
    }

    public static BitmapData[] decodeFromFiles(String parent, String[] name) {
        // A null name array yields null; otherwise each entry is resolved against parent and kept
        // at the same index.
        if (name == null) {
            return null;
        }

        BitmapData[] ret = new BitmapData[name.length];
        for (int i = 0; i < name.length; i++) {
            ret[i] = decodeFromFile(new File(parent, name[i]).getAbsolutePath());
        }
        return ret;
    }


}
