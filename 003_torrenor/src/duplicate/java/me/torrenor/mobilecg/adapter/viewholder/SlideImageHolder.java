/*
 * Shows one slide page's image with a PenView drawing layer over it, and passes strokes and
 * revokes between that layer and the paint handler. Create it with build, which inflates the
 * layout and finds the views, then call bind. bind loads the image: the local compressed copy for
 * the user who started the scene, or the remote URL for everyone else. The image view's callbacks
 * record image and display sizes, and changePenViewShowSize uses them to fit the pen layer to the
 * drawn image and derive scale. Incoming paint events are drawn only when they match the current
 * scene and page, and are saved otherwise.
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

/**
 * Acts as the image-state callback, the pen callback and the layout listener of its own image
 * view.
 */
public class SlideImageHolder extends RelativeLayout implements ImageStateCallback, PenView.PenCallback,
		View.OnLayoutChangeListener {

	PhotoView imgPreview;
    ProgressBar pbarLoading;
	TextView btnRetry;
	RelativeLayout rlLoading;
	View viewUploadingBackground;
	RelativeLayout rlLoadFail;
	PenView penView;
	IFile fileUtils;
	IPaintHandler paintHandler;

	ISystemStatus systemStatus;
	IEventSender eventSender;
	ISlideSceneHandler slideSceneHandler;
	/**
	 * Kept so that changePenViewShowSize can reapply the drawing permission after each resize.
	 */
	private boolean canDraw = false;
	private boolean isLoading = false;
	/**
	 * Set only in onSuccess and never cleared here, so it stays true across later reloads.
	 */
	private boolean isLoaded = false;
	private SlideSceneResource previousResource;
	/**
	 * Guards against inflating the layout twice if onFinishInflate runs more than once.
	 */
	private boolean alreadyInflated_ = false;
	private int page;
	private boolean isStartByMe;
	private boolean isGroupChat;
	/**
	 * The image sizes are reset to zero at the start of each load, and onUp and handlePaintEvent_
	 * do nothing while either is zero.
	 */
	private int imageWidth;
	private int imageHeight;
	private int displayWidth;
	private int displayHeight;
	/**
	 * Image pixels per displayed pixel, computed in changePenViewShowSize; it stays 1 until both
	 * sizes are known.
	 */
	private float scale = 1f;

	public SlideImageHolder(Context context) {
        super(context);
		isLoading = false;
		init_();
	}

	/**
	 * Use this instead of the bare constructor, because the view fields are only looked up in
	 * onFinishInflate.
	 */
	public static SlideImageHolder build(Context context) {
		SlideImageHolder instance = new SlideImageHolder(context);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		// 只加载一次布局
		if(!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.solrofen_slide_img_preview, this);
		}
		super.onFinishInflate();
		// Runs on every call, so the views are looked up again and the retry listener is set
		// again.
		onViewChanged(this);
	}

	private void init_() {
		fileUtils = FileUtils.getInstance_(getContext());
		systemStatus = SystemStatus.getInstance_();
		eventSender = EventSender.getInstance_();
		paintHandler = PaintHandler.getInstance_(getContext());
		slideSceneHandler = SlideSceneHandler.getInstance_(getContext());
	}

	/**
	 * A view that is missing from the layout leaves its field null, and only btnRetry is checked
	 * for null.
	 */
	public void onViewChanged(View hasViews) {
		btnRetry = (TextView) hasViews.findViewById(R.id.btn_retry);
		rlLoading = (RelativeLayout) hasViews.findViewById(R.id.rl_loading);
		pbarLoading = (ProgressBar) hasViews.findViewById(R.id.pbar_loading);
		imgPreview = (PhotoView) hasViews.findViewById(R.id.img_preview);
		viewUploadingBackground = hasViews.findViewById(R.id.view_uploading_background);
		rlLoadFail = (RelativeLayout) hasViews.findViewById(R.id.rl_load_fail);
		penView = (PenView) hasViews.findViewById(R.id.pen_view);
		if(btnRetry != null) {
			btnRetry.setOnClickListener(view -> downloadClick());
		}
	}

//------------------------------------------------------------------------------
//---------------------------	Bind data	--------------------------------------
//------------------------------------------------------------------------------

	public void bind(int page, boolean isStartByMe, boolean isGroupChat) {
		Utils.debugFormat("SlideImageHolder bind : %s, %s, %s", page, isStartByMe, isGroupChat);
		this.page = page;
		this.isStartByMe = isStartByMe;
        this.isGroupChat = isGroupChat;
		penView.setPenCallback(this);
		penView.setPage(page);
        loadImage();

		// Registers this holder with the event sender, which updateUploadResult relies on;
		// onDetachedFromWindow undoes it.
		eventSender.register(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if( null != imgPreview ) {
			imgPreview.removeOnLayoutChangeListener(this);
		}
		// 去掉注册
		eventSender.unregister(this);
	}

//------------------------------------------------------------------------------
//---------------------------	Load image	--------------------------------------
//------------------------------------------------------------------------------

	private void loadImage() {
		SlideSceneResource sceneResource = slideSceneHandler.getOneResourceByPage(page);
		// 如果已经拿到了相同的图片，并且初始化完了，就不用再次从网络加载了
		if(isLoaded && !isStartByMe && hasSameResourceImage(sceneResource, previousResource)) {
			if(isLoaded) {
				changePenViewShowSize();
			}
			return;
		}

		// Clearing the sizes blocks sending and drawing strokes until onSuccess reports the new
		// image.
		imageWidth = 0;
		imageHeight = 0;
		showFailView(false);
		isLoading = true;
		Utils.debugFormat("CallSceneResource path %s, url %s, page %d",
			sceneResource.getPath(), sceneResource.getUrl(), page);
		imgPreview.setImageStateCallback(this);
		imgPreview.addOnLayoutChangeListener(this);
		// The starter uploads the resource in the background if it is not ready, and sees the
		// local compressed image without a progress view; a viewer gets a progress view and the
		// network load.
		if(isStartByMe) {
			if(!sceneResource.isResourceReady()) {
				uploadResource(sceneResource, false);
			}
			loadCompressImage(sceneResource);
		} else {
			showProgressView(true);
			loadImageFromNet(sceneResource);
		}
	}

	private boolean hasSameResourceImage(SlideSceneResource currentResource,
										 SlideSceneResource previousResource) {
		// 如果任一张图片没有URL，无法共用缓存图片
		if(TextUtils.isEmpty(currentResource.getUrl())) {
			return false;
		} else if(null == previousResource || TextUtils.isEmpty(previousResource.getUrl())) {
			return false;
		} else {
			return currentResource.getUrl().equals(previousResource.getUrl());
		}
	}

	/**
	 * getCompressPath runs on a calculation thread, and the load itself is then posted back to the
	 * UI thread through loadImage(String).
	 */
	void loadCompressImage(SlideSceneResource sceneResource) {
		BackgroundExecutor.execute(() -> loadCompressImage_(sceneResource),
				BackgroundExecutor.ThreadType.CALCULATION);
	}

	void loadCompressImage_(SlideSceneResource sceneResource) {
		String imagePath = sceneResource.getCompressPath();
		loadImage(imagePath);
	}

	void loadImage(String imagePath) {
		UiThreadExecutor.runTask(() -> loadImage_(imagePath));
	}

	void loadImage_(String imagePath) {
		Utils.debugFormat("CallSceneResource loadImage %s", imagePath);
		// Before the first layout, width and height are 0, so no resize hint is passed.
		ResizeOptions resizeOption = getWidth() > 0 && getHeight() > 0 ?
				new ResizeOptions(getWidth(), getHeight()):null;
		imgPreview.load(imagePath, resizeOption);
	}

	/**
	 * The upload runs on a network thread, and isForce is passed to uploadFile unchanged.
	 */
	void uploadResource(SlideSceneResource sceneResource, boolean isForce) {
		BackgroundExecutor.execute(() -> uploadResource_(sceneResource, isForce),
				BackgroundExecutor.ThreadType.NETWORK);
	}

	void uploadResource_(SlideSceneResource sceneResource, boolean isForce) {
		sceneResource.uploadFile(isForce);
	}

	private void loadImageFromNet(SlideSceneResource resource) {
		String url = getUrl(resource);
		// Stored as soon as the load starts, for the same-URL check in the next loadImage.
		previousResource = resource;
		ResizeOptions resizeOption = getWidth() > 0 && getHeight() > 0 ?
				new ResizeOptions(getWidth(), getHeight()) : null;
        imgPreview.load(url, resizeOption);
	}

	private String getUrl(SlideSceneResource sceneResource) {
		// A null resource gives an empty URL.
		return null == sceneResource ? "" : sceneResource.getUrl();
	}

	private String getCid() {
		// In a group chat this uses the group id, otherwise the single chat id.
		return isGroupChat ?
            systemStatus.getChattingGroup() : systemStatus.getChatting();
	}

	private String getSceneId() {
		String currentSceneId = slideSceneHandler.getSceneId();
		return null == currentSceneId ? "" : currentSceneId;
	}

	/**
	 * Returns 0 when no resource exists for this holder's page.
	 */
	private int getPageNumber() {
		SlideSceneResource sceneResource = slideSceneHandler.getOneResourceByPage(page);
		return null == sceneResource ? 0 : sceneResource.getPageNumber();
	}

	public float getScale() {
		return this.scale;
	}

//------------------------------------------------------------------------------
//---------------------------	Image state	----------------------------------------
//------------------------------------------------------------------------------

	@Override
	public void onFailure() {
		Utils.debugFormat("CallSceneResource load image fail page %d", page);
		// isLoaded keeps its old value here, so only onSuccess changes it.
		isLoading = false;
		// 如果是自己的场景的话不用报错
		if(!isStartByMe) {
			showProgressView(false);
			showFailView(true);
		}
	}

	/**
	 * The retry text depends on the role, upload for the starter and download otherwise, but the
	 * click always runs loadImage.
	 */
	private void showFailView(boolean show) {
		rlLoadFail.setVisibility(show ? VISIBLE : GONE);
		if(show) {
			btnRetry.setText(isStartByMe ? R.string.solrofen_retry_upload : R.string.solrofen_retry_download);
		}
	}

	@Override
	public void onSuccess(int displayWidth, int displayHeight, int imageWidth, int imageHeight) {
		isLoading = false;
		isLoaded = true;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;
		changePenViewShowSize();
		if(!isStartByMe) {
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
		if(displayHeight > 0 && displayWidth > 0 && imageWidth > 0 && imageHeight > 0) {
			// Width fill when the image is relatively wider than the display. For example, image
			// 2000x1000 on display 1080x1920 gives a ratio of 2.0, which is at least 0.5625.
			boolean isWidthFill = imageWidth * 1.0f / imageHeight >= displayWidth * 1.0f / displayHeight;
			// In that example scale = 2000/1080 ≈ 1.852. For an image of 1000x2000 on the same
			// display the ratio is 0.5, so the height fills and scale = 2000/1920 ≈ 1.042.
			scale = isWidthFill ? imageWidth * 1.0f / displayWidth : imageHeight * 1.0f / displayHeight;
			float imageScale = imageWidth * 1.0f / imageHeight;
			RelativeLayout.LayoutParams layoutParams =
					(LayoutParams) penView.getLayoutParams();
			// The pen layer matches the drawn image: 1080x540 in the width-fill example, and
			// (int)(1920*0.5)=960 by 1920 in the height-fill one.
			layoutParams.width = isWidthFill ? displayWidth : (int) ((displayHeight) * imageScale);
			layoutParams.height = isWidthFill ?
					(int) (displayWidth / imageScale) : displayHeight;
            Utils.debugFormat("changePenViewShowSize page:%d display:%d*%d,image:%d*%d layout:%d*%d",
                    page, displayWidth, displayHeight, imageWidth, imageHeight, layoutParams.width,
                    layoutParams.height);
			penView.setLayoutParams(layoutParams);
            // Reapplies canDraw, so a refit after updateUploadResult disabled drawing turns it
            // back on whenever canDraw is true.
            penView.setDrawEnable(canDraw);
			penView.setScale(scale);
			penView.setImageWidth(imageWidth);
			penView.setImageHeight(imageHeight);
            penView.refreshAll();
		}
	}

	/**
	 * The uploading background is shown only for the starter; viewers always have it hidden.
	 */
	private void showProgressView(boolean isShow) {
		rlLoading.setVisibility(isShow ? VISIBLE : GONE);
        pbarLoading.setVisibility(isShow ? VISIBLE : GONE);
		if(isStartByMe) {
			viewUploadingBackground.setVisibility(isShow ? VISIBLE : GONE);
		} else {
			viewUploadingBackground.setVisibility(GONE);
		}
	}

	/**
	 * The retry button's action: hides the fail view and runs the full loadImage path again.
	 */
	void downloadClick() {
		showFailView(false);
		loadImage();
	}

//------------------------------------------------------------------------------
//---------------------------	Pen window	----------------------------------------
//------------------------------------------------------------------------------

	@Override
	public void onDown() {
	}

	@Override
	public void onUp(PaintLine line) {
		// A stroke is sent only with a chat id, a scene id, at least two points that are not all
		// the same, and known image sizes; it is first mapped from screen to image coordinates
		// with scale.
		String cid = getCid();
		String sceneId = getSceneId();
		int pageNumber = getPageNumber();
		if(Utils.isNull(cid) || Utils.isNull(sceneId) || pageNumber == -1) {
			return;
		}
		if(null == line || null == line.getPoints() || line.getPointsSize() < 2) {
			return;
		}
		if(imageWidth == 0 || imageHeight == 0) {
			return;
		}
		if(isAllInOnePoint(line)) {
			return;
		}
		PaintLine drawLine = paintHandler.getPaintLineOnImage(line, scale);
        paintHandler.sendPaintLine(cid, sceneId, pageNumber, imageWidth, imageHeight, drawLine);
	}

	/**
	 * Returns true for fewer than two points. For example, points (5,5),(5,5) give true, while
	 * (5,5),(6,5) give false at the second point.
	 */
	private boolean isAllInOnePoint(PaintLine line) {
		if(null == line || line.getPointsSize() < 2) {
			return true;
		}
        boolean inOne = true;
		int mX = line.getOnePoint(0).x;
		int mY = line.getOnePoint(0).y;
		for(Point point : line.getPoints()) {
			if(point.x != mX || point.y != mY) {
                inOne = false;
				break;
			}
		}
		return inOne;
	}

	@Override
	public void onMove(float x, float y) {

	}

	@Override
	public void onRevoke(int index) {
		// Sends the revoke of stroke index to the server under the same id checks as onUp.
		String cid = getCid();
		String sceneId = getSceneId();
		int pageNumber = getPageNumber();
		if(Utils.isNull(cid) || Utils.isNull(sceneId) || pageNumber == -1) {
			return;
		}
        paintHandler.revokeOneLine(cid, sceneId, pageNumber, index);
	}

	@Override
	public void onRedo(int index) {

	}

	/**
	 * Undoes the last stroke in the pen view only; nothing is sent from here.
	 */
	public void revokeOneStep() {
		penView.revokeOneStepLocal();
	}

	/**
	 * Stored as well as applied, so later resizes keep the setting.
	 */
	public void setDrawEnable(boolean enable) {
		this.canDraw = enable;
		penView.setDrawEnable(canDraw);
	}

//------------------------------------------------------------------------------
//---------------------------	Handle event	----------------------------------------
//------------------------------------------------------------------------------

	public void handlePaintEvent(final PaintEvent paintEvent) {
		// Posts the work to the UI thread, because it changes the pen view.
		UiThreadExecutor.runTask(() -> handlePaintEvent_(paintEvent));
	}

	void handlePaintEvent_(final PaintEvent paintEvent) {
		// This local shadows the page field; it is the event's page and is compared with the
		// resource's page number.
		final int page = paintEvent.getPage();
		final int sceneIdHash = paintEvent.getSceneIdMd5Hash();
		Utils.debug("PaintDebug SlideImageHolder handlePaintEvent");
		// 第一步，如果确实需要保存的事件，就直接保存
		if(page != getPageNumber() ||
				sceneIdHash != Utils.getMD5Hash(getSceneId()) ||
				null == penView ||
				null == penView.getPaint() ||
				penView.getVisibility() == GONE ||
				imageHeight == 0 ||
				imageWidth == 0) {
			Utils.debug("PaintDebug SlideImageHolder save directly");
			paintHandler.savePaintEvent(paintEvent);
			return;
		}

		final int type = paintEvent.getType();
		Utils.debugFormat("PaintDebug SlideImageHolder type %d, index %d", type, paintEvent.getIndex());
		// Only types 18 and 19 act; any other type is ignored.
		switch(type) {
			// 画线
			case 18:
				// Converts the line from image to screen coordinates using scale and the image
				// size.
				PaintLine line = paintHandler.getPaintLineOnScreen(
						paintEvent.getPaintLine(), scale, imageWidth, imageHeight);
				penView.drawFromServer(line, false, null);
				break;
			// 撤销
			case 19:
				penView.revokeOneStepFromServer(paintEvent.getIndex());
				break;
		}
	}

	@Override
	public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Listens to the image view, added in loadImage. For example, a repeated 1080x1920 layout
		// returns early; any other size is stored and the pen layer is refitted.
		int width = right - left;
		int height = bottom - top;
		if(displayWidth > 0 && displayHeight > 0
				&& displayWidth == width && displayHeight == height) {
			return;
		}
		this.displayWidth = width;
		this.displayHeight = height;
		changePenViewShowSize();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void updateUploadResult(SlideResourceUploadEvent slideResourceUploadEvent) {
		Utils.debugFormat("CallSceneResource updateUploadResult page %d",
				null == slideResourceUploadEvent.getData() ? -1 : slideResourceUploadEvent.getData().getPageNumber());
		final SlideSceneResource resource = slideResourceUploadEvent.getData();
		if(resource != null && resource.equals(slideSceneHandler.getOneResourceByPage(page))) {
			showProgressView(false);
			if(TextUtils.isEmpty(resource.getUrl())) {
				showFailView(true);
				penView.setDrawEnable(false);
			} else {
				showFailView(false);
			}
		}
	}
}
