/*
 * File and path helpers plus the app's base directories, shared as one instance built on the
 * application context. getCacheDir and getFileDir work out their directory on first use and
 * remember it. They prefer external app storage while it is mounted and fall back to internal
 * storage, create the directory, and return it with a trailing slash so callers can append a file
 * name. resetCachedFileDir drops both remembered paths so the next call checks the storage state
 * again. renameFile relies on copyFile when a plain rename fails.
 */
package me.torrenor.mobilecg.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

import me.torrenor.mobilecg.util.interfaces.IFile;

/**
 * File operations and the SDK's base directories: external app storage when mounted, the
 * internal one otherwise.
 */
public class FileUtils implements IFile {

    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://.*");

    private static FileUtils instance_;

    private final Context context;
    private String cacheDir;
    private String fileDir;

    private FileUtils(Context context) {
        // Keeping the application context means the long-lived instance holds no activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so two first calls cannot build two instances; the context of later calls is
     * ignored.
     */
    public static synchronized FileUtils getInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new FileUtils(context);
        }
        return instance_;
    }

    private static boolean externalMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String withSlash(File dir) {
        if (!dir.exists()) {
            // The mkdirs result is not checked; the path is returned even if the directory could
            // not be made.
            dir.mkdirs();
        }
        String path = dir.getAbsolutePath();
        return path.endsWith("/") ? path : path + "/";
    }

    @Override
    public synchronized String getCacheDir() {
        if (cacheDir == null) {
            // getExternalCacheDir may give null even when storage reports mounted, so null also
            // leads to the internal cache dir.
            File dir = externalMounted() ? context.getExternalCacheDir() : null;
            cacheDir = withSlash(dir != null ? dir : context.getCacheDir());
        }
        return cacheDir;
    }

    @Override
    public synchronized String getFileDir() {
        if (fileDir == null) {
            File dir = externalMounted() ? context.getExternalFilesDir(null) : null;
            fileDir = withSlash(dir != null ? dir : context.getFilesDir());
        }
        return fileDir;
    }

    @Override
    public String getDataFileDir() {
        // Always internal storage and never remembered, unlike getFileDir.
        return withSlash(context.getFilesDir());
    }

    @Override
    public synchronized void resetCachedFileDir() {
        cacheDir = null;
        fileDir = null;
    }

    @Override
    public boolean isFileExists(String path) {
        return path != null && path.length() > 0 && new File(path).exists();
    }

    /**
     * True for a path inside the app's own storage (internal data dir or its external dirs).
     */
    @Override
    public boolean isFromInternal(String path) {
        if (path == null) {
            return false;
        }
        String dataDir = context.getApplicationInfo().dataDir;
        // Plain string prefix checks against the data dir and the two resolved base dirs; calling
        // this resolves and caches those dirs if that has not happened yet.
        return (dataDir != null && path.startsWith(dataDir))
                || path.startsWith(getCacheDir()) || path.startsWith(getFileDir());
    }

    /**
     * Deletes a file, or a directory with all it holds.
     */
    @Override
    public boolean deleteFile(String path) {
        return path != null && delete(new File(path));
    }

    private boolean delete(File file) {
        // Children go first because File.delete fails on a non-empty directory; their results are
        // ignored, so the return value tells only whether the top-level entry went away.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    @Override
    public void copyFile(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * Like copyFile(File, File), but a failure is logged and gives false.
     */
    @Override
    public boolean copyFile(String srcPath, String dstPath) {
        if (srcPath == null || dstPath == null) {
            return false;
        }
        try {
            copyFile(new File(srcPath), new File(dstPath));
            return true;
        } catch (IOException e) {
            Utils.debug("FileUtils copyFile failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Moves srcPath to dstPath, copying when a plain rename is not possible.
     */
    @Override
    public boolean renameFile(String srcPath, String dstPath) {
        if (srcPath == null || dstPath == null) {
            return false;
        }
        File src = new File(srcPath);
        File dst = new File(dstPath);
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // renameTo fails across file systems, such as between internal and external storage. Then
        // the file is copied and the source deleted, and a failed delete gives false even though
        // the copy exists.
        if (src.renameTo(dst)) {
            return true;
        }
        return copyFile(srcPath, dstPath) && src.delete();
    }

    @Override
    public String getFileNameWithoutSuffix(String path) {
        if (path == null) {
            return null;
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // A dot at position 0 is kept, so ".nomedia" stays whole, and "a.tar.gz" gives "a.tar".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    @Override
    public boolean hasScheme(String url) {
        return url != null && SCHEME.matcher(url).matches();
    }

    /**
     * "file://" for an absolute path, "http://" for a "www." address, "" when nothing fits.
     */
    @Override
    public String guessScheme(String url) {
        if (url == null || url.length() == 0) {
            return "";
        }
        if (url.startsWith("/")) {
            return "file://";
        }
        if (url.startsWith("www.")) {
            return "http://";
        }
        return "";
    }

    @Override
    public Uri parseUrl(String url) {
        if (url == null) {
            return Uri.EMPTY;
        }
        if (!hasScheme(url) && url.startsWith("/")) {
            return Uri.fromFile(new File(url));
        }
        return Uri.parse(url);
    }
}
