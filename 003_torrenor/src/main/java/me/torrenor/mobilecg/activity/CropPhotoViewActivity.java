/*
 * Lets the user pan and zoom a picture and save what is in view as a JPEG. The source and output
 * Uris come from the launching intent. Views are bound from setContentView, which starts decoding
 * on an IO thread, shrinking the image to fit the GL texture limit. The EXIF-rotated result is
 * shown on the UI thread. OK cuts the visible area on a background thread, writes it to the output
 * path and finishes with RESULT_OK. The bitmap field is shared by the UI and background threads,
 * and each save path ends in finish().
 */
package me.torrenor.mobilecg.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.UiThreadExecutor;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IImageUtils;
import me.torrenor.mobilecg.views.crop.CropUtil;
import me.torrenor.mobilecg.views.photoview.PhotoView;

public class CropPhotoViewActivity extends BaseActivity {
    /**
     * SIZE_DEFAULT is used when the GL query reports 0. SIZE_LIMIT caps whatever the GL query does
     * report.
     */
    private static final int SIZE_DEFAULT = 2048;
    private static final int SIZE_LIMIT = 4096;
    public static final String SOURCE_URI_EXTRA = "file_path";
    public static final String SAVE_URI_EXTRA = "output";
    Uri sourceUri;
    Uri saveUri;
    PhotoView imageView;
    RelativeLayout rlImageContainer;
    IImageUtils imageUtils;
    private Bitmap bitmap;
    private int exifRotation;
    /**
     * This is a power of two, 1 or more, chosen by calculateBitmapSampleSize before decoding.
     */
    private int sampleSize;
    /**
     * It stays true once set, because every save path ends in finish().
     */
    private boolean isSaving;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras and imageUtils must be ready before setContentView, because setContentView binds
        // the views and starts loading, which reads sourceUri and later uses imageUtils.
        injectExtras_();
        init();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.solrofen_activity_photo_view_crop);
    }

    /**
     * Every setContentView overload rebinds the views and starts a fresh load through
     * onViewChanged.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChanged(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Build.VERSION.SDK_INT < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Binds the views and click listeners of the layout.
     */
    public void onViewChanged(Activity hasViews) {
        // A missing button only loses its listener, but afterViews still runs, so each layout
        // change reloads the image.
        imageView = (PhotoView) hasViews.findViewById(R.id.crop_image);
        rlImageContainer = (RelativeLayout) hasViews.findViewById(R.id.rl_image_container);
        View cancelView = hasViews.findViewById(R.id.btn_cancel);
        if (cancelView != null) {
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnCancelClick();
                }
            });
        }
        View deleteView = hasViews.findViewById(R.id.btn_delete_file);
        if (deleteView != null) {
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnDeleteFileClick();
                }
            });
        }
        View okView = hasViews.findViewById(R.id.btn_ok);
        if (okView != null) {
            okView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnOKClick();
                }
            });
        }
        afterViews();
    }

    /**
     * Absent extras leave the Uris null. A null sourceUri skips decoding, and a null saveUri skips
     * writing and the OK result.
     */
    private void injectExtras_() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(SOURCE_URI_EXTRA)) {
                sourceUri = (Uri) extras.getParcelable(SOURCE_URI_EXTRA);
            }
            if (extras.containsKey(SAVE_URI_EXTRA)) {
                saveUri = (Uri) extras.getParcelable(SAVE_URI_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // The new extras are stored, but the shown image is not reloaded.
        injectExtras_();
    }

    private void init() {
        imageUtils = ImageUtils.getInstance_(this);
    }

    void afterViews() {
        setDefaultStatusBarColor();
        loadImageInBackground();
    }

    void loadImageInBackground() {
        BackgroundExecutor.execute(() -> loadImageInBackground_(), BackgroundExecutor.ThreadType.IO);
    }

    /**
     * The whole method runs on the IO thread; startCrop then hands the decoded bitmap over to the
     * UI thread.
     */
    void loadImageInBackground_() {
        loadInput();
        startCrop();
    }

    /**
     * The source is opened twice: once for the bounds in calculateBitmapSampleSize and again here
     * for the real decode, because the first stream is used up. On failure the 404 result is set
     * but the activity stays open with a null bitmap.
     */
    private void loadInput() {
        if (sourceUri != null) {
            exifRotation = CropUtil.getExifRotation(CropUtil.getFromMediaUri(this, getContentResolver(), sourceUri));
            InputStream is = null;
            try {
                sampleSize = calculateBitmapSampleSize(sourceUri);
                is = getContentResolver().openInputStream(sourceUri);
                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inSampleSize = sampleSize;
                bitmap = BitmapFactory.decodeStream(is, null, option);
            } catch (IOException e) {
                Utils.debug("Error reading image: " + e.getMessage());
                setResultException(e);
            } catch (OutOfMemoryError e) {
                Utils.debug("OOM reading image: " + e.getMessage());
                setResultException(e);
            } finally {
                CropUtil.closeSilently(is);
            }
        }
    }

    void startCrop() {
        UiThreadExecutor.runTask(() -> startCrop_());
    }

    void startCrop_() {
        // The posted task can run after the user has already left, so nothing is touched on a
        // finishing activity.
        if (isFinishing()) {
            return;
        }
        Matrix matrix = new Matrix();
        if (sourceUri != null) {
            matrix.postRotate(exifRotation);
        }
        // The rotated bitmap replaces the field that getCropImage later reads. A null result
        // leaves the view empty.
        bitmap = imageUtils.rotateBitmap(bitmap, exifRotation, true);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        Utils.debugFormat("SlideCropDebug exifRotation %d", exifRotation);
    }

    /*
        * Get the sample size for decoding the image
        */
    private int calculateBitmapSampleSize(Uri bitmapUri) throws IOException {
        InputStream is = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            is = getContentResolver().openInputStream(bitmapUri);
            BitmapFactory.decodeStream(is, null, options); // Just get image size
        } finally {
            CropUtil.closeSilently(is);
        }

        int maxSize = getMaxImageSize();
        int sampleSize = 1;
        while (options.outHeight / sampleSize > maxSize || options.outWidth / sampleSize > maxSize) {
            sampleSize = sampleSize << 1;
        }
        return sampleSize;
    }

    /*
        * The image size must not exceed the OpenGL ES limit otherwise it can't be loaded.
        */
    private int getMaxImageSize() {
        // For example, a reported limit of 16384 gives 4096, and 8192 also gives 4096. A limit of
        // 2048 gives 2048, and 0 gives 2048.
        int textureLimit = getMaxTextureSize();
        if (textureLimit == 0) {
            return SIZE_DEFAULT;
        } else {
            return Math.min(textureLimit, SIZE_LIMIT);
        }
    }

    /*
        * Get android can support the biggest size of texture(puzzle)
        */
    private int getMaxTextureSize() {
        // The OpenGL texture size is the maximum size that can be drawn in an ImageView
        int[] maxSize = new int[1];
        // The array starts at 0, so if the query writes nothing, the result is 0 and the default
        // size is used.
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        return maxSize[0];
    }

    private void showWaitingDialog() {
        dialogHandle.showProgressDialog(this, R.string.solrofen_tip_dialog_waiting);
    }

    private void hideWaitingDialog() {
        dialogHandle.closeProgressDialog();
    }

    void onSaveClicked() {
        BackgroundExecutor.execute(() -> onSaveClicked_(), BackgroundExecutor.ThreadType.IO);
    }

    /**
     * Runs on the IO thread, so the crop and the file write stay off the UI thread. The isSaving
     * flag drops repeat taps that get this far.
     */
    void onSaveClicked_() {
        if (isSaving) {
            return;
        }
        isSaving = true;
        showWaitingDialog();
        Bitmap croppedImage;
        try {
            // getCropImage returns null only when no bitmap was decoded. The view's visible
            // rectangle is then the fallback.
            croppedImage = getCropImage();
            if (croppedImage == null) {
                croppedImage = imageView.getVisibleRectangleBitmap();
            }
        } catch (IllegalArgumentException e) {
            Utils.debugFormat("CropPhotoViewDebug onSaveClicked happens exception message %s", e.getMessage());
            setResultException(e);
            hideWaitingDialog();
            finish();
            return;
        }
        // Finishing without setResult keeps any earlier 404 from loadInput, or else the default
        // cancel result.
        if (null == croppedImage) {
            hideWaitingDialog();
            finish();
            return;
        }
        saveOutput(croppedImage);
    }

    /**
     * get the image which will be saved.
     */
    private Bitmap getCropImage() {
        if (bitmap == null) {
            return null;
        }
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        // This is the expected view area: the screen width less two 1dp borders, and the screen
        // height less the 70dp and 50dp bars.
        int defaultViewW = config.getScreenWidth() - 2 * mApp.getPxFromDp(R.dimen.solrofen_border_1dp);
        int defaultViewH = config.getScreenHeight() - mApp.getPxFromDp(R.dimen.solrofen_width_70dp)
                - mApp.getPxFromDp(R.dimen.solrofen_dimen_50);
        float scale = imageView.getScale();
        if (scale > 1.01f) {
            Bitmap scaledBitmap = imageView.getVisibleRectangleBitmap();
            // The bounds for the Drawable that will be displayed, in the
            // ImageView's coordinate system.
            RectF rectF = imageView.getDisplayRect();
            Utils.debugFormat("CropPhotoViewDebug srcW %d, srcH %d, scale %f, floatWidth %f", srcWidth, srcHeight, scale, scale * defaultViewW * srcHeight / srcWidth);

            int topLeftY;
            if (rectF.top <= 0) {
                topLeftY = 0;
            } else {
                topLeftY = (int) rectF.top;
            }
            int topLeftX;
            if (rectF.left <= 0) {
                topLeftX = 0;
            } else {
                topLeftX = (int) rectF.left;
            }
            int rectW;
            if (rectF.width() > defaultViewW) {
                if (scaledBitmap.getWidth() > defaultViewW) {
                    rectW = defaultViewW;
                } else {
                    rectW = scaledBitmap.getWidth();
                }
            } else {
                rectW = (int) rectF.width();
            }
            int rectH;
            if (rectF.height() > defaultViewH) {
                if (scaledBitmap.getHeight() > defaultViewH) {
                    rectH = defaultViewH;
                } else {
                    rectH = scaledBitmap.getHeight();
                }
            } else {
                rectH = (int) rectF.height();
            }
            Utils.debugFormat("CropPhotoViewDebug rectF h %f, rectF w %f, rectF left %f, rectF top %f", rectF.height(), rectF.width(), rectF.left, rectF.top);
            Bitmap tempScaledBitmap = Bitmap.createBitmap(scaledBitmap, topLeftX, topLeftY,
                    rectW, rectH);
            if (scaledBitmap != null) {
                // Only the cut copy is returned, so the intermediate visible-area bitmap is
                // released at once.
                scaledBitmap.recycle();
            }
            // The field is nulled so the full-size bitmap is not saved again. It is detached from
            // the view and recycled on the UI thread.
            if (bitmap != null) {
                final Bitmap shownBitmap = bitmap;
                bitmap = null;
                UiThreadExecutor.runTask(() -> {
                    imageView.setImageDrawable(null);
                    shownBitmap.recycle();
                });
            }
            return tempScaledBitmap;
        } else {
            return bitmap;
        }
    }

    /**
     * save the output bitmap
     */
    private void saveOutput(Bitmap croppedImage) {
        Utils.debug("CropPhotoViewDebug saveOutput");
        if (saveUri != null) {
            Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.JPEG;
            imageUtils.saveBitmap(saveUri.getPath(), croppedImage, outputFormat);
            setResultUri(saveUri);
        }

        saveOutputDone(croppedImage);
    }

    void saveOutputDone(final Bitmap bitmap) {
        UiThreadExecutor.runTask(() -> saveOutputDone_(bitmap));
    }

    /**
     * Runs on the UI thread, where the dialog is hidden and the activity closes after the saved
     * bitmap is released.
     */
    void saveOutputDone_(Bitmap bitmap) {
        bitmap.recycle();
        hideWaitingDialog();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false stops the search UI from opening over the crop screen.
        return false;
    }

    /**
     * is saving the image
     */
    public boolean isSaving() {
        return isSaving;
    }

    /**
     * set the result
     *
     * @param uri the uri of the cropped image
     */
    private void setResultUri(Uri uri) {
        setResult(Activity.RESULT_OK,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, uri));
    }


    /**
     * handled exception
     */
    private void setResultException(Throwable e) {
        // 404 is a custom result code. The Throwable travels as a Serializable extra under
        // "error".
        setResult(404,
                new Intent().putExtra("error", e));
    }

    @Override
    public boolean needLogin() {
        return false;
    }

    /**
     * Cancel ends with the same RESULT_CANCELED. The is_file_delete extra is the only thing that
     * tells the two apart.
     */
    void btnDeleteFileClick() {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("is_file_delete", true);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    void btnCancelClick() {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    void btnOKClick() {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        // The save work is queued onto an IO thread, so the click returns at once.
        onSaveClicked();
    }
}
