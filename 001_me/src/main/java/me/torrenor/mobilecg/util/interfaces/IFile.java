/*
 * Gives file access for the SDK: base directory paths for cache, files and internal data, which
 * callers can join with names because they end in a slash. It also checks existence, deletes,
 * copies and renames files, and handles URL schemes. Call resetCachedFileDir when the storage
 * state changes, so the getters look the directories up again.
 */
package me.torrenor.mobilecg.util.interfaces;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * Files and the SDK's base directories. The directory getters return paths ending with "/".
 */
public interface IFile {

    String getCacheDir();

    String getFileDir();

    /**
     * The app's internal files dir (under /data/data), whatever the external storage state.
     */
    String getDataFileDir();

    /**
     * Forgets the directories found so far, e.g. after the external storage was (un)mounted.
     */
    void resetCachedFileDir();

    boolean isFileExists(String path);

    boolean isFromInternal(String path);

    boolean deleteFile(String path);

    void copyFile(File src, File dst) throws IOException;

    /**
     * The path form reports failure through its result instead of throwing.
     */
    boolean copyFile(String srcPath, String dstPath);

    boolean renameFile(String srcPath, String dstPath);

    String getFileNameWithoutSuffix(String path);

    boolean hasScheme(String url);

    String guessScheme(String url);

    Uri parseUrl(String url);
}
