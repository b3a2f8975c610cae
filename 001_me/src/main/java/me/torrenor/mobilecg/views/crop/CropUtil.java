package me.torrenor.mobilecg.views.crop;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import me.torrenor.mobilecg.util.Utils;

/**
 * Helpers of the crop screen: the file behind an image uri, its EXIF rotation, closing streams.
 */
public class CropUtil {

    /**
     * Accepts null and swallows every Throwable from close, so it can sit in a finally block
     * without hiding the exception that got there first.
     */
    public static void closeSilently(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Throwable t) {
            // nothing to do
        }
    }

    /**
     * Degrees the image must be turned clockwise to stand upright; 0 when unknown.
     */
    public static int getExifRotation(File imageFile) {
        if (imageFile == null) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            // Only the three plain rotations are mapped; mirrored orientations and a missing tag
            // fall to default and give 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // A file that cannot be opened or read as EXIF is treated as upright.
            Utils.debug("Error getting Exif data: " + e.getMessage());
            return 0;
        }
    }

    /**
     * The file of a file:// uri, or of a content:// uri whose provider gives its path (the media
     * store does); null otherwise.
     */
    public static File getFromMediaUri(Context context, ContentResolver resolver, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file uri already carries the path, so no provider query is needed.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        Cursor cursor = null;
        try {
            // Asks the provider only for the DATA column. The value in the first row is used as
            // the path when the column exists and is not empty.
            cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                String path = index >= 0 ? cursor.getString(index) : null;
                if (!TextUtils.isEmpty(path)) {
                    return new File(path);
                }
            }
        } catch (RuntimeException e) {
            // A provider that does not give out paths: no file to read the rotation from.
            Utils.debug("Error getting image path: " + e.getMessage());
        } finally {
            // Runs on every way out of the try, including the early return with a file, so the
            // cursor is always closed.
            closeSilently(cursor);
        }
        return null;
    }
}
