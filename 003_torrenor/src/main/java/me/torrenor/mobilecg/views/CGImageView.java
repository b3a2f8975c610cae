/*
 * Shows images through Fresco's drawee view. It builds a drawee hierarchy from Fresco's
 * GenericDraweeHierarchy XML attributes, or from defaults plus a default avatar placeholder, and
 * then reads its own dynamicSize flag. load adds a guessed scheme to the URL when it has none,
 * builds an ImageRequest, and wraps it in a controller that replaces the view's current one. That
 * request may reuse a cached blurred copy or attach a blur postprocessor. When the final image
 * arrives, the controller listener swaps width and height for right-angle rotated local files. It
 * may then resize the layout and set the aspect ratio, and reports the sizes to an optional
 * ImageStateCallback.
 */
package me.torrenor.mobilecg.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.facebook.cache.common.CacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.AutoRotateDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.constant.ImageLoadType;
import me.torrenor.mobilecg.util.FileUtils;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.processor.BlurPostProcessor;

public class CGImageView extends SimpleDraweeView {

    /**
     * Per-load options; a null OptionParams passed to load acts like these defaults, except that
     * both request levels stay unset and no blur applies. enableAutoRotate drives both the
     * request's auto-rotate and the width/height swap in the listener. thumbRequestLevel is read
     * only by createThumbImageRequest.
     */
    public static class OptionParams {
        public boolean tapToRetry = false;
        public ImageRequest.RequestLevel thumbRequestLevel, originalRequestLevel;
        public boolean needBlur = false;
        public boolean autoPlayAnimation = true;
        public boolean enableAutoRotate = true;
    }

    /**
     * When true, onFinalImageSet updates the aspect ratio even if the layout width and height are
     * fixed sizes; read from the hw_dynamicSize attribute, default false.
     */
    boolean dynamicSize = false;

    /**
     * Unlike the other constructors, this one does not call init, so the given hierarchy is kept
     * and dynamicSize stays false.
     */
    public CGImageView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    /**
     * With no attributes, init builds the hierarchy purely from defaults: no fade, default avatar
     * placeholder, no rounding.
     */
    public CGImageView(Context context) {
        super(context);
        init(context, null);
    }

    public CGImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CGImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Runs before the own styleable is read and replaces whatever hierarchy the superclass
        // constructor set up.
        inflateHierarchy_(context, attrs);

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Solrofen_CGImageView);
            try {
                dynamicSize = typedArray.getBoolean(R.styleable.Solrofen_CGImageView_hw_dynamicSize, false);
            } finally {
                // Recycled in finally so the TypedArray goes back to the pool even if reading an
                // attribute throws.
                typedArray.recycle();
            }
        }
    }

    private void inflateHierarchy_(Context context, AttributeSet attrs) {
        // Defaults used when an attribute is absent; a resource id of 0 is treated below as not
        // set, so the matching builder call is skipped.
        int fadeDuration = 0;
        int placeholderImageResourceId = 0;
        ScalingUtils.ScaleType placeholderImageScaleType = GenericDraweeHierarchyBuilder.DEFAULT_SCALE_TYPE;
        int retryImageResourceId = 0;
        ScalingUtils.ScaleType retryImageScaleType = GenericDraweeHierarchyBuilder.DEFAULT_SCALE_TYPE;
        int failureImageResourceId = 0;
        ScalingUtils.ScaleType failureImageScaleType = GenericDraweeHierarchyBuilder.DEFAULT_SCALE_TYPE;
        int progressBarImageResourceId = 0;
        ScalingUtils.ScaleType progressBarImageScaleType = GenericDraweeHierarchyBuilder.DEFAULT_SCALE_TYPE;
        ScalingUtils.ScaleType actualImageScaleType = GenericDraweeHierarchyBuilder.DEFAULT_ACTUAL_IMAGE_SCALE_TYPE;
        int backgroundResourceId = 0;
        int overlayResourceId = 0;
        int pressedStateOverlayResourceId = 0;
        boolean roundAsCircle = false;
        int roundingRadius = 0;
        // All four corners default to rounded, so a radius applies everywhere unless an attribute
        // turns a corner off.
        boolean roundTopLeft = true;
        boolean roundTopRight = true;
        boolean roundBottomRight = true;
        boolean roundBottomLeft = true;
        int roundingOverlayColor = 0;
        int roundingBorderWidth = 0;
        int roundingBorderColor = 0;
        int progressBarAutoRotateInterval = 0;

        Resources resources = context.getResources();
        if (attrs != null) {
            // Attribute indices of Fresco's GenericDraweeHierarchy styleable
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    com.facebook.drawee.R.styleable.GenericDraweeHierarchy);
            try {
                // The indices are fixed positions in Fresco's GenericDraweeHierarchy styleable
                // array and must match its declared attribute order; index 1 is not read.
                fadeDuration = typedArray.getInt(
                        0,
                        fadeDuration);
                placeholderImageResourceId = typedArray.getResourceId(
                        2,
                        placeholderImageResourceId);
                placeholderImageScaleType =
                        getScaleTypeFromXml(
                                typedArray,
                                3,
                                placeholderImageScaleType);
                retryImageResourceId = typedArray.getResourceId(
                        4,
                        retryImageResourceId);
                retryImageScaleType =
                        getScaleTypeFromXml(
                                typedArray,
                                5,
                                retryImageScaleType);
                failureImageResourceId = typedArray.getResourceId(
                        6,
                        failureImageResourceId);
                failureImageScaleType =
                        getScaleTypeFromXml(
                                typedArray,
                                7,
                                failureImageScaleType);
                progressBarImageResourceId = typedArray.getResourceId(
                        8,
                        progressBarImageResourceId);
                progressBarImageScaleType =
                        getScaleTypeFromXml(
                                typedArray,
                                9,
                                progressBarImageScaleType);
                // Defaults to 0, which leaves the progress drawable unwrapped below.
                progressBarAutoRotateInterval = typedArray.getInteger(
                        10,
                        0);
                actualImageScaleType =
                        getScaleTypeFromXml(
                                typedArray,
                                11,
                                actualImageScaleType);
                backgroundResourceId = typedArray.getResourceId(
                        12,
                        backgroundResourceId);
                overlayResourceId = typedArray.getResourceId(
                        13,
                        overlayResourceId);
                pressedStateOverlayResourceId = typedArray.getResourceId(
                        14,
                        pressedStateOverlayResourceId);
                roundAsCircle = typedArray.getBoolean(
                        15,
                        roundAsCircle);
                roundingRadius = typedArray.getDimensionPixelSize(
                        16,
                        roundingRadius);
                roundTopLeft = typedArray.getBoolean(
                        17,
                        roundTopLeft);
                roundTopRight = typedArray.getBoolean(
                        18,
                        roundTopRight);
                roundBottomRight = typedArray.getBoolean(
                        19,
                        roundBottomRight);
                roundBottomLeft = typedArray.getBoolean(
                        20,
                        roundBottomLeft);
                roundingOverlayColor = typedArray.getColor(
                        21,
                        roundingOverlayColor);
                roundingBorderWidth = typedArray.getDimensionPixelSize(
                        22,
                        roundingBorderWidth);
                roundingBorderColor = typedArray.getColor(
                        23,
                        roundingBorderColor);
            } finally {
                typedArray.recycle();
            }
        }

        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(resources);

        builder.setFadeDuration(fadeDuration);
        // Without an XML placeholder, the default avatar with CENTER_CROP is used, so views built
        // through init always have a placeholder.
        if (placeholderImageResourceId > 0) {
            builder.setPlaceholderImage(
                    resources.getDrawable(placeholderImageResourceId),
                    placeholderImageScaleType);
        }else {
            builder.setPlaceholderImage(
                    resources.getDrawable(R.drawable.solrofen_avatar_default),
                    ScalingUtils.ScaleType.CENTER_CROP);
        }
        if (retryImageResourceId > 0) {
            builder.setRetryImage(
                    resources.getDrawable(retryImageResourceId),
                    retryImageScaleType);
        }
        if (failureImageResourceId > 0) {
            builder.setFailureImage(
                    resources.getDrawable(failureImageResourceId),
                    failureImageScaleType);
        }
        Drawable progressImg = null;
        if (progressBarImageResourceId > 0) {
            progressImg = resources.getDrawable(progressBarImageResourceId);
        }
        // Wraps only when a drawable exists and the interval is positive; the interval from XML is
        // passed to AutoRotateDrawable unchanged.
        if (progressImg != null && progressBarAutoRotateInterval > 0) {
            progressImg = new AutoRotateDrawable(progressImg, progressBarAutoRotateInterval);
        }
        // Called even when progressImg is null, so the builder gets an explicit null progress bar.
        builder.setProgressBarImage(progressImg, progressBarImageScaleType);
        if (backgroundResourceId > 0) {
            builder.setBackground(resources.getDrawable(backgroundResourceId));
        }
        if (overlayResourceId > 0) {
            builder.setOverlay(resources.getDrawable(overlayResourceId));
        }
        if (pressedStateOverlayResourceId > 0) {
            Drawable d = getResources().getDrawable(pressedStateOverlayResourceId);
            builder.setPressedStateOverlay(d);
        }
        builder.setActualImageScaleType(actualImageScaleType);
        // Rounding params exist only when round-as-circle is set or the radius is positive, so
        // overlay colour and border are ignored otherwise. Example: radius 8 px with roundTopLeft
        // false gives corner radii 0, 8, 8, 8.
        if (roundAsCircle || roundingRadius > 0) {
            RoundingParams roundingParams = new RoundingParams();
            roundingParams.setRoundAsCircle(roundAsCircle);
            if (roundingRadius > 0) {
                roundingParams.setCornersRadii(
                        roundTopLeft ? roundingRadius : 0,
                        roundTopRight ? roundingRadius : 0,
                        roundBottomRight ? roundingRadius : 0,
                        roundBottomLeft ? roundingRadius : 0);
            }
            if (roundingOverlayColor != 0) {
                roundingParams.setOverlayColor(roundingOverlayColor);
            }
            // A border needs both a non-zero colour and a positive width; either alone is dropped.
            if (roundingBorderColor != 0 && roundingBorderWidth > 0) {
                roundingParams.setBorder(roundingBorderColor, roundingBorderWidth);
            }
            builder.setRoundingParams(roundingParams);
        }

        setHierarchy(builder.build());
    }

    /**
     * Maps the XML scale-type enum to a ScaleType. The -2 sentinel means the attribute is absent
     * and returns the default, while -1 means explicitly none and returns null. Example: 6 gives
     * CENTER_CROP, and 42 falls to the default.
     */
    private static ScalingUtils.ScaleType getScaleTypeFromXml(
            TypedArray typedArray,
            int attrId,
            ScalingUtils.ScaleType defaultScaleType) {
        switch (typedArray.getInt(attrId, -2)) {
            case -1:
                return null; // no scale type
            case 0:
                return ScalingUtils.ScaleType.FIT_XY;
            case 1:
                return ScalingUtils.ScaleType.FIT_START;
            case 2:
                return ScalingUtils.ScaleType.FIT_CENTER;
            case 3:
                return ScalingUtils.ScaleType.FIT_END;
            case 4:
                return ScalingUtils.ScaleType.CENTER;
            case 5:
                return ScalingUtils.ScaleType.CENTER_INSIDE;
            case 6:
                return ScalingUtils.ScaleType.CENTER_CROP;
            case 7:
                return ScalingUtils.ScaleType.FOCUS_CROP;
            default:
                return defaultScaleType;
        }
    }

    /**
     * Read by the controller listener at event time, so a callback set after load still receives
     * later events; null means no notifications.
     */
    ImageStateCallback imageStateCallback;

    /**
     * For a null or empty URL, clears the controller and returns without making a request.
     * Otherwise a URL without a scheme gets the scheme FileUtils guesses; an empty guess leaves
     * the URL unchanged.
     */
    public void load(String url, ImageLoadType imgType, int thumbSize, ResizeOptions resizeOptions,
                     OptionParams optionParams) {
        if (TextUtils.isEmpty(url)) {
            setController(null);
            return;
        }

        FileUtils fileUtils = FileUtils.getInstance_(getContext());

        if (!fileUtils.hasScheme(url)) {
            String scheme = fileUtils.guessScheme(url);
            if (!TextUtils.isEmpty(scheme)) {
                url = scheme + url;
            }
        }

        if (Utils.BUILD_CONFIG_DEBUG_MODE) {
            Utils.debugFormat("CGImageView - load url: %s", url);
        }

        // thumbRequest stays null here, so generateController sets no low-res request for this
        // load.
        ImageRequest originalRequest = null;
        ImageRequest thumbRequest = null;

        originalRequest = createOriginalImageRequest(url, resizeOptions, optionParams);

        // generateController reads the current controller as its old controller, so it must run
        // before setController replaces it.
        setController(generateController(originalRequest, thumbRequest, resizeOptions, optionParams));
    }

    /**
     * Loads the original image type with thumbSize 0.
     */
    public void load(String url, ResizeOptions resizeOptions, OptionParams optionParams) {
        load(
            url,
            ImageLoadType.ORIGINAL,
            0,
            resizeOptions,
            optionParams
        );
    }

    public void load(String url, ResizeOptions resizeOptions) {
        load(url, resizeOptions, null);
    }

    /**
     * Loads with no resize options and no OptionParams, so the null-options defaults apply.
     */
    public void load(String url) {
        load(url, (ResizeOptions) (null));
    }

    /**
     * True only for file-scheme sources whose reported rotation is 90 or 270, and only while
     * auto-rotate is enabled or the options are null. Any other scheme or a null request gives
     * false.
     */
    private boolean isImgRightAngleRotated(ImageRequest imageRequest, OptionParams optionParams) {
        if (imageRequest == null) {
            return false;
        }

        if (optionParams == null || optionParams.enableAutoRotate) {
            Uri uri = imageRequest.getSourceUri();
            // TextUtils.equals accepts a null scheme and returns false for it.
            if (TextUtils.equals(uri.getScheme(), "file")) {
                ImageUtils imageUtils = ImageUtils.getInstance_(getContext());
                int degree = imageUtils.isRotatedImage(uri.getPath());
                return degree == 90 || degree == 270;
            }
        }

        return false;
    }

    private DraweeController generateController(ImageRequest originalRequest,
                                                ImageRequest thumbRequest,
                                                ResizeOptions resizeOptions,
                                                OptionParams optionParams) {
        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();

        if (thumbRequest != null) {
            builder.setLowResImageRequest(thumbRequest);
        }

        if (originalRequest != null) {
            builder.setImageRequest(originalRequest);
        }

        // Computed once per controller and captured as final, so the rotation check is not
        // repeated on each listener event.
        final boolean isImgRightAngleRotated = isImgRightAngleRotated(originalRequest, optionParams);

        builder.setOldController(getController())
            .setControllerListener(new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(
                        String id,
                        ImageInfo imageInfo,
                        Animatable animatable) {

                    // Example: a local file decoded as 4000x3000 with rotation 90 gives imgWidth
                    // 3000 and imgHeight 4000.
                    int imgWidth = !isImgRightAngleRotated?
                            imageInfo.getWidth() : imageInfo.getHeight();
                    int imgHeight = !isImgRightAngleRotated?
                            imageInfo.getHeight() : imageInfo.getWidth();
                    if (Utils.BUILD_CONFIG_DEBUG_MODE) {
                        Utils.debugFormat(
                                "CGImageView - onFinalImageSet id: %s, image width: %d height: %d " +
                                        "isRightAngleRotated: %s",
                            id, imgWidth, imgHeight, isImgRightAngleRotated);
                    }

                    // Stops before the division below, which would otherwise divide by zero.
                    if (imgHeight <= 0) {
                        return;
                    }

                    // Can be 0 if the view is not laid out yet; the callback then gets 0 unless
                    // the resize branch below replaces it.
                    int curDisWidth = CGImageView.this.getWidth();
                    int curDisHeight = CGImageView.this.getHeight();
                    if (Utils.BUILD_CONFIG_DEBUG_MODE) {
                        Utils.debugFormat("CGImageView - current display width: %d height: %d",
                            curDisWidth, curDisHeight);
                        if (resizeOptions != null) {
                            Utils.debugFormat("CGImageView - resize width: %d height: %d",
                                    resizeOptions.width, resizeOptions.height);
                        }
                    }

                    // Example: 3000 / 4000 gives 0.75, and a 4000x3000 landscape image gives about
                    // 1.333.
                    float ratio = (float) imgWidth / (float) imgHeight;
                    ViewGroup.LayoutParams layoutParams = CGImageView.this.getLayoutParams();
                    // Sizing is adjusted only for dynamic-size views or when either layout
                    // dimension is wrap_content; fixed layouts keep their ratio.
                    if (CGImageView.this.dynamicSize
                            || layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT
                            || layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                        if (Utils.BUILD_CONFIG_DEBUG_MODE) {
                            Utils.debugFormat("CGImageView - previous aspect ratio: %f, current: %f",
                                CGImageView.this.getAspectRatio(), ratio);
                        }
                        // Exact float comparison; an equal ratio skips any layout change.
                        if (CGImageView.this.getAspectRatio() != ratio) {
                            if (Utils.BUILD_CONFIG_DEBUG_MODE) {
                                Utils.debug("CGImageView - set aspect ratio");
                            }
                            // The image's longer side takes the matching resize dimension and the
                            // other side follows the ratio. Example: ratio 0.75 with 600x600
                            // resize options gives height 600 and width 450. A ratio of about
                            // 1.333 gives width 600 and height 450. The display sizes are updated
                            // so the callback reports the new size.
                            if (resizeOptions != null) {
                                if (imgWidth >= imgHeight) {
                                    layoutParams.width = resizeOptions.width;
                                    layoutParams.height = (int) ((float) layoutParams.width / ratio);
                                    curDisWidth = layoutParams.width;
                                    curDisHeight = layoutParams.height;
                                } else {
                                    layoutParams.height = resizeOptions.height;
                                    layoutParams.width = (int) ((float) layoutParams.height * ratio);
                                    curDisHeight = layoutParams.height;
                                    curDisWidth = layoutParams.width;
                                }
                            }
                            CGImageView.this.setAspectRatio(ratio);
                        }
                    }
                    // Receives the display size and the image size after any rotation swap.
                    if (imageStateCallback != null) {
                        imageStateCallback.onSuccess(curDisWidth, curDisHeight, imgWidth, imgHeight);
                    }
                }

                // Logs in debug builds and forwards the failure to the callback without details.
                public void onFailure(String id, Throwable throwable) {
                    if (Utils.BUILD_CONFIG_DEBUG_MODE) {
                        Utils.debugFormat("CGImageView - onFailure id: %s", id);
                    }
                    if (imageStateCallback != null) {
                        imageStateCallback.onFailure();
                    }
                }

                @Override
                public void onRelease(String id) {
                    // Calls the base listener first, then logs and notifies the callback on
                    // release.
                    super.onRelease(id);
                    Utils.debugFormat("CGImageView - onRelease id: %s", id);
                    if (imageStateCallback != null) {
                        imageStateCallback.onRelease();
                    }
                }
            });

        // Without options, tap-to-retry is off and animations play automatically.
        boolean tapToRetryEnabled = false;
        boolean autoPlayAnimation = true;
        if (optionParams != null) {
            tapToRetryEnabled = optionParams.tapToRetry;
            autoPlayAnimation = optionParams.autoPlayAnimation;
        }

        builder.setAutoPlayAnimations(autoPlayAnimation);
        builder.setTapToRetryEnabled(tapToRetryEnabled);

        return builder.build();
    }

    /**
     * With needBlur, a blurred variant is keyed by the URL plus "#blur". If that key is already in
     * the bitmap memory cache or the main disk cache, its URI is requested directly with no
     * postprocessor. Otherwise the original URI is requested with a BlurPostProcessor built from
     * the original URL. Without needBlur it is a plain request.
     */
    private ImageRequest createOriginalImageRequest(String originalUrl, ResizeOptions reqSize,
                                                    OptionParams optionParams) {
        boolean needBlur = false;
        boolean useMosaicImg = false;
        FileUtils fileUtils = FileUtils.getInstance_(getContext());
        Uri originalUri = fileUtils.parseUrl(originalUrl);
        Uri blurOriginalUri = null;
        if (optionParams != null && optionParams.needBlur) {
            needBlur = true;
            blurOriginalUri = fileUtils.parseUrl(originalUrl + "#blur");

            // Reuse an already blurred image from memory or disk cache when available
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            // The disk-cache key is derived from a request for the blur URI, with this view as
            // caller context.
            CacheKey cacheKey = DefaultCacheKeyFactory.
                    getInstance().getEncodedCacheKey(ImageRequest.fromUri(blurOriginalUri), this);

            if (imagePipeline.isInBitmapMemoryCache(blurOriginalUri) ||
                    ImagePipelineFactory.getInstance().getMainFileCache().hasKey(cacheKey)) {
                useMosaicImg = true;
            }
        }

        Uri uri = !useMosaicImg? originalUri : blurOriginalUri;
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
        if (reqSize != null) {
            builder.setResizeOptions(reqSize);
        }
        // Auto-rotate defaults to on and is turned off only by options, which keeps it in step
        // with isImgRightAngleRotated.
        boolean rotate = true;
        if (optionParams != null) {
            if (optionParams.originalRequestLevel != null) {
                builder.setLowestPermittedRequestLevel(optionParams.originalRequestLevel);
            }
            if (needBlur && !useMosaicImg) {
                builder.setPostprocessor(new BlurPostProcessor(originalUrl));
            }
            rotate = optionParams.enableAutoRotate;
        }
        builder.setAutoRotateEnabled(rotate);
        return builder.build();
    }

    /**
     * Mirrors createOriginalImageRequest for the thumbnail URL. Utils.getThumbUrl is called with
     * the size only when thumbSize is positive, and thumbRequestLevel replaces
     * originalRequestLevel.
     */
    private ImageRequest createThumbImageRequest(String originalUrl, int thumbSize,
                                                 ResizeOptions reqSize, OptionParams optionParams) {
        String thumbUrl;
        if (thumbSize > 0) {
            thumbUrl = Utils.getThumbUrl(originalUrl, thumbSize);
        } else {
            thumbUrl = Utils.getThumbUrl(originalUrl);
        }

        boolean needBlur = false;
        boolean useMosaicImg = false;

        FileUtils fileUtils = FileUtils.getInstance_(getContext());
        Uri thumbUri = fileUtils.parseUrl(thumbUrl);
        Uri blurThumbUri = null;
        if (optionParams != null && optionParams.needBlur) {
            needBlur = true;
            blurThumbUri = fileUtils.parseUrl(thumbUrl + "#blur");

            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            CacheKey cacheKey = DefaultCacheKeyFactory.
                getInstance().getEncodedCacheKey(ImageRequest.fromUri(blurThumbUri), this);
            if (imagePipeline.isInBitmapMemoryCache(blurThumbUri) ||
                    ImagePipelineFactory.getInstance().getMainFileCache().hasKey(cacheKey)) {
                useMosaicImg = true;
            }
        }

        Uri uri = !useMosaicImg? thumbUri : blurThumbUri;
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
        if (reqSize != null) {
            builder.setResizeOptions(reqSize);
        }
        boolean rotate = true;
        if (optionParams != null) {
            if (optionParams.thumbRequestLevel != null) {
                builder.setLowestPermittedRequestLevel(optionParams.thumbRequestLevel);
            }
            if (needBlur && !useMosaicImg) {
                builder.setPostprocessor(new BlurPostProcessor(thumbUrl));
            }
            rotate = optionParams.enableAutoRotate;
        }
        builder.setAutoRotateEnabled(rotate);
        return builder.build();
    }

    /**
     * Replaces any previous callback; pass null to stop notifications.
     */
    public void setImageStateCallback(ImageStateCallback imageStateCallback) {
        this.imageStateCallback = imageStateCallback;
    }

    /**
     * Does nothing without a controller or when it has no animatable, as with a still image;
     * useful after loading with autoPlayAnimation false.
     */
    public void playGifAnimation() {
        if (getController() == null) {
            return;
        }
        Animatable animatable = getController().getAnimatable();
        if (animatable != null) {
            animatable.start();
        }
    }

    /**
     * Same guards as playGifAnimation; stops a running animation.
     */
    public void stopGifAnimation() {
        if (getController() == null) {
            return;
        }
        Animatable animatable = getController().getAnimatable();
        if (animatable != null) {
            animatable.stop();
        }
    }
}
