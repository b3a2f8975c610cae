/*
 * Shows one slide page's image and lays a PenView over the part of the frame the image fills, so
 * strokes can be drawn on it and shared. bind stores the page and starts loading. If this user
 * started the slides, the local compressed file is shown and an upload starts when the resource is
 * not ready; otherwise the URL is downloaded behind a progress view. PhotoView's onSuccess and
 * layout changes supply the image and display sizes to changePenViewShowSize, which computes the
 * scale used to convert strokes between screen and image coordinates. Finished strokes and revokes
 * go out through paintHandler, while incoming paint events are applied on the UI thread.
 */
package me.torrenor.mobilecg.adapter.viewholder;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.imagepipeline.common.ResizeOptions;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.bean.SlideSceneResource;
import me.torrenor.mobilecg.events.PaintEvent;
import me.torrenor.mobilecg.events.SlideResourceUploadEvent;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.PaintHandler;
import me.torrenor.mobilecg.handler.SlideSceneHandler;
import me.torrenor.mobilecg.handler.SystemStatus;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.IPaintHandler;
import me.torrenor.mobilecg.handler.interfaces.ISlideSceneHandler;
import me.torrenor.mobilecg.handler.interfaces.ISystemStatus;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.FileUtils;
import me.torrenor.mobilecg.util.UiThreadExecutor;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IFile;
import me.torrenor.mobilecg.views.ImageStateCallback;
import me.torrenor.mobilecg.views.painter.PaintLine;
import me.torrenor.mobilecg.views.painter.PenView;
import me.torrenor.mobilecg.views.photoview.PhotoView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SlideImageHolder extends RelativeLayout implements ImageStateCallback, PenView.PenCallback, View.OnLayoutChangeListener {
    PenView penView;
    View viewUploadingBackground;
    RelativeLayout rlLoading;
    PhotoView imgPreview;
    ProgressBar pbarLoading;
    TextView btnRetry;
    RelativeLayout rlLoadFail;

    IFile fileUtils;
    ISystemStatus systemStatus;
    IEventSender eventSender;
    IPaintHandler paintHandler;
    ISlideSceneHandler slideSceneHandler;

    // 当前对应的页数
    private int page;

    /**
     * Kept so changePenViewShowSize can re-apply the drawing state after it resizes the pen view.
     */
    private boolean canDraw = false;
    private boolean isStartByMe;
    private boolean isGroupChat;
    private boolean isLoading = false;
    /**
     * Set only by onSuccess; loadImage checks it before reusing an already shown downloaded image.
     */
    private boolean isLoaded = false;
    /**
     * onFinishInflate can run more than once (from build and from the framework), so this keeps
     * the layout from being inflated twice.
     */
    private boolean alreadyInflated = false;
    private int imageWidth; // 图片的原始宽高
    private int imageHeight;
    private int displayWidth; // holder的宽高
    private int displayHeight;
    /**
     * Image pixels per display pixel along the axis the image fills; paintHandler uses it for both
     * outgoing and incoming strokes.
     */
    private float scale = 1.0f; // 放大的倍数
    /**
     * The last resource passed to loadImageFromNet; loadImage compares its URL with the current
     * resource's URL.
     */
    private SlideSceneResource previousResource;
    // The holder whose handlePaintEvent is the current shared paint listener.
    private static SlideImageHolder paintListenerOwner;

    public SlideImageHolder(Context context) {
        super(context);
        isLoading = false;
        // Dependencies are fetched before build calls onFinishInflate, because bind and the
        // loaders need them.
        init_();
    }

    /**
     * Creating the view in code does not trigger onFinishInflate, so it is called here to inflate
     * the layout and look up the child views.
     */
    public static SlideImageHolder build(Context context) {
        SlideImageHolder v = new SlideImageHolder(context);
        v.onFinishInflate();
        return v;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated) {
            alreadyInflated = true;
            inflate(getContext(), R.layout.solrofen_slide_img_preview, this);
        }
        super.onFinishInflate();
        onViewChanged(this);
    }

    private void init_() {
        fileUtils = FileUtils.getInstance_(getContext());
        systemStatus = SystemStatus.getInstance_();
        eventSender = EventSender.getInstance_();
        paintHandler = PaintHandler.getInstance_(getContext());
        slideSceneHandler = SlideSceneHandler.getInstance_(getContext());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (null != imgPreview) {
            imgPreview.removeOnLayoutChangeListener(this);
        }

        // Pairs with the register calls in bind.
        eventSender.unregister(this);
        // Another holder may have bound since this one, so the shared listener is cleared only
        // while this holder still owns it.
        if (paintListenerOwner == this) {
            paintListenerOwner = null;
            paintHandler.setPaintListener(null);
        }
    }

    /**
     * Looks up the children by id after inflation; the retry button reruns the load through
     * downloadClick.
     */
    public void onViewChanged(View hasViews) {
        btnRetry = (TextView) hasViews.findViewById(R.id.btn_retry);
        rlLoading = (RelativeLayout) hasViews.findViewById(R.id.rl_loading);
        pbarLoading = (ProgressBar) hasViews.findViewById(R.id.pbar_loading);
        imgPreview = (PhotoView) hasViews.findViewById(R.id.img_preview);
        viewUploadingBackground = hasViews.findViewById(R.id.view_uploading_background);
        rlLoadFail = (RelativeLayout) hasViews.findViewById(R.id.rl_load_fail);
        penView = (PenView) hasViews.findViewById(R.id.pen_view);
        if (null != btnRetry) {
            btnRetry.setOnClickListener((v) -> {
                downloadClick();
            });
        }
    }

    /**
     * Must follow build, since it uses penView. Registering here lets upload results for this page
     * reach updateUploadResult, and lines received for the scene reach handlePaintEvent.
     */
    public void bind(int page, boolean isStartByMe, boolean isGroupChat) {
        Utils.debugFormat("SlideImageHolder bind : %s, %s, %s", page, isStartByMe, isGroupChat);
        this.page = page;
        this.isStartByMe = isStartByMe;
        this.isGroupChat = isGroupChat;
        // Routes the pen view's finished strokes and revokes to onUp and onRevoke.
        penView.setPenCallback(this);
        penView.setPage(page);
        loadImage();

        eventSender.register(this);
        paintListenerOwner = this;
        paintHandler.setPaintListener(this::handlePaintEvent);
    }

    private void loadImage() {
        SlideSceneResource currentResource = slideSceneHandler.getOneResourceByPage(page);
        // 如果是对方发的图，且是之前载入的，直接显示不重新下载
        if (isLoaded && !this.isStartByMe && hasSameResourceImage(currentResource, previousResource)) {
            if (isLoaded) {
                changePenViewShowSize();
            }
            return;
        } else {
            // Clearing the sizes makes onUp drop strokes and handlePaintEvent_ save events until
            // onSuccess reports the new image.
            imageWidth = 0;
            imageHeight = 0;
        }
        showFailView(false);
        isLoading = true;

        Utils.debugFormat("CallSceneResource path %s, url %s, page %d", currentResource.getPath(),
                currentResource.getUrl(), page);
        imgPreview.setImageStateCallback(this);
        // The preview's own size, reported through onLayoutChange, becomes the display size that
        // changePenViewShowSize needs.
        imgPreview.addOnLayoutChangeListener(this);

        // The local compressed file is shown whether or not the upload is finished, with no
        // progress view; upload failures show up later in updateUploadResult.
        if (isStartByMe) {
            if (!currentResource.isResourceReady()) {
                uploadResource(currentResource, false);
            }
            loadCompressImage(currentResource);
        } else {
            showProgressView(true);
            loadImageFromNet(currentResource);
        }
    }

    private boolean hasSameResourceImage(SlideSceneResource r1, SlideSceneResource r2) {
        // An empty URL on either side never counts as a match, so an image that was never uploaded
        // is always loaded again.
        if (TextUtils.isEmpty(r1.getUrl())) {
            return false;
        }
        if (null == r2 || TextUtils.isEmpty(r2.getUrl())) {
            return false;
        }

        return r1.getUrl().equals(r2.getUrl());
    }

    void loadCompressImage(SlideSceneResource currentResource) {
        // The compressed path is obtained on a calculation thread, and the view is then updated
        // through loadImage(String) on the UI thread.
        BackgroundExecutor.execute(() -> {
            // 使用压缩后的图片用于展示
            String compressPath = currentResource.getCompressPath();
            loadImage(compressPath);
        }, BackgroundExecutor.ThreadType.CALCULATION);
    }

    void loadImage(String compressPath) {
        UiThreadExecutor.runTask(() -> {
            Utils.debugFormat("CallSceneResource loadImage %s", compressPath);
            // Before the holder is measured its width and height are 0, so no ResizeOptions are
            // passed and the image is loaded at full size.
            ResizeOptions resizeOptions = getWidth() > 0 && getHeight() > 0 ? new ResizeOptions(getWidth(), getHeight())
                    : null;
            imgPreview.load(compressPath, resizeOptions);
        });
    }

    void uploadResource(SlideSceneResource currentResource, boolean isForceUpload) {
        // Runs on a network thread; isForceUpload is false on every call made in this class.
        BackgroundExecutor.execute(() -> currentResource.uploadFile(isForceUpload),
                BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * 加载网络图片
     */
    private void loadImageFromNet(SlideSceneResource currentResource) {
        String url = getUrl(currentResource);
        // Recorded before the load even starts, but reuse in loadImage also needs isLoaded, which
        // only onSuccess sets.
        previousResource = currentResource;

        ResizeOptions resizeOptions = getWidth() > 0 && getHeight() > 0 ? new ResizeOptions(getWidth(), getHeight())
                : null;
        imgPreview.load(url, resizeOptions);
    }

    private String getUrl(SlideSceneResource resource) {
        // A null resource gives an empty URL instead of throwing.
        return null == resource ? "" : resource.getUrl();
    }

    private String getCid() {
        // The conversation id comes from the group chat or the one-to-one chat, depending on the
        // flag given to bind.
        return isGroupChat ? systemStatus.getChattingGroup() : systemStatus.getChatting();
    }

    private String getSceneId() {
        String sceneId = slideSceneHandler.getSceneId();
        return null == sceneId ? "" : sceneId;
    }

    private int getPageNumber() {
        SlideSceneResource resource = slideSceneHandler.getOneResourceByPage(page);
        // The scene's own page number for this holder's page, or 0 when no resource exists for it.
        return null == resource ? 0 : resource.getPageNumber();
    }

    public float getScale() {
        return scale;
    }

    @Override
    public void onFailure() {
        Utils.debugFormat("CallSceneResource load image fail page %d", page);
        isLoading = false;
        // Only downloaded pages show the failure view here; the user's own pages show it from
        // updateUploadResult.
        if (!isStartByMe) {
            showProgressView(false);
            showFailView(true);
        }
    }

    private void showFailView(boolean showFail) {
        rlLoadFail.setVisibility(showFail ? VISIBLE : GONE);
        if (showFail) {
            // 自己发送则是重传，对方发送则重新下载
            btnRetry.setText(isStartByMe ? R.string.solrofen_retry_upload : R.string.solrofen_retry_download);
        }
    }

    @Override
    public void onSuccess(int frameWidth, int frameHeight, int imageWidth, int imageHeight) {
        isLoading = false;
        isLoaded = true;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.displayWidth = frameWidth;
        this.displayHeight = frameHeight;
        changePenViewShowSize();

        if (!isStartByMe) {
            showProgressView(false);
            showFailView(false);
        }
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void onProgress(int progress) {

    }

    private void changePenViewShowSize() {
        // This is called from both onSuccess and onLayoutChange, and it does nothing until both
        // sizes are known, so whichever call comes last does the fitting.
        if (displayHeight <= 0 || displayWidth <= 0
                || imageWidth <= 0 || imageHeight <= 0) {
            return;
        }
        // positive ---> fill width, else---> fill height
        boolean widthFill = imageWidth * 1.0f / imageHeight >= displayWidth * 1.0f / displayHeight;
        scale = widthFill ? imageWidth * 1.0f / displayWidth : imageHeight * 1.0f / displayHeight;
        float ratio = imageWidth * 1.0f / imageHeight;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) penView.getLayoutParams();
        lp.width = widthFill ? displayWidth : (int) (displayHeight * ratio);
        lp.height = widthFill ? (int) (displayWidth / ratio) : displayHeight;
        Utils.debugFormat("changePenViewShowSize page:%d display:%d*%d,image:%d*%d layout:%d*%d",
                page, displayWidth, displayHeight, imageWidth, imageHeight, lp.width, lp.height);
        penView.setLayoutParams(lp);
        // The pen view is given its drawing state, scale and image size again so that its redraw
        // uses the new fit.
        penView.setDrawEnable(canDraw);
        penView.setScale(scale);
        penView.setImageWidth(imageWidth);
        penView.setImageHeight(imageHeight);
        penView.refreshAll();
    }

    private void showProgressView(boolean show) {
        rlLoading.setVisibility(show ? VISIBLE : GONE);
        pbarLoading.setVisibility(show ? VISIBLE : GONE);
        // The uploading mask appears only over the user's own pages; downloaded pages get only the
        // spinner.
        if (isStartByMe) {
            // 只有自己发的图片才显示上传蒙版
            viewUploadingBackground.setVisibility(show ? VISIBLE : GONE);
        } else {
            viewUploadingBackground.setVisibility(GONE);
        }
    }

    void downloadClick() {
        // Retrying calls loadImage again; for the user's own page this uploads again only if the
        // resource is still not ready.
        showFailView(false);
        loadImage();
    }

    @Override
    public void onDown() {
    }

    @Override
    public void onUp(PaintLine line) {
        String cid = getCid();
        String sceneId = getSceneId();
        // This local variable shadows the field: it is the scene's page number, not the holder's
        // page index.
        int page = getPageNumber();
        // Strokes are dropped when the chat, scene or page cannot be found, when the line has
        // fewer than 2 points, or before the image size is known.
        if (Utils.isNull(cid) || Utils.isNull(sceneId) || page == -1 || null == line || null == line.getPoints() ||
                line.getPointsSize() < 2 || imageWidth == 0 || imageHeight == 0) {
            return;
        }
        // A stroke whose points all coincide, such as a tap, is not sent.
        if (isAllInOnePoint(line)) {
            return;
        }
        // The stroke is scaled from pen-view coordinates to image pixels and sent with the image
        // size, so peers can map it onto their own display.
        PaintLine sendLine = paintHandler.getPaintLineOnImage(line, scale);
        paintHandler.sendPaintLine(cid, sceneId, page, imageWidth, imageHeight, sendLine);
    }

    private boolean isAllInOnePoint(PaintLine line) {
        // Null or single-point lines count as one point, so callers treat them as nothing to send.
        if (null == line || line.getPointsSize() < 2) {
            return true;
        }
        int mX = line.getOnePoint(0).x;
        int mY = line.getOnePoint(0).y;
        boolean allInOne = true;
        for (Point p : line.getPoints()) {
            if (p.x != mX || p.y != mY) {
                allInOne = false;
                break;
            }
        }
        return allInOne;
    }

    @Override
    public void onMove(float x, float y) {

    }

    @Override
    public void onRevoke(int index) {
        // Sends the revoked stroke's index for the scene's page; the same checks as onUp apply,
        // except those on the line.
        String cid = getCid();
        String sceneId = getSceneId();
        int page = getPageNumber();
        if (Utils.isNull(cid) || Utils.isNull(sceneId) || page == -1) {
            return;
        }
        paintHandler.revokeOneLine(cid, sceneId, page, index);
    }

    @Override
    public void onRedo(int index) {

    }

    public void revokeOneStep() {
        // Removes the last stroke only in the local pen view.
        penView.revokeOneStepLocal();
    }

    public void setDrawEnable(boolean enable) {
        canDraw = enable;
        penView.setDrawEnable(canDraw);
    }

    public void handlePaintEvent(PaintEvent paintEvent) {
        // Events may arrive off the UI thread, so handling is posted to the UI thread before any
        // view is touched.
        UiThreadExecutor.runTask(() -> handlePaintEvent_(paintEvent));
    }

    void handlePaintEvent_(PaintEvent paintEvent) {
        int page = paintEvent.getPage();
        int sceneIdMd5Hash = paintEvent.getSceneIdMd5Hash();
        Utils.debug("PaintDebug SlideImageHolder handlePaintEvent");
        // Events for another page or scene (compared by MD5 hash of the scene id), or that arrive
        // before the pen view and image size are ready, are saved through paintHandler instead of
        // drawn.
        if (page != getPageNumber() || sceneIdMd5Hash != Utils.getMD5Hash(getSceneId())
                || null == penView || null == penView.getPaint()
                || penView.getVisibility() == View.GONE || imageHeight == 0 || imageWidth == 0) {
            Utils.debug("PaintDebug SlideImageHolder save directly");
            paintHandler.savePaintEvent(paintEvent);
            return;
        }
        int type = paintEvent.getType();
        Utils.debugFormat("PaintDebug SlideImageHolder type %d, index %d", type, paintEvent.getIndex());
        // Type 18 draws a line converted from image pixels to screen using the current scale, type
        // 19 revokes by index, and other types are ignored.
        switch (type) {
            case 18:
                PaintLine line = paintHandler.getPaintLineOnScreen(paintEvent.getPaintLine(), scale, imageWidth, imageHeight);
                penView.drawFromServer(line, false, null);
                break;
            case 19:
                penView.revokeOneStepFromServer(paintEvent.getIndex());
                break;
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int layoutW = right - left;
        int layoutH = bottom - top;
        // For example, a 1080x1920 layout that was already recorded as 1080x1920 returns here,
        // while any change in size refits the pen view.
        if (displayWidth > 0 && displayHeight > 0 && displayWidth == layoutW && displayHeight == layoutH) {
            return;
        }
        displayWidth = layoutW;
        displayHeight = layoutH;
        changePenViewShowSize();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateUploadResult(SlideResourceUploadEvent SlideResourceUploadEvent) {
        Utils.debugFormat("CallSceneResource updateUploadResult page %d", SlideResourceUploadEvent.getData().getPageNumber());
        SlideSceneResource newResource = SlideResourceUploadEvent.getData();
        // Upload events for other pages are ignored; only a resource equal to this page's current
        // resource is handled.
        if (newResource == null || !newResource.equals(slideSceneHandler.getOneResourceByPage(page))) {
            return;
        }

        showProgressView(false);
        // An empty URL after upload means the upload did not give a link, so the retry view
        // appears and drawing is turned off.
        if (TextUtils.isEmpty(newResource.getUrl())) {
            showFailView(true);
            penView.setDrawEnable(false);
        } else {
            showFailView(false);
        }
    }
}
