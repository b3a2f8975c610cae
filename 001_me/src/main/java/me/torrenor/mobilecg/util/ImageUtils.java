/*
 * Measures, transforms and converts images for the rest of the app, and loads, downloads,
 * compresses and hashes image files. Bounds-only decodes combined with the EXIF rotation give
 * displayed sizes, and these feed the scaling, cropping, rounding and blur helpers; many of those
 * take a recycle flag that recycles the input once a distinct output exists, so callers must drop
 * the input afterwards. Pixel and byte-array helpers rotate, mirror and crop NV21 frames, and
 * convertImageToVoipImage turns a file into an I420 frame. Remote urls map to a file in Fresco's
 * disk cache, which getBitmapByUrl fills off the calling thread before decoding. The shared state
 * is the application context and the weak set of backgrounds that destroyBackgroundResource checks
 * before recycling.
 */
package me.torrenor.mobilecg.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.view.View;

import com.facebook.cache.common.CacheKeyUtil;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.util.interfaces.IImageUtils;
import me.torrenor.voip.VoipImage;

/**
 * Bitmap, image file and YUV (NV21, i.e. YUV420SP with V before U) helpers. Remote images live
 * in Fresco's main disk cache (cacheDir/image_cache), so a file loaded here is found by Fresco
 * and the other way round.
 */
public class ImageUtils implements IImageUtils {

    /**
     * Used both as the disk cache base name in getImagePipelineConfig and in the path built by
     * getFrescoImageCacheFileName, so the two must stay equal for the downloads here to be found
     * by the pipeline.
     */
    private static final String IMAGE_CACHE_DIR = "image_cache";
    /** Fresco's DefaultDiskStorage layout: version dir "v2.ols100.1", 100 buckets, ".cnt" files. */
    private static final String IMAGE_CACHE_VERSION_DIR = "v2.ols100.1";
    /**
     * Bucket count for the modulo in getFrescoImageCacheFileName; the result is a directory name
     * from 0 to 99.
     */
    private static final int IMAGE_CACHE_BUCKETS = 100;
    /**
     * Longest side in pixels of images re-encoded by compress; files already within it and small
     * enough are left untouched.
     */
    private static final int COMPRESS_MAX_SIDE = 1280;
    /**
     * Blurring happens on a copy whose longest side is at most this many pixels, so a large input
     * costs no more than a small one.
     */
    private static final int BLUR_MAX_SIDE = 200;

    /**
     * Created lazily by getInstance_, which is synchronized so that concurrent first calls build
     * only one instance.
     */
    private static ImageUtils instance_;

    /**
     * Holding the application context rather than the one passed in keeps the singleton from
     * holding on to an activity.
     */
    private final Context context;
    /** The bitmaps setBackgroundResBitmap decoded; a resource's own bitmap is shared, so only these are recycled. */
    private final Set<Bitmap> decodedBackgrounds = Collections.newSetFromMap(new WeakHashMap<>());

    private ImageUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; any context passed on later calls is ignored.
     */
    public static synchronized ImageUtils getInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new ImageUtils(context);
        }
        return instance_;
    }

    // ------------------------------------------------------------------ sizes

    @Override
    public Point getScaledSize(int width, int height, int maxSizeLimit) {
        // Scales down so the longest side equals the limit, keeping the aspect ratio, e.g.
        // 4000x3000 with limit 1280 gives scale 0.32 and 1280x960. Sizes already within the limit,
        // or non-positive, come back unchanged.
        int longest = Math.max(width, height);
        if (longest <= maxSizeLimit || longest <= 0) {
            return new Point(width, height);
        }
        float scale = (float) maxSizeLimit / longest;
        // The floor of 1 keeps a very thin image from collapsing: 4000x2 at scale 0.32 would round
        // its height to 1 rather than 0.
        return new Point(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
    }

    @Override
    public Point getScaledSize(String imgPath, int defaultMaxSize) {
        // Bounds that could not be read come back as non-positive, and then a square of the
        // default size is used instead.
        Point size = getImageSize(imgPath);
        if (size.x <= 0 || size.y <= 0) {
            return new Point(defaultMaxSize, defaultMaxSize);
        }
        return getScaledSize(size.x, size.y, defaultMaxSize);
    }

    @Override
    public Point getSuitableSize(int realWidth, int realHeight, int maxWidth, int maxHeight) {
        // With an unknown real size the whole box is returned.
        if (realWidth <= 0 || realHeight <= 0) {
            return new Point(maxWidth, maxHeight);
        }
        // Picks the smaller of the two ratios so the result fits inside the box, and caps it at 1
        // so it never enlarges: 1000x500 in 300x300 gives scale 0.3 and 300x150, while 100x50
        // gives scale 3, capped, and stays 100x50.
        float scale = Math.min((float) maxWidth / realWidth, (float) maxHeight / realHeight);
        scale = Math.min(scale, 1f);
        return new Point(Math.max(1, Math.round(realWidth * scale)), Math.max(1, Math.round(realHeight * scale)));
    }

    @Override
    public Point getImageSize(String path) {
        // Decoding with inJustDecodeBounds fills only outWidth and outHeight and allocates no
        // pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With a null path nothing is decoded, and isRotatedImage returns 0 for null, so the unset
        // bounds are returned as they are.
        if (path != null) {
            BitmapFactory.decodeFile(path, options);
        }
        // A 90 or 270 degree EXIF rotation swaps the sides so the size matches the upright image:
        // a 4000x3000 file tagged 90 reports 3000x4000.
        int degree = isRotatedImage(path);
        if (degree == 90 || degree == 270) {
            return new Point(options.outHeight, options.outWidth);
        }
        return new Point(options.outWidth, options.outHeight);
    }

    // ------------------------------------------------------------------ view backgrounds

    @Override
    public void setBackgroundResShape(View view, int resId) {
        // Any bitmap background that this class decoded is released before the view gets its new
        // resource.
        destroyBackgroundResource(view);
        view.setBackgroundResource(resId);
    }

    @Override
    public void setBackgroundResBitmap(View view, int resId) {
        destroyBackgroundResource(view);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving the memory of a
        // background bitmap, at the cost of dropping alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeResource(view.getResources(), resId, options);
        // When the resource cannot be decoded as a bitmap (for example a shape drawable), the view
        // inflates the resource itself and nothing is registered for recycling.
        if (bitmap == null) {
            view.setBackgroundResource(resId);
        } else {
            // Registering the bitmap marks it as owned here, which is what later allows
            // destroyBackgroundResource to recycle it.
            decodedBackgrounds.add(bitmap);
            view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
        }
    }

    @Override
    public void destroyBackgroundResource(View view) {
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        // Only bitmap backgrounds are cleared; any other kind of drawable is left on the view.
        if (background instanceof BitmapDrawable) {
            // The view drops the drawable before any recycling so it can never draw a recycled
            // bitmap.
            view.setBackground(null);
            // The removal returns true only for a bitmap registered by setBackgroundResBitmap, so
            // a bitmap that came from setBackgroundResource is detached but not recycled.
            if (decodedBackgrounds.remove(((BitmapDrawable) background).getBitmap())) {
                releaseDrawable(background);
            }
        }
    }

    @Override
    public void releaseDrawable(Drawable drawable) {
        if (drawable == null) {
            return;
        }
        // Clearing the callback stops the drawable from keeping a reference to the view it was
        // drawn in.
        drawable.setCallback(null);
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            // A null or already recycled bitmap is skipped.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    // ------------------------------------------------------------------ bitmap transforms

    @Override
    public Bitmap getCircleBitmap(Bitmap bitmap, int ALPHA) {
        // The circle's diameter is the shorter side, so a 300x200 bitmap gives a 200x200 output.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The opaque disk drawn first is the mask for the next draw.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps the source pixels only where the disk was drawn, leaving the corners
        // transparent; ALPHA, from 0 to 255, fades the image inside the circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        paint.setAlpha(ALPHA);
        // The source square is centered: for 300x200, left is 50 and top is 0.
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    @Override
    public Bitmap resizeBitmap(Bitmap srcbitmap, int width, int height) {
        // Only the longest sides are compared, so the aspect ratio is kept and width and height
        // just set the target longest side: 800x600 resized to (400, 100) scales by 0.5 to
        // 400x300. This can enlarge, and the input is never recycled.
        int srcLongest = Math.max(srcbitmap.getWidth(), srcbitmap.getHeight());
        int dstLongest = Math.max(width, height);
        if (srcLongest <= 0 || dstLongest <= 0) {
            return srcbitmap;
        }
        return resizeBitmapByScale(srcbitmap, (float) dstLongest / srcLongest, false);
    }

    @Override
    public Bitmap resizeBitmap(String filePath, int maxSize) {
        // The sampled decode lands near maxSize first, and the exact scaling happens after
        // rotation: a 4000x3000 file with maxSize 640 decodes at sample 4 to 1000x750, then
        // becomes 640x480.
        Bitmap bitmap = decodeSampled(filePath, maxSize, maxSize);
        if (bitmap == null) {
            return null;
        }
        // The decoded bitmap is recycled whenever rotating produced a new one.
        bitmap = rotateBitmap(bitmap, isRotatedImage(filePath), true);
        return resizeDownBySideLength(bitmap, maxSize, true);
    }

    @Override
    public Bitmap rotateBitmap(Bitmap bitmap, int angle, boolean recyle) {
        // Any multiple of 360, including 0 and -360, returns the input unchanged and unrecycled.
        if (bitmap == null || angle % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Filtering is on, so any angle that is not a quarter turn is smoothed; the output grows
        // to hold the rotated corners.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The identity check keeps the returned bitmap from being recycled should createBitmap
        // hand back its input.
        if (recyle && rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * Crops the center to the ratio of width:height, turned to the bitmap's own orientation
     * (landscape in, landscape out).
     */
    @Override
    public Bitmap cropBitmap(Bitmap bitmap, int width, int height, boolean recycle) {
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        // The ratio is long side over short side of the request, always at least 1; the floor of 1
        // avoids dividing by zero for a zero side. For 16x9 it is about 1.778.
        float ratio = (float) Math.max(width, height) / Math.max(1, Math.min(width, height));
        int cw = bw;
        int ch = bh;
        // A landscape 2000x1000 bitmap with ratio 1.778 is wider than 1000 x 1.778 = 1778, so cw
        // becomes 1778 and the height stays 1000; otherwise the height is cut instead.
        if (bw >= bh) {
            if (bw > bh * ratio) {
                cw = Math.round(bh * ratio);
            } else {
                ch = Math.round(bw / ratio);
            }
        } else {
            if (bh > bw * ratio) {
                ch = Math.round(bw * ratio);
            } else {
                cw = Math.round(bh / ratio);
            }
        }
        // When nothing needs cutting the input comes back as it is and is not recycled, even with
        // recycle set.
        if (cw == bw && ch == bh) {
            return bitmap;
        }
        // The crop is centered: in the 2000x1000 example it starts at x = (2000 - 1778) / 2 = 111.
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bw - cw) / 2, (bh - ch) / 2, cw, ch);
        if (recycle && cropped != bitmap) {
            bitmap.recycle();
        }
        return cropped;
    }

    @Override
    public Bitmap resizeDownBySideLength(Bitmap bitmap, int length, boolean recycle) {
        // Only shrinks: a bitmap whose longest side is already at most length is returned as it
        // is.
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest <= length) {
            return bitmap;
        }
        return resizeBitmapByScale(bitmap, (float) length / longest, recycle);
    }

    @Override
    public Bitmap resizeDownAndCropCenter(Bitmap bitmap, int desiredSize, boolean recycle) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int minSide = Math.min(w, h);
        // A square bitmap no larger than the desired size is returned untouched and not recycled.
        if (w == h && minSide <= desiredSize) {
            return bitmap;
        }
        // The square side never exceeds the shorter side, so the image is never enlarged; a
        // non-square bitmap smaller than desiredSize is just center cropped at scale 1.
        int size = Math.min(desiredSize, minSide);
        // The larger ratio makes the image cover the square: 400x300 with desiredSize 200 gives
        // scale 0.667, drawn 267x200 and shifted by about -33 in x so the overflow is cut evenly
        // on both sides.
        float scale = Math.max((float) size / w, (float) size / h);
        Bitmap target = Bitmap.createBitmap(size, size, config(bitmap));
        int width = Math.round(scale * w);
        int height = Math.round(scale * h);
        Canvas canvas = new Canvas(target);
        canvas.translate((size - width) / 2f, (size - height) / 2f);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        // The target is always a new bitmap, so the input can be recycled without an identity
        // check.
        if (recycle) {
            bitmap.recycle();
        }
        return target;
    }

    @Override
    public Bitmap resizeBitmapByScale(Bitmap bitmap, float scale, boolean recycle) {
        // Each side is rounded and kept at least 1: 1000x750 at scale 0.64 becomes 640x480.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        // An unchanged size returns the input itself, which is then not recycled even with recycle
        // set.
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap;
        }
        Bitmap target = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (recycle && target != bitmap) {
            bitmap.recycle();
        }
        return target;
    }

    @Override
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap, int width, int height, float cornerRadius) {
        // The output always has the requested size, independent of the source size.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        RectF rect = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        // SRC_IN keeps the bitmap only inside the rounded rectangle just drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // A null source rectangle stretches the whole bitmap to fill the output, so a different
        // aspect ratio distorts it.
        canvas.drawBitmap(bitmap, null, rect, paint);
        return output;
    }

    /**
     * Like Bitmap.createBitmap(source, x, y, w, h, matrix, filter), but drawn into the given
     * bitmap so callers can reuse it: the region of base, transformed by matrix and moved to the
     * origin, is drawn into overlay (created when null), which is returned. The last flag asks
     * for bilinear filtering.
     */
    @Override
    public Bitmap createBitmap(Bitmap base, Bitmap overlay, int x, int y, int overlayWidth, int overlayHeight, Matrix matrix, boolean recycle) {
        // The output size is the bounding box of the region after the matrix: a 100x50 region
        // rotated by 90 maps to the box from (-50, 0) to (0, 100), so a new overlay is 50x100.
        RectF bounds = new RectF(0, 0, overlayWidth, overlayHeight);
        // Copying keeps the caller's matrix from being changed, and null stands for the identity.
        Matrix m = new Matrix(matrix == null ? new Matrix() : matrix);
        m.mapRect(bounds);
        if (overlay == null) {
            // A supplied overlay keeps its own size and is not checked against the bounds.
            overlay = Bitmap.createBitmap(Math.max(1, Math.round(bounds.width())),
                    Math.max(1, Math.round(bounds.height())), config(base));
        }
        // A reused overlay may still hold an earlier frame, so it is cleared first.
        overlay.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(overlay);
        // The translation is applied after the matrix, moving the transformed box to the origin:
        // in the 90 degree example the canvas shifts by 50 in x.
        canvas.translate(-bounds.left, -bounds.top);
        canvas.concat(m);
        Paint paint = new Paint();
        paint.setFilterBitmap(recycle);
        canvas.drawBitmap(base, new Rect(x, y, x + overlayWidth, y + overlayHeight),
                new RectF(0, 0, overlayWidth, overlayHeight), paint);
        return overlay;
    }

    @Override
    public Bitmap centerCropBitmap(Bitmap bitmap) {
        // A square input is returned as it is; otherwise the result is a new bitmap of the
        // centered square and the input is not recycled.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        if (size == bitmap.getWidth() && size == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    @Override
    public Bitmap getSquareBitmap(Bitmap originBitmap) {
        return originBitmap == null ? null : centerCropBitmap(originBitmap);
    }

    /**
     * The avatar without its background: pixels of the corner color become transparent.
     */
    @Override
    public Bitmap getCombinedAvatarBitmap(String path) {
        // The file is decoded at full size, without sampling or EXIF rotation.
        Bitmap src = BitmapFactory.decodeFile(path);
        if (src == null) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        // The top-left pixel sets the key color, and only pixels equal to it in all four channels
        // become transparent; near colors stay.
        int background = pixels[0];
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == background) {
                pixels[i] = Color.TRANSPARENT;
            }
        }
        // The source can be recycled because its pixels were copied into the array.
        src.recycle();
        // ARGB_8888 is needed to hold the new transparency.
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    // ------------------------------------------------------------------ blur

    @Override
    public Bitmap getGaussBlurBitmap(Bitmap bmp, boolean isCutCenter, int radius, boolean isFitCenter) {
        // Same as the five-argument form with no rotation.
        return getGaussBlurBitmap(bmp, isCutCenter, radius, isFitCenter, false);
    }

    /**
     * Blurs a copy of bmp. isCutCenter crops the center square first, isFitCenter keeps the
     * small working size instead of scaling back to the input size, isRotated270 turns the result
     * with rotate270AndMirrorBitmap (camera frames).
     */
    @Override
    public Bitmap getGaussBlurBitmap(Bitmap bmp, boolean isCutCenter, int radius, boolean isFitCenter, boolean isRotated270) {
        if (bmp == null) {
            return null;
        }
        // Whenever isCutCenter holds and the input is not square, the crop is a new bitmap that
        // later steps only read.
        Bitmap src = isCutCenter ? centerCropBitmap(bmp) : bmp;
        int outWidth = src.getWidth();
        int outHeight = src.getHeight();
        // Blurring a copy of at most 200 pixels per side keeps the cost fixed; scaling back up
        // later adds softness of its own.
        Bitmap small = resizeDownBySideLength(src, BLUR_MAX_SIDE, false);
        // The radius is reduced by the same factor so the blur looks alike at the output size: a
        // 1000x800 input with radius 25 works at 200x160, shrink 0.2, radius 5.
        float shrink = (float) small.getWidth() / Math.max(1, outWidth);
        Bitmap blurred = blur(small, Math.max(1, Math.round(radius * shrink)));
        // The working copy is recycled only when it is a new bitmap, never the caller's input or
        // the crop.
        if (small != src && small != bmp) {
            small.recycle();
        }
        // Unless fitCenter is set the blurred result is scaled back to the size of the input (or
        // of its cropped square).
        if (!isFitCenter && (blurred.getWidth() != outWidth || blurred.getHeight() != outHeight)) {
            Bitmap scaled = Bitmap.createScaledBitmap(blurred, outWidth, outHeight, true);
            blurred.recycle();
            blurred = scaled;
        }
        if (isRotated270) {
            // The turned result is h wide and w high, and the unturned one is recycled.
            Bitmap rotated = rotate270AndMirrorBitmap(blurred, null);
            blurred.recycle();
            blurred = rotated;
        }
        return blurred;
    }

    @Override
    public Bitmap getGaussBlurBitmap(Bitmap ori, int outWidth, int outHeight, int radius, boolean cutCenter, boolean fitCenter, boolean rotate270) {
        // The blur stays at its small working size so the only upscale is the one to the requested
        // size.
        Bitmap blurred = getGaussBlurBitmap(ori, cutCenter, radius, true, rotate270);
        if (blurred == null || outWidth <= 0 || outHeight <= 0) {
            return blurred;
        }
        Bitmap out;
        if (fitCenter) {
            // getSuitableSize caps the scale at 1, so the fitted result never grows beyond the
            // small blurred image: 200x160 fitted into 1080x1920 stays 200x160.
            Point size = getSuitableSize(blurred.getWidth(), blurred.getHeight(), outWidth, outHeight);
            out = Bitmap.createScaledBitmap(blurred, size.x, size.y, true);
        } else {
            // Without fitCenter the image is stretched to exactly outWidth x outHeight, even if
            // the ratio differs.
            out = Bitmap.createScaledBitmap(blurred, outWidth, outHeight, true);
        }
        // The identity check keeps the returned bitmap from being recycled when scaling handed
        // back its input.
        if (out != blurred) {
            blurred.recycle();
        }
        return out;
    }

    /**
     * Three box blur passes in each direction, close to a gaussian of the given radius.
     */
    private Bitmap blur(Bitmap src, int radius) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        // Each box radius is a third of the requested one, at least 1; three passes with radius 5
        // use boxes of width 3.
        int r = Math.max(1, radius / 3);
        // The horizontal pass writes into tmp and the vertical pass writes back into pixels, so
        // after every pass the result is in pixels.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, tmp, w, h, r, true);
            boxBlur(tmp, pixels, w, h, r, false);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        // One routine serves rows and columns by choosing the line count, line length and stride:
        // 1 along a row, w down a column.
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * w : line;
            int a = 0, red = 0, g = 0, b = 0;
            // The window sum for position 0 is built with clamped indices, so positions before the
            // edge repeat the edge pixel.
            for (int i = -r; i <= r; i++) {
                int p = in[start + clamp(i, len) * step];
                // The unsigned shift keeps alpha from sign-extending; each channel sum is at most
                // 255 times the window size and fits in an int.
                a += p >>> 24;
                red += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                b += p & 0xFF;
            }
            int div = 2 * r + 1;
            for (int i = 0; i < len; i++) {
                // Integer division truncates each average. After writing position i the window
                // slides one step: the pixel at i - r leaves and the one at i + r + 1 enters, so
                // with r = 1 the first output is (p0 + p0 + p1) / 3.
                out[start + i * step] = ((a / div) << 24) | ((red / div) << 16) | ((g / div) << 8) | (b / div);
                int pOut = in[start + clamp(i - r, len) * step];
                int pIn = in[start + clamp(i + r + 1, len) * step];
                a += (pIn >>> 24) - (pOut >>> 24);
                red += ((pIn >> 16) & 0xFF) - ((pOut >> 16) & 0xFF);
                g += ((pIn >> 8) & 0xFF) - ((pOut >> 8) & 0xFF);
                b += (pIn & 0xFF) - (pOut & 0xFF);
            }
        }
    }

    private static int clamp(int i, int len) {
        // Indices outside the line repeat its first or last pixel.
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }

    // ------------------------------------------------------------------ pixel arrays

    /**
     * Turns the w x h image a quarter and flips it (row y of the input becomes column
     * h - 1 - y, read bottom up): the output is h wide and w high. tempInt is used as the output
     * when it has the right length.
     */
    @Override
    public int[] rotate270AndMirror(int[] intArr, int[] tempInt, int width, int height) {
        // tempInt is reused only when its length is exactly width * height; otherwise a new array
        // is allocated.
        int[] out = tempInt != null && tempInt.length == width * height ? tempInt : new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // For a 3x2 input the top-left pixel (x 0, y 0) goes to index 2 * 2 + 1 = 5, the
                // last element of the 2x3 output.
                out[(width - 1 - x) * height + (height - 1 - y)] = intArr[y * width + x];
            }
        }
        return out;
    }

    /**
     * Turns the w x h image 90 degrees clockwise: the output is h wide and w high.
     */
    @Override
    public int[] rotate90(int[] intArr, int[] tempInt, int width, int height) {
        // tempInt is reused only when its length is exactly width * height.
        int[] out = tempInt != null && tempInt.length == width * height ? tempInt : new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // For a 3x2 input the top-left pixel goes to index 1, the end of the output's
                // first row, as a clockwise turn places it.
                out[x * height + (height - 1 - y)] = intArr[y * width + x];
            }
        }
        return out;
    }

    @Override
    public Bitmap rotate270AndMirrorBitmap(Bitmap srcBitmap, Bitmap dstBitmap) {
        int w = srcBitmap.getWidth();
        int h = srcBitmap.getHeight();
        int[] pixels = new int[w * h];
        srcBitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // A new rotated array is allocated on each call.
        int[] rotated = rotate270AndMirror(pixels, null, w, h);
        // The destination is reused only when it already has the swapped size and is mutable, as
        // setPixels needs a mutable bitmap.
        if (dstBitmap == null || dstBitmap.getWidth() != h || dstBitmap.getHeight() != w || !dstBitmap.isMutable()) {
            dstBitmap = Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);
        }
        dstBitmap.setPixels(rotated, 0, h, 0, 0, h, w);
        return dstBitmap;
    }

    // ------------------------------------------------------------------ YUV (NV21)

    @Override
    public byte[] mirrorYuv(byte[] srcData, int width, int height) {
        // The output is always a new array of the same length as the input.
        byte[] out = new byte[srcData.length];
        int frame = width * height;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                // Each luma row is reversed byte by byte.
                out[row + x] = srcData[row + width - 1 - x];
            }
        }
        // Each chroma row holds width / 2 interleaved V/U pairs; pairs are reversed as units so V
        // stays before U. With width 4, output pair 0 is input pair 1.
        int pairs = width / 2;
        // The chroma plane starts right after the luma plane and has half as many rows.
        for (int y = 0; y < height / 2; y++) {
            int row = frame + y * width;
            for (int i = 0; i < pairs; i++) {
                out[row + 2 * i] = srcData[row + 2 * (pairs - 1 - i)];
                out[row + 2 * i + 1] = srcData[row + 2 * (pairs - 1 - i) + 1];
            }
        }
        return out;
    }

    /**
     * Rotates clockwise by 0, 90, 180 or 270 degrees into dstData (allocated when too small);
     * for 90 and 270 the result is height wide and width high.
     */
    @Override
    public byte[] rotateYUV(byte[] dstData, byte[] srcData, int width, int height, int degree) {
        int frame = width * height;
        // A frame takes width * height luma bytes plus half that for chroma: 640x480 needs 460800.
        int size = frame * 3 / 2;
        // A destination that is already large enough is reused, even if longer than needed.
        if (dstData == null || dstData.length < size) {
            dstData = new byte[size];
        }
        int pw = width / 2;
        int ph = height / 2;
        // The degree is normalized into 0 to 359, so -90 becomes 270 and 450 becomes 90; any angle
        // that is not a quarter turn copies the frame unchanged.
        switch ((degree % 360 + 360) % 360) {
            case 90:
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // Luma uses the same mapping as rotate90: pixel (x, y) goes to row x,
                        // column height - 1 - y of an output height wide.
                        dstData[x * height + (height - 1 - y)] = srcData[y * width + x];
                    }
                }
                for (int j = 0; j < ph; j++) {
                    for (int i = 0; i < pw; i++) {
                        int s = frame + j * width + 2 * i;
                        // Chroma is a pw by ph grid of pairs; pair (i, j) goes to pair row i, pair
                        // column ph - 1 - j, and each output chroma row is height bytes, i.e. ph
                        // pairs.
                        int d = frame + i * height + 2 * (ph - 1 - j);
                        dstData[d] = srcData[s];
                        dstData[d + 1] = srcData[s + 1];
                    }
                }
                break;
            case 180:
                for (int k = 0; k < frame; k++) {
                    // A half turn reverses the whole luma plane.
                    dstData[frame - 1 - k] = srcData[k];
                }
                int count = pw * ph;
                for (int p = 0; p < count; p++) {
                    // Chroma pairs are reversed in order while each pair keeps its V then U bytes.
                    dstData[frame + 2 * (count - 1 - p)] = srcData[frame + 2 * p];
                    dstData[frame + 2 * (count - 1 - p) + 1] = srcData[frame + 2 * p + 1];
                }
                break;
            case 270:
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // Pixel (x, y) goes to row width - 1 - x, column y, a quarter turn
                        // counterclockwise.
                        dstData[(width - 1 - x) * height + y] = srcData[y * width + x];
                    }
                }
                for (int j = 0; j < ph; j++) {
                    for (int i = 0; i < pw; i++) {
                        int s = frame + j * width + 2 * i;
                        // Pair (i, j) goes to pair row pw - 1 - i, pair column j, matching the
                        // luma turn.
                        int d = frame + (pw - 1 - i) * height + 2 * j;
                        dstData[d] = srcData[s];
                        dstData[d + 1] = srcData[s + 1];
                    }
                }
                break;
            default:
                // Only the frame size is copied, so srcData must hold at least width * height * 3
                // / 2 bytes.
                System.arraycopy(srcData, 0, dstData, 0, size);
                break;
        }
        return dstData;
    }

    @Override
    public void cropYuv(byte[] outData, byte[] srcData, int width, int height, int xoff, int yoff, int newWidth, int newHeight) {
        // Offsets are rounded down to even so the crop starts on a whole chroma pair and row: xoff
        // 5 becomes 4.
        xoff &= ~1;
        yoff &= ~1;
        for (int y = 0; y < newHeight; y++) {
            // Each of the newHeight luma rows is copied at the new stride newWidth.
            System.arraycopy(srcData, (yoff + y) * width + xoff, outData, y * newWidth, newWidth);
        }
        // outData must hold newWidth * newHeight luma bytes plus newHeight / 2 chroma rows of
        // newWidth bytes, or the copies throw.
        int srcUv = width * height;
        int dstUv = newWidth * newHeight;
        for (int y = 0; y < newHeight / 2; y++) {
            // Chroma rows start at source row yoff / 2, and each copied row of newWidth bytes
            // holds newWidth / 2 V/U pairs.
            System.arraycopy(srcData, srcUv + (yoff / 2 + y) * width + xoff, outData, dstUv + y * newWidth, newWidth);
        }
    }

    /**
     * The bitmap as NV21; an odd width or height loses its last column or row.
     */
    @Override
    public byte[] getYuv420SP(Bitmap bitmap) {
        // Clearing the low bit gives even sides, since each chroma sample covers a 2x2 block.
        int width = bitmap.getWidth() & ~1;
        int height = bitmap.getHeight() & ~1;
        int[] argb = new int[width * height];
        // With stride equal to the even width only the top-left even region is read.
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];
        int frame = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = argb[y * width + x];
                int r = (p >> 16) & 0xFF;
                int g = (p >> 8) & 0xFF;
                int b = p & 0xFF;
                // Integer BT.601 limited-range luma: white (255, 255, 255) gives (56100 + 128) >>
                // 8 = 219, plus 16 is 235; black gives 16.
                yuv[y * width + x] = (byte) clampByte(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma is taken from the top-left pixel of each 2x2 block, not averaged.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int uv = frame + (y / 2) * width + x;
                    // V comes first, weighted 112 on red, then U, weighted 112 on blue; for white
                    // or any gray both evaluate to 128.
                    yuv[uv] = (byte) clampByte(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    yuv[uv + 1] = (byte) clampByte(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }

    private static int clampByte(int v) {
        // Limits each value to 0 to 255 before the byte cast.
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /**
     * The image (a local path or a remote url already in the image cache) as an I420 frame, the
     * layout of the video frames it is rendered into; an image that cannot be read gives a frame
     * with no data.
     */
    @Override
    public VoipImage convertImageToVoipImage(String imgPath) {
        VoipImage image = new VoipImage();
        // A remote url maps to its image cache file but is not downloaded here, so it yields data
        // only when already cached.
        String path = localFileOf(imgPath);
        // The image is decoded upright with its longest side at most 640.
        Bitmap bitmap = path == null ? null : resizeBitmap(path, 640);
        // Both sides must be at least 2 so that the sides rounded down to even are not zero.
        if (bitmap == null || bitmap.getWidth() < 2 || bitmap.getHeight() < 2) {
            return image;
        }
        byte[] nv21 = getYuv420SP(bitmap);
        // The same rounding as getYuv420SP, so the sizes match the converted data.
        image.width = bitmap.getWidth() & ~1;
        image.height = bitmap.getHeight() & ~1;
        // the interleaved V/U pairs become a U plane, then a V plane
        int frame = image.width * image.height;
        // The copy keeps the luma plane and the right total length; the chroma part is overwritten
        // below.
        image.data = Arrays.copyOf(nv21, nv21.length);
        for (int i = 0; i < frame / 4; i++) {
            // Each NV21 pair is V then U: the second byte goes to the U plane and the first to the
            // V plane. For a 4x2 frame, bytes 8 and 9 become U and 10 and 11 become V.
            image.data[frame + i] = nv21[frame + 2 * i + 1];
            image.data[frame + frame / 4 + i] = nv21[frame + 2 * i];
        }
        // The bitmap is recycled only after its bytes were copied.
        bitmap.recycle();
        return image;
    }

    /** Where the image of url is on disk: a remote url's image cache file, else the path itself (null stays null). */
    private String localFileOf(String url) {
        // Remote urls map to the cache path whether or not that file exists yet.
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            return getFrescoImageCacheFileName(url);
        } else if (url != null && url.startsWith("file://")) {
            return url.substring("file://".length());
        }
        return url;
    }

    // ------------------------------------------------------------------ files

    @Override
    public ImagePipelineConfig getImagePipelineConfig(Context context, boolean disableCache) {
        // The disk cache lives in cacheDir/image_cache, the same root getFrescoImageCacheFileName
        // builds paths under, so files written by download are found by the pipeline.
        DiskCacheConfig diskCacheConfig = DiskCacheConfig.newBuilder(context)
                .setBaseDirectoryPath(context.getApplicationContext().getCacheDir())
                .setBaseDirectoryName(IMAGE_CACHE_DIR)
                .build();
        ImagePipelineConfig.Builder builder = ImagePipelineConfig.newBuilder(context)
                .setMainDiskCacheConfig(diskCacheConfig)
                .setDownsampleEnabled(true);
        if (disableCache) {
            // All-zero memory cache parameters allow no cached bitmaps, so decoded images are not
            // kept in memory while the disk cache is still used.
            final MemoryCacheParams none = new MemoryCacheParams(0, 0, 0, 0, 0);
            builder.setBitmapMemoryCacheParamsSupplier(() -> none);
        }
        return builder.build();
    }

    /**
     * Where Fresco's main disk cache (cacheDir/image_cache) keeps the encoded image of url.
     */
    @Override
    public String getFrescoImageCacheFileName(String url) {
        // String.valueOf turns a null url into the key "null" instead of failing.
        String resourceId = CacheKeyUtil.getFirstResourceId(new SimpleCacheKey(String.valueOf(url)));
        // Taking the remainder before abs keeps the result between 0 and 99, even for a negative
        // hash.
        String bucket = String.valueOf(Math.abs(resourceId.hashCode() % IMAGE_CACHE_BUCKETS));
        File dir = new File(new File(context.getCacheDir(), IMAGE_CACHE_DIR), IMAGE_CACHE_VERSION_DIR);
        // The file may not exist; callers check for it.
        return new File(new File(dir, bucket), resourceId + ".cnt").getAbsolutePath();
    }

    @Override
    public void getBitmapFromLocal(final String filePath, final int oWidth, final int oHeight, final BitmapSetter bitmapSetter) {
        // Decoding runs on BackgroundExecutor with the IO thread type, and the result, possibly
        // null, goes to the setter through UiThreadExecutor with the path as the key.
        BackgroundExecutor.execute(() -> {
            final Bitmap bitmap = getBitmapFromLocal(filePath, oWidth, oHeight);
            UiThreadExecutor.runTask(() -> bitmapSetter.setBitmap(filePath, bitmap));
        }, BackgroundExecutor.ThreadType.IO);
    }

    /**
     * Downloads url into the image cache when it is not there yet, then hands the bitmap (null
     * when the download failed) to bitmapSetter on the UI thread. A local path (e.g. the snapshot
     * of a video still being sent) is read where it is.
     */
    @Override
    public void getBitmapByUrl(final String url, final int oWidth, final int oHeight, final BitmapSetter bitmapSetter) {
        BackgroundExecutor.execute(() -> {
            // A local path is used as it stands; only http and https urls map to the cache.
            String cacheFile = localFileOf(url);
            Bitmap bitmap = null;
            // An existing file skips the download; a missing local file cannot be downloaded, so
            // it leads to a null bitmap.
            if (cacheFile != null && (new File(cacheFile).exists() || download(url, new File(cacheFile)))) {
                bitmap = getBitmapFromLocal(cacheFile, oWidth, oHeight);
            }
            final Bitmap result = bitmap;
            // The setter gets the url it was asked for, not the cache path, so callers can match
            // the result to their request.
            UiThreadExecutor.runTask(() -> bitmapSetter.setBitmap(url, result));
        }, BackgroundExecutor.ThreadType.NETWORK);
    }

    private boolean download(String url, File target) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return false;
        }
        // Writing to a temporary file and renaming it at the end means the cache path never holds
        // a partial image that the exists check above would accept.
        File tmp = new File(target.getPath() + ".tmp");
        HttpURLConnection connection = null;
        try {
            // The bucket directory may not exist before the first download into it.
            target.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each time out after 20 seconds.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            // Any status outside 200 to 299, such as 404 or 304, counts as failure before any file
            // is created.
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            // Success is the rename's result, so a failed rename also returns false.
            return tmp.renameTo(target);
        } catch (IOException e) {
            Utils.debug("ImageUtils download failed: " + url + " " + e.getMessage());
            // A partly written temporary file is removed after an I/O failure.
            tmp.delete();
            return false;
        } finally {
            // The connection is closed on every path, success or failure.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The image upright (EXIF rotation applied); with both sizes set it is scaled and center
     * cropped to oWidth x oHeight.
     */
    @Override
    public Bitmap getBitmapFromLocal(String filePath, int oWidth, int oHeight) {
        // Decoding is sampled by a power of two close to the requested size to save memory.
        Bitmap bitmap = decodeSampled(filePath, oWidth, oHeight);
        if (bitmap == null) {
            return null;
        }
        bitmap = rotateBitmap(bitmap, isRotatedImage(filePath), true);
        // Without both target sides the upright decoded image is returned as it is.
        if (oWidth <= 0 || oHeight <= 0) {
            return bitmap;
        }
        // The larger ratio covers the target, so the image is scaled and cropped centrally:
        // 1000x750 into 200x200 uses 0.267, drawn 267x200 and shifted about 33 pixels left. Small
        // images are enlarged.
        float scale = Math.max((float) oWidth / bitmap.getWidth(), (float) oHeight / bitmap.getHeight());
        Bitmap target = Bitmap.createBitmap(oWidth, oHeight, config(bitmap));
        Canvas canvas = new Canvas(target);
        canvas.translate((oWidth - bitmap.getWidth() * scale) / 2f, (oHeight - bitmap.getHeight() * scale) / 2f);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        // The target is always new, so the decoded bitmap can be recycled.
        bitmap.recycle();
        return target;
    }

    private Bitmap decodeSampled(String filePath, int reqWidth, int reqHeight) {
        // A null or missing path returns null before any decoding.
        if (filePath == null || !new File(filePath).exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The header decode gives the full size without allocating pixels.
        BitmapFactory.decodeFile(filePath, options);
        int sample = 1;
        // A non-positive requested side decodes at full size.
        if (reqWidth > 0 && reqHeight > 0) {
            // Doubles the sample while both halved sides still reach the request: 4000x3000 with
            // 300x300 stops at 8, since 16 would give 250, and decodes 500x375.
            while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
                sample *= 2;
            }
        }
        // The same options object is reused, now for a real decode.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(filePath, options);
    }

    @Override
    public int isRotatedImage(String filepath) {
        if (filepath == null || !new File(filepath).exists()) {
            return 0;
        }
        try {
            int orientation = new ExifInterface(filepath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotation tags map to angles; flipped or transposed orientations
            // count as 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    @Override
    public byte[] getBitmapData(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90; any transparency is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Writes a JPEG copy of curFile (longest side at most 1280, upright) into the image cache,
     * lowering the quality until it fits in maxLength KB or the quality is 10. GIFs and files
     * already small enough are returned as they are; null when the file cannot be read.
     */
    @Override
    public String compress(String curFile, int maxLength) {
        if (curFile == null) {
            return null;
        }
        File file = new File(curFile);
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(curFile, options);
        // A file that is not a decodable image gives null.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // maxLength is in kilobytes; the long multiplication avoids int overflow.
        long maxBytes = maxLength * 1024L;
        // A GIF is returned as it is, since re-encoding would keep a single frame; other files
        // pass untouched only when small enough in bytes and pixels and not rotated.
        if ("image/gif".equals(options.outMimeType) || (file.length() <= maxBytes
                && Math.max(options.outWidth, options.outHeight) <= COMPRESS_MAX_SIDE
                && isRotatedImage(curFile) == 0)) {
            return curFile;
        }
        // The longest side becomes at most 1280 and the EXIF rotation is applied.
        Bitmap bitmap = resizeBitmap(curFile, COMPRESS_MAX_SIDE);
        if (bitmap == null) {
            return null;
        }
        byte[] data;
        int quality = 90;
        // Qualities 90, 80 and so on down to 10, at most nine encodes; the last result is kept
        // even if still above maxBytes.
        do {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            data = out.toByteArray();
            quality -= 10;
        } while (data.length > maxBytes && quality >= 10);
        bitmap.recycle();
        // The name hashes the path with its modification time, so recompressing an unchanged file
        // reuses and overwrites the same file, while an edited file gets a new one.
        String target = FileHandler.getInstance_(context).getCacheDirByType(IFileHandler.CacheDir.IMAGE)
                + "compress_" + Utils.getMD5(curFile + file.lastModified()) + ".jpg";
        try (OutputStream out = new FileOutputStream(target)) {
            out.write(data);
        } catch (IOException e) {
            Utils.debug("ImageUtils compress failed: " + e.getMessage());
            // A write failure gives null, never a partial path.
            return null;
        }
        return target;
    }

    @Override
    public void saveBitmap(String filePath, Bitmap bitmap, Bitmap.CompressFormat format) {
        saveBitmap(new File(filePath), bitmap, format);
    }

    @Override
    public void saveBitmap(File file, Bitmap bitmap, Bitmap.CompressFormat format) {
        File parent = file.getParentFile();
        // Missing parent directories are created first.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 90 applies to lossy formats; failures below are only logged and not reported
            // to the caller.
            bitmap.compress(format, 90, out);
        } catch (IOException e) {
            Utils.debug("ImageUtils saveBitmap failed: " + e.getMessage());
        }
    }

    /**
     * MD5 (32 hex digits) of the content of the file at the given path; "" when it cannot be
     * read.
     */
    @Override
    public String getImageMD5(String originMD5) {
        if (originMD5 == null) {
            return "";
        }
        // The parameter is read as a file path and its content is hashed in 8 KB chunks.
        try (InputStream in = new FileInputStream(originMD5)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xFF keeps negative bytes from printing as long hex; each byte
                // gives two lowercase digits.
                sb.append(String.format(Locale.US, "%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            Utils.debug("ImageUtils getImageMD5 failed: " + e.getMessage());
            return "";
        }
    }

    private static Bitmap.Config config(Bitmap bitmap) {
        // getConfig may return null for some bitmaps, so ARGB_8888 is used then.
        return bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
    }
}
