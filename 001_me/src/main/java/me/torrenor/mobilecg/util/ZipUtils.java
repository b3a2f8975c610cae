/*
 * Unpacks a zip stream into a directory through a lazily created singleton. The target directory
 * is created if it is missing. Each entry is resolved to its canonical path and skipped if it
 * lands outside the target. Directory entries are created, and file entries are copied through one
 * reused 8 KB buffer.
 */
package me.torrenor.mobilecg.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks zip archives, e.g. the emoji package shipped in the assets.
 */
public class ZipUtils {

    private static ZipUtils instance;

    private ZipUtils() {
    }

    public static synchronized ZipUtils getInstance() {
        if (instance == null) {
            instance = new ZipUtils();
        }
        return instance;
    }

    /**
     * Unpacks the zip read from is into targetDir (created when missing) and closes is. Entries
     * that would land outside targetDir are skipped.
     */
    public void unzipFileCache(InputStream is, String targetDir) throws IOException {
        File root = new File(targetDir);
        // An existing target is reused. Extraction stops before the stream is read only when the
        // directory is missing and mkdirs cannot create it.
        if (!root.exists() && !root.mkdirs()) {
            throw new IOException("cannot create " + targetDir);
        }
        // The trailing separator matters: with root /a/b, a file /a/bc/x starts with /a/b but not
        // with /a/b/, so only real children pass the check at the entry loop.
        String rootPath = root.getCanonicalPath() + File.separator;
        byte[] buffer = new byte[8192];
        try (ZipInputStream zis = new ZipInputStream(is)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(root, entry.getName());
                if (!out.getCanonicalPath().startsWith(rootPath)) {
                    Utils.debug("ZipUtils skip entry " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    // read returns -1 at the end of the current entry, so each pass of this loop
                    // copies exactly one entry's bytes.
                    while ((n = zis.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                }
                zis.closeEntry();
            }
        }
    }
}
