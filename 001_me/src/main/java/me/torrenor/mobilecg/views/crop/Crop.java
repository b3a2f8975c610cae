/*
 * Builds the intent that opens CropPhotoViewActivity with a source image uri and a save uri,
 * launches it from a fragment for a result, and reads the saved image's uri back from the result
 * intent. Crop.of must come first and slideCropStart second; getOutput is used later, on the
 * result that arrives under REQUEST_CROP.
 */
package me.torrenor.mobilecg.views.crop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import me.torrenor.mobilecg.activity.CropPhotoViewActivity;

/**
 * Starts CropPhotoViewActivity on a source image and reads the cropped image's uri back from its
 * result. The result comes to the fragment's onActivityResult under REQUEST_CROP.
 */
public class Crop {
    public static final int REQUEST_CROP = 6709;

    /**
     * The extras are put in once by the constructor, and the target class is set only at launch.
     */
    private final Intent cropIntent = new Intent();

    private Crop(Uri source, Uri destination) {
        cropIntent.putExtra(CropPhotoViewActivity.SOURCE_URI_EXTRA, source);
        cropIntent.putExtra(CropPhotoViewActivity.SAVE_URI_EXTRA, destination);
    }

    /**
     * @param source      the image to crop
     * @param destination where the cropped image is saved (its path part is used)
     */
    public static Crop of(Uri source, Uri destination) {
        return new Crop(source, destination);
    }

    public void slideCropStart(Context context, Fragment fragment) {
        cropIntent.setClass(context, CropPhotoViewActivity.class);
        fragment.startActivityForResult(cropIntent, REQUEST_CROP);
    }

    /**
     * The uri the cropped image was saved to, from a RESULT_OK intent.
     */
    public static Uri getOutput(Intent result) {
        // Returns null when the result has no MediaStore.EXTRA_OUTPUT extra, and throws a
        // NullPointerException when result itself is null.
        return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }
}
