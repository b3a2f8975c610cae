/*
 * Displays a zoomable, subsampled image and fetches remote images through Fresco so they can be
 * decoded from Fresco's disk cache file. load picks a source by URL scheme. File and asset URLs go
 * straight to the base view. For http(s) URLs it uses the cached file if present; otherwise it
 * runs a Fresco fetch whose controller, hosted in a DraweeHolder without a DraweeView, sets the
 * cached file once the final image arrives. Load results pass through this view's own
 * ImageStateCallback methods to an optional external callback, and single taps are mapped to
 * source-image coordinates for an OnPhotoTapListener. The holder must follow the window attach and
 * detach calls below for its controller to run.
 */
package me.torrenor.mobilecg.views;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.DraweeHolder;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.constant.Scheme;
import me.torrenor.mobilecg.listener.OnPhotoTapListener;
import me.torrenor.mobilecg.util.FileUtils;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.Utils;

public class ScaleImageView extends SubsamplingScaleImageView implements ImageStateCallback {
    /**
     * Hosts Fresco's controller and hierarchy for remote loads. It is created once by init, and
     * its controller is cleared when load gets an empty URL.
     */
    @Nullable
    DraweeHolder<GenericDraweeHierarchy> mDraweeHolder;

    /**
     * Receives the failure, success, release and progress events relayed by the methods below.
     * When it is null those events are dropped and the full-width auto scale does not run.
     */
    private ImageStateCallback imageStateCallback = null;
    private OnPhotoTapListener photoTapListener;
    /**
     * Built while the field initializers run, after the superclass constructor returns, so
     * getContext() already gives the view's context.
     */
    GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Before the image is ready the tap is reported at (0, 0). After that the view point
            // is converted to source-image pixels, so the listener gets the same image point
            // whatever the current zoom or pan.
            float x = 0f, y = 0f;
            if (isReady()) {
                PointF sCoord = viewToSourceCoord(e.getX(), e.getY());
                x = sCoord.x;
                y = sCoord.y;
            }
            if (photoTapListener != null) photoTapListener.onPhotoTap(ScaleImageView.this, x, y);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }
    });
    /**
     * Bridges the base view's events into this view's callback methods. Readiness is reported with
     * the view size and zero image sizes, and a load error becomes onFailure.
     */
    private OnImageEventListener onImageEventListener = new DefaultOnImageEventListener() {
        @Override
        public void onReady() {
            ScaleImageView.this.onSuccess(getWidth(), getHeight(), 0, 0);
        }

        @Override
        public void onImageLoadError(Exception e) {
            ScaleImageView.this.onFailure();
        }
    };

    public ScaleImageView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public ScaleImageView(Context context) {
        super(context);
        init();
    }

    /**
     * Guarded by the null check because it runs from both constructors and again on every attach.
     * Later calls leave the holder and listeners in place.
     */
    private void init() {
        if (mDraweeHolder == null) {
            // 创建一个hierarchy，用于配置fadeDuration等属性
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                    .setFadeDuration(300)
                    .setProgressBarImage(new CustomProgressbarDrawable(this))
                    .build();
            // The hierarchy fades images in over 300 ms and shows a progress drawable that is
            // given this view.
            mDraweeHolder = DraweeHolder.create(hierarchy, getContext());

            // Touches go to the gesture detector first. Whenever it reports an event as unhandled,
            // onTouch returns false and Android still passes the event to the base view's own
            // touch handling for pan and zoom.
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });

            // 为SubsamplingScaleImageView添加事件监听
            setOnImageEventListener(onImageEventListener);
        }
    }

    /**
     * Picks the image source from the URL scheme. A URL that still has no file, asset, http or
     * https scheme after guessing loads nothing and reports no result.
     */
    public void load(String url) {
        if (TextUtils.isEmpty(url)) {
            this.setImage(ImageSource.resource(R.drawable.solrofen_shape_transparent));
            mDraweeHolder.setController(null);
        } else {
            final FileUtils fileUtils = FileUtils.getInstance_(getContext());
            // A URL without a scheme gets whatever prefix guessScheme returns. When that is empty
            // the URL is kept unchanged and may match no branch below.
            if (!fileUtils.hasScheme(url)) {
                final String guessedScheme = fileUtils.guessScheme(url);
                if (!TextUtils.isEmpty(guessedScheme))
                    url = guessedScheme + url;
            }
            final Uri uri = fileUtils.parseUrl(url);
            this.setOrientation(ORIENTATION_USE_EXIF);

            if (url.startsWith(Scheme.FILE.toString())) {
                final ImageSource imageSource = ImageSource.uri(uri);
                this.setImage(imageSource);
            } else if (url.startsWith(Scheme.ASSET.toString())) {
                // asset image
                final ImageSource imageSource = ImageSource.asset(uri.getPath());
                this.setImage(imageSource);
            } else if (url.startsWith(Scheme.HTTP.toString())
                    || url.startsWith(Scheme.HTTPS.toString())) {
                final ImageUtils imageUtils = ImageUtils.getInstance_(getContext());
                // Fresco's disk cache file for this URL. When it already exists the image is
                // decoded from it and no fetch is started.
                final String filePath = imageUtils.getFrescoImageCacheFileName(url);
                if (fileUtils.isFileExists(filePath)) {
                    this.setImage(ImageSource.uri(filePath));
                } else {
                    // The decoded fetch stays open until the final image is set, the load fails
                    // or the controller is released. The controller reuses the previous one
                    // through setOldController.
                    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(fileUtils.parseUrl(url)).build();
                    ImagePipeline imagePipeline = Fresco.getImagePipeline();
                    // The decoded fetch and the controller below use the same ImageRequest, with
                    // this view passed as the fetch's caller context.
                    final DataSource<CloseableReference<CloseableImage>>
                            dataSource = imagePipeline.fetchDecodedImage(imageRequest, this);
                    PipelineDraweeControllerBuilder draweeControllerBuilder = Fresco
                            .newDraweeControllerBuilder()
                            .setImageRequest(imageRequest)
                            .setOldController(mDraweeHolder.getController());
                    DraweeController controller = draweeControllerBuilder
                            .setControllerListener(new BaseControllerListener<ImageInfo>() {
                                @Override
                                public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                                    try {
                                        // Once the final image is set the cache file is looked up
                                        // again. If it is still absent the load is reported as a
                                        // failure instead of leaving the view blank.
                                        if (fileUtils.isFileExists(filePath)) {
                                            setImage(ImageSource.uri(filePath));
                                        } else {
                                            ScaleImageView.this.onFailure();
                                        }
                                    } finally {
                                        // The finally block closes the data source even if
                                        // setImage or the callback throws.
                                        dataSource.close();
                                    }
                                }

                                @Override
                                public void onFailure(String id, Throwable throwable) {
                                    Utils.debugFormat("##### PhotoView - onFailure id: %s", id);
                                    dataSource.close();
                                    ScaleImageView.this.onFailure();
                                }

                                @Override
                                public void onRelease(String id) {
                                    Utils.debugFormat("##### PhotoView - onRelease id: %s", id);
                                    dataSource.close();
                                    ScaleImageView.this.onRelease();
                                }
                            })
                            .build();
                    // Installs the controller. The holder then drives it through the attach and
                    // detach calls below.
                    mDraweeHolder.setController(controller);
                }
            }
        }
    }

    // Scales the image to the full view width if its source is more than twice as tall as wide
    private void audoScaleToFullWidth(int displayWidth, int displayHeight, int imageWidth, int imageHeight) {
        // The image size parameters are replaced by the source size from the base view, and
        // displayHeight is not used. Integer division counts only whole multiples: a 1000×3000
        // source gives 3 and is scaled, while a 1000×2999 source gives 2 and is not.
        imageWidth = getSWidth();
        imageHeight = getSHeight();
        if(imageHeight/imageWidth > 2) {
            // This scale makes the source width equal the view width, e.g. 1080 / 1000 = 1.08. The
            // view then centers on source point (0, 0).
            float scale = displayWidth * 1.0f / imageWidth;
            setScaleAndCenter(scale, new PointF(0, 0));
        }
    }

    public void setImageStateCallback(ImageStateCallback imageStateCallback) {
        this.imageStateCallback = imageStateCallback;
    }

    @Override
    public void onFailure() {
        if (this.imageStateCallback != null)
            this.imageStateCallback.onFailure();
    }

    @Override
    public void onSuccess(int displayWidth, int displayHeight, int imageWidth, int imageHeight) {
        if (this.imageStateCallback != null) {
            this.imageStateCallback.onSuccess(displayWidth, displayHeight, imageWidth, imageHeight);
            audoScaleToFullWidth(displayWidth, displayHeight, imageWidth, imageHeight);
        }
    }

    @Override
    public void onRelease() {
        if (this.imageStateCallback != null)
            this.imageStateCallback.onRelease();
    }

    @Override
    public void onProgress(int progress) {
        if (this.imageStateCallback != null)
            this.imageStateCallback.onProgress(progress);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // init is normally a no-op here, since the constructors already built the holder. The
        // holder is then attached so its controller can run.
        init();
        mDraweeHolder.onAttach();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mDraweeHolder.onDetach();
    }

    @Override
    public void onStartTemporaryDetach() {
        // A temporary detach detaches the holder and onFinishTemporaryDetach reattaches it,
        // matching the window attach and detach pair.
        super.onStartTemporaryDetach();
        mDraweeHolder.onDetach();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        mDraweeHolder.onAttach();
    }

    /**
     * Replaces any earlier listener; null turns tap reporting off.
     */
    public void setOnPhotoTapListener(OnPhotoTapListener photoTapListener) {
        this.photoTapListener = photoTapListener;
    }

}
