/*
 * Reports whether external storage is mounted and whether it has room, reading the platform state
 * on each call; the single instance holds no state.
 */
package me.torrenor.mobilecg.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

import me.torrenor.mobilecg.util.interfaces.ISDCard;

/**
 * External storage state and free space.
 */
public class SDCard implements ISDCard {

    private static SDCard instance;

    private SDCard() {
    }

    public static synchronized SDCard getInstance() {
        if (instance == null) {
            instance = new SDCard();
        }
        return instance;
    }

    @Override
    public boolean isSdcardAvaliable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when the external storage is mounted and has more than size bytes free.
     */
    @Override
    public boolean isAvaiableSpace(long size) {
        if (!isSdcardAvaliable()) {
            return false;
        }
        File dir = Environment.getExternalStorageDirectory();
        try {
            // StatFs is tried first; if it throws for this path, the free space comes from
            // File.getUsableSpace instead. The test is strict, so a size of 0 on a full card gives
            // false.
            StatFs stat = new StatFs(dir.getPath());
            return stat.getAvailableBytes() > size;
        } catch (RuntimeException e) {
            return dir.getUsableSpace() > size;
        }
    }
}
