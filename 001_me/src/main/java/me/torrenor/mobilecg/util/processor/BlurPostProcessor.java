/*
 * Fresco postprocessor that blurs the source bitmap and copies the result pixel by pixel into the
 * output bitmap. It also saves the blurred image as a JPEG in the image cache under the source URI
 * plus a "#blur" suffix. Its cache key joins the processor name and the URI.
 */
package me.torrenor.mobilecg.util.processor;

import android.graphics.Bitmap;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.imagepipeline.request.BasePostprocessor;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.Utils;

public class BlurPostProcessor extends BasePostprocessor {
    private String sourceUri;

    public BlurPostProcessor(String uri) {
        this.sourceUri = uri;
    }

    @Override
    public String getName() {
        return "BlurPostProcessor";
    }

    @Override
    public void process(Bitmap bitmap, Bitmap sourceBitmap) {
        Utils.debug(getName() + " - process " + sourceUri);
        ImageUtils imageUtils = ImageUtils.getInstance_(MainApp.getInstance());
        Bitmap destBitmap = imageUtils.getGaussBlurBitmap(sourceBitmap, false, 30, false);
        // If blurring yields null, the unblurred source is copied instead, and nothing is saved or
        // recycled.
        if (destBitmap == null) {
            destBitmap = sourceBitmap;
        }

        for (int i = 0; i < bitmap.getWidth(); i++) {
            for (int j = 0; j < bitmap.getHeight(); j++) {
                bitmap.setPixel(i, j, destBitmap.getPixel(i, j));
            }
        }

        // Only the separate blurred bitmap is recycled, which leaves the source bitmap untouched.
        if (destBitmap != sourceBitmap) {
            String key = sourceUri + "#blur";
            String filePath = imageUtils.getFrescoImageCacheFileName(key);
            if (Utils.isNotNull(filePath)) {
                imageUtils.saveBitmap(filePath, destBitmap, Bitmap.CompressFormat.JPEG);
            }
            destBitmap.recycle();
        }
    }

    @Override
    public CacheKey getPostprocessorCacheKey() {
        return new SimpleCacheKey(getName() + sourceUri);
    }
}
