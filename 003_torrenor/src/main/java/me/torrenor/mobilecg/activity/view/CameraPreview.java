/*
 * Shows the local camera preview in a GLSurfaceView by drawing each camera frame into one
 * full-surface YUV video frame on a shared GL renderer. showPreview adds the surface view to its
 * container and installs a renderer listener; when the surface reports its size, that listener
 * rebuilds the frame at that size. Camera frames arrive through onVoipPreviewDataCallback while
 * this object is registered with CameraHandler, and they are drawn only once the frame exists.
 * Registration is added by showPreview, startPreview and addView and removed by stopPreview and
 * removeView, and reset drops the frame so incoming data is skipped until the next surface change.
 */
package me.torrenor.mobilecg.activity.view;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.activity.view.interfaces.ICameraPreview;
import me.torrenor.mobilecg.activity.view.interfaces.ICameraPreviewData;
import me.torrenor.mobilecg.gameengine.opengl.GLBaseRenderer;
import me.torrenor.mobilecg.gameengine.opengl.GLYUVVideoFrame;
import me.torrenor.mobilecg.handler.CameraHandler;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.util.FileHandler;
import me.torrenor.mobilecg.handler.PreviewHelper;
import me.torrenor.mobilecg.handler.SystemStatus;
import me.torrenor.mobilecg.handler.VoipAndroidManager;
import me.torrenor.mobilecg.handler.interfaces.ICameraVoipDataCallback;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.handler.interfaces.IPreviewHelper;
import me.torrenor.mobilecg.handler.interfaces.ISystemStatus;
import me.torrenor.mobilecg.handler.interfaces.IVoipAndroidManager;
import me.torrenor.mobilecg.util.DialogHandle;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IDialogHandle;
import me.torrenor.mobilecg.util.interfaces.IImageUtils;
import me.torrenor.voip.VoipAndroid;
import me.torrenor.voip.VoipImage;

/**
 * Registered with CameraHandler as its frame callback while the preview is active, so the frame
 * callbacks below run whenever the camera delivers data.
 */
public class CameraPreview implements ICameraPreview, ICameraVoipDataCallback {

	Context context;

	CameraHandler cameraHandler;

	IImageUtils imageUtils;

	IFileHandler fileHandler;

	ISystemStatus systemStatus;

	IVoipAndroidManager voipAndroidManager;

	IDialogHandle dialogHandle;

	IConfig config;

	IPreviewHelper previewHelper;

	MainApp app;

	/**
	 * Passed to every frame built in showBigVideo; nothing shown here changes it from 0.
	 */
	private int yuvType = 0;

	ViewGroup container;

	GLYUVVideoFrame bigVideo;

	private GLBaseRenderer videoRenderer;

	private GLSurfaceView glsPreview;

	/** current surface size */
	int surfaceWidth = 0, surfaceHeight = 0;

	/**
	 * Cleared by reset and set after the frame is rebuilt on a surface size change.
	 */
	boolean initialized = false;

	/**
	 * The constructor is private, so instances come only from getInstance_, which builds a new,
	 * separate preview on every call.
	 */
	private CameraPreview(Context context) {
		this.context = context;
		init_();
	}

	public static CameraPreview getInstance_(Context context) {
		return new CameraPreview(context);
	}

	private void init_() {
		this.app = MainApp.getInstance();
		init();
	}

	void init() {
		config = ConfigHandler.getInstance_(context);
		voipAndroidManager = VoipAndroidManager.getInstance_(context);
		fileHandler = FileHandler.getInstance_(context);
		systemStatus = SystemStatus.getInstance_();
		cameraHandler = CameraHandler.getInstance_(context);
		imageUtils = ImageUtils.getInstance_(context);
		dialogHandle = DialogHandle.getInstance_();
		// previewHelper is given this object, so the helper is tied to this preview.
		previewHelper = PreviewHelper.getInstance_(context, this);
	}

	@Override
	public void showPreview(ViewGroup container, GLBaseRenderer videoRenderer, GLSurfaceView preview) {
		// Runs before the fields below are reassigned, so it clears the previously stored
		// renderer, if any.
		reset();
		voipAndroidManager.setLocalVideo(VoipAndroid.WindowSizeLevel.LARGE, -1);
		videoRenderer.setListener(new GLBaseRenderer.StateListener() {

			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {

			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				surfaceWidth = width;
				surfaceHeight = height;
				reset();
				Utils.debug("CameraPreview onSurfaceChanged");
				initPreview(surfaceWidth, surfaceHeight);
				initialized = true;
			}

			@Override
			public void onDrawFrame(GL10 gl) {

			}

			@Override
			public void onDestroyed() {

			}
		});
		Utils.debugFormat("CameraPreview ---------> %s", cameraHandler.getCameraStatus());
		this.container = container;
		this.glsPreview = preview;
		this.videoRenderer = videoRenderer;
		// Index 0 places the GL surface behind the container's existing children.
		container.addView(this.glsPreview, 0);
		cameraHandler.addListener(this);
	}

	@Override
	public ICameraPreview stopPreview() {
		cameraHandler.removeListener(this);
		return this;
	}

	/**
	 * With bigVideo null, onVoipPreviewDataCallback, turnOff, turnOn and setVideoAlpha do nothing
	 * to a frame until showBigVideo creates one again.
	 */
	public void reset() {
		initialized = false;
		if (videoRenderer != null) {
			videoRenderer.clear(false);
		}
		bigVideo = null;
	}

	@Override
	public void repaint() {
	}

	@Override
	public void end() {
	}

	float alpha = 1.0f;

	private void initPreview(int width, int height) {
		Utils.debug("CameraPreview initPreview" + Thread.currentThread().getId());
		reset();
		videoRenderer.clear(false);
		showBigVideo(width, height);
	}

	/**
	 * The frame and its rect are sized from the stored surfaceWidth and surfaceHeight. For
	 * example, a 1080x1920 surface gives Rect(0, 0, 1080, 1920).
	 */
	private void showBigVideo(int width, int height) {
		// init big video
		bigVideo = new GLYUVVideoFrame(videoRenderer, surfaceWidth, surfaceHeight, new Rect(0, 0, surfaceWidth,
				surfaceHeight), yuvType);
		bigVideo.addToRenderer(videoRenderer);
		bigVideo.setHasVideo(true);

		videoRenderer.bringViewToTop(bigVideo.getView()[0]);
		// Reapplies the stored videoAlpha, so a value set while no frame existed still takes
		// effect. For example, setVideoAlpha(0.5f) before the surface is ready stores 0.5, and the
		// new frame gets 0.5 here.
		setVideoAlpha(videoAlpha);
	}

	@Override
	public void destroy() {
		// An exception while stopping or requesting a render is only logged, so destroy never
		// throws to its caller.
		try {
			if (videoRenderer != null) {
				videoRenderer.stop();
			}
			if (glsPreview != null) {
				glsPreview.requestRender();
			}
		} catch (Exception e) {
			Utils.debugFormat("CameraPreview destroy %s", e.getMessage());
		}
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void addView() {
		Utils.debug("CameraPreview addView");
		cameraHandler.addListener(this);
	}

	@Override
	public void removeView() {
		Utils.debug("CameraPreview removeView");
		cameraHandler.removeListener(this);
	}

	@Override
	public void onVoipPreviewDataCallback(VoipImage lastFrame) {
		// Camera frames that arrive before the surface size is known or after a reset are dropped,
		// since there is no frame to draw into.
		if (bigVideo != null) {
			previewHelper.render(glsPreview, bigVideo, lastFrame, true, false);
			bigVideo.setHasVideo(true);
		}
	}

	@Override
	public void onVoipDecodedDataCallback(VoipImage out) {

	}

	@Override
	public void remoteVideoChanged(boolean videoOn) {

	}

	private ICameraPreviewData previewListener;

	@Override
	public ICameraPreview turnOff() {
		// Adjusts only the existing frame's blur rect; if no frame exists yet, the call has no
		// effect.
		if (bigVideo != null) {
			bigVideo.setBlurRect(0, 0, 1, 1);
		}
		return this;
	}

	@Override
	public ICameraPreview turnOn() {
		Utils.debug("CameraPreview trunon");
		if (bigVideo != null) {
			bigVideo.setActive(true);
		}
		return this;
	}

	@Override
	public ICameraPreview setPreviewListener(ICameraPreviewData previewListener) {
		this.previewListener = previewListener;
		return this;
	}

	@Override
	public ICameraPreview startPreview() {
		cameraHandler.addListener(this);
		return this;
	}

	/**
	 * INVISIBLE keeps the surface's place in the layout, unlike GONE. This must be called only
	 * after showPreview, which sets glsPreview.
	 */
	@Override
	public void setVisibility(boolean isCameraOn) {
		glsPreview.setVisibility(isCameraOn ? View.VISIBLE : View.INVISIBLE);
	}

	float videoAlpha = 1.0f;

	@Override
	public void setVideoAlpha(float alpha) {
		// The value is stored even when no frame exists, so showBigVideo can apply it later.
		videoAlpha = alpha;
		if (bigVideo != null) {
			bigVideo.setFrameAlpha(alpha);
		}
	}
}
