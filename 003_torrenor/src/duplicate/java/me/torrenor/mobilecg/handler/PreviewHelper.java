/*
 * Draws local and remote call video into GL YUV frames and works out the rectangles those frames
 * occupy. getInstance_ wires in config, system status and image utilities, and wraps the given
 * view in an IAbstractLivePreview proxy that an avatar download calls back into. For each side,
 * showLastFrame chooses whether to blur, draw the stored last frame or fall back to the avatar,
 * then requests one GL render. checkVideoSize and correctRect turn a frame's rotated size into a
 * centered rectangle that fits the container and keeps the aspect ratio. The other methods compare
 * or copy frame metadata, start flip animations and compute an integer aspect value.
 */
package me.torrenor.mobilecg.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;

import java.io.File;

import me.torrenor.mobilecg.activity.view.interfaces.IAbstractLivePreview;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.gameengine.opengl.GLBaseView;
import me.torrenor.mobilecg.gameengine.opengl.GLFlipAnimation;
import me.torrenor.mobilecg.gameengine.opengl.GLYUVVideoFrame;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IPreviewHelper;
import me.torrenor.mobilecg.handler.interfaces.ISystemStatus;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.ReflectInterfaceProxy;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IImageUtils;
import me.torrenor.voip.VoipImage;

public class PreviewHelper implements IPreviewHelper {

	private Context context;

	private Object view;

	IAbstractLivePreview livePreview;

	IConfig configHandler;

	ISystemStatus systemStatus;

	IImageUtils imageUtils;

	private boolean getMyLastFrame;
	private boolean getPeerLastFrame;

	private PreviewHelper(Context context, Object view) {
		this.context = context;
		this.view = view;
		// init_ runs inside the constructor, so every instance returned by getInstance_ already
		// has its collaborators and its proxy set.
		init_();
	}

	/**
	 * Each call builds a new instance, and nothing is cached.
	 */
	public static PreviewHelper getInstance_(Context context, Object view) {
		return new PreviewHelper(context, view);
	}

	private void init_() {
		init();
		// The view is held as a plain Object and adapted to IAbstractLivePreview by reflection;
		// checkAvatar's download callback reaches the view only through this proxy.
		livePreview = (IAbstractLivePreview) ReflectInterfaceProxy.newInstance(IAbstractLivePreview.class, view);
	}

	void init() {
		configHandler = ConfigHandler.getInstance_(context);
		systemStatus = SystemStatus.getInstance_();
		imageUtils = ImageUtils.getInstance_(context);
	}

	/**
	 * 显示最后一帧图像
	 */
	@Override
	public void showLastFrame(final GLSurfaceView glSurfaceView, GLYUVVideoFrame myPlainVideo, GLYUVVideoFrame peerPlainVideo) {

			if (myPlainVideo != null) {
				// The local side uses the configured avatar URL and the local camera state, and
				// takes its last frame from systemStatus.
				showLastFrame(myPlainVideo, systemStatus.getLastFrame(), CallState.getInstance().isMyCameraOpen(), true, configHandler.getAvatarUrl());
			}
			if (peerPlainVideo != null) {
				showLastFrame(peerPlainVideo, systemStatus.getLastPeerFrame(), CallState.getInstance().isPeerCameraOpen(), false, CallState.getInstance().getPeerAvatar());
			}
		// One render request covers both frames, and it is issued even when both frames are null.
		glSurfaceView.requestRender();
	}

	/**
	 * A blur rect of 0,0,1,1 is set when the camera is off, when there is no stored frame, or when
	 * the frame is the peer's and the connection is bad; 0,0,0,0 is set only when none of these
	 * apply.
	 */
	private void showLastFrame(GLYUVVideoFrame videoFrame, VoipImage lastImage, boolean camerOpen, boolean isMine, String avatarUrl) {
		if (!camerOpen) {
			videoFrame.setBlurRect(0, 0, 1, 1);
			showAvatar(videoFrame, avatarUrl, null, isMine);
		} else {
			if (lastImage != null) {
				if (!isMine && CallState.getInstance().isConnBad()) {
					videoFrame.setBlurRect(0, 0, 1, 1);
				} else {
					videoFrame.setBlurRect(0, 0, 0, 0);
				}
			} else {
				videoFrame.setBlurRect(0, 0, 1, 1);
			}

			// With the camera on but no stored frame, lastImage is null, so showAvatar still falls
			// back to the avatar.
			showAvatar(videoFrame, avatarUrl, lastImage, isMine);
		}
	}

	private void showAvatar(GLYUVVideoFrame videoFrame, String avatarUrl, VoipImage lastImage, boolean isMine) {
		if (lastImage == null) {//只展示头像
			showBlurAvatar(videoFrame, avatarUrl);
		} else {
			// The last argument is 0 for a front camera frame and 1 otherwise.
			videoFrame.render(lastImage, isMine, lastImage.rotation, lastImage.isFrontCamera ? 0 : 1);
		}
	}

	/**
	 * 只对头像进行模糊
	 */
	@Override
	public void showBlurAvatar(final GLYUVVideoFrame myFrame, final String url) {
		// The avatar is rendered at once from whatever convertImageToVoipImage returns; if the
		// cached file was missing, the download callback redraws the frame later through
		// livePreview.
		checkAvatar(url, myFrame);
		myFrame.render(imageUtils.convertImageToVoipImage(url), false, 0, 0);
	}

	/**
	 * 检查头像文件，如果没有则进行异步加载
	 */
	private void checkAvatar(final String url, final GLYUVVideoFrame videoFrame){
		// Whether a download is needed depends on the cache file name derived from the URL; if
		// that file exists, the method returns early and no callback is made.
		File imgFie = new File(imageUtils.getFrescoImageCacheFileName(url));
		if(imgFie.exists()){
			return;
		}
		imageUtils.getBitmapByUrl(url, 0, 0, new IImageUtils.BitmapSetter() {
			@Override
			public void setBitmap(String loadedUrl, Bitmap bitmap) {
				Utils.debug("CheckAvatar load avatar");
				// The original url is passed, not loadedUrl, so the same frame is redrawn with the
				// avatar it asked for.
				livePreview.showLastFrame(videoFrame, url);
			}
		});
	}


	@Override
	public void render(final GLSurfaceView glSurfaceView, final GLYUVVideoFrame yuvView, VoipImage data, boolean myVideo, boolean forceRefresh) {
		// Only yuvView is null-checked; data is read for its rotation and camera facing, so
		// callers must pass a non-null image.
		if (yuvView != null) {
				yuvView.render(data, myVideo, data.rotation, data.isFrontCamera ? 0 : 1);
		}
	}


	@Override
	public Rect checkVideoSize(VoipImage voipImage, Rect containerRect, Rect lastRect, boolean forceFullScreen) {
		// With no current image and no previous rect there is no size to fit, so the whole
		// container is returned.
		if (voipImage == null && lastRect == null) {
			return containerRect;
		}

		// A null image falls back to the size of lastRect, which keeps the previous proportions.
		int width = voipImage == null ? lastRect.width() : getVideoWidth(voipImage);
		int height = voipImage == null ? lastRect.height() : getVideoHeight(voipImage);

		Rect newRect = getVideoRect(width, height, containerRect, forceFullScreen);
		return newRect;
	}

	@Override
	public int getVideoWidth(VoipImage voipImage) {
		// Rotations 0 and 2 keep the raw width; any other value swaps width and height, so a
		// 640x480 frame at rotation 1 reports a width of 480.
		return (voipImage.rotation == 0 || voipImage.rotation == 2) ? voipImage.width : voipImage.height;
	}

	@Override
	public int getVideoHeight(VoipImage voipImage) {
		return (voipImage.rotation == 0 || voipImage.rotation == 2) ? voipImage.height : voipImage.width;
	}

	/**
	 * 非全屏模式只用修正该矩形即可，如果是全屏模式需根据具体的比例（对比高和宽）来确定是否返回预览框
	 */
	private Rect getVideoRect(int videoWidth, int videoHeight, Rect containerRect, boolean forceFullScreen) {
		//横向、竖向是否非常接近1，即接近正方形
		float ratioWidth = containerRect.width() * 1.0f / videoWidth;
		float ratioHeight = containerRect.height() * 1.0f / videoHeight;
		//如果是强制全屏并且比例在0.6~1.4之间则直接返回Container
		if (forceFullScreen && ratioHeight / ratioWidth > 0.6f && ratioHeight / ratioWidth < 1.4f) {
			return containerRect;
		} else {
			return correctRect(videoWidth, videoHeight, containerRect);
		}
	}

	@Override
	public Rect correctRect(int videoWidth, int videoHeight, Rect containerRect) {
		//获取视频矩形，和容器相比较
		float ratioWidth = containerRect.width() * 1.0f / videoWidth;
		float ratioHeight = containerRect.height() * 1.0f / videoHeight;
		// The video is scaled by the smaller factor so it fits inside the container. For a
		// 1000x500 container at 0,0 and a 400x400 video, the factors are 2.5 and 1.25, which gives
		// 500x500, left 250, right 750, top 0 and bottom 500.
		if (ratioWidth > ratioHeight) {
			videoWidth = (int) (ratioHeight * videoWidth);
			videoHeight = containerRect.height();
		} else {
			videoHeight = (int) (ratioWidth * videoHeight);
			videoWidth = containerRect.width();
		}

		// Right and bottom subtract the same integer half-margin from the far edge. With an odd
		// leftover the rect grows by one pixel: a width of 501 in 1000 gives a margin of 249,
		// which yields 249 to 751.
		int left = containerRect.left + (containerRect.width() - videoWidth) / 2;
		int right = containerRect.left + containerRect.width() - (containerRect.width() - videoWidth) / 2;
		int top = containerRect.top + (containerRect.height() - videoHeight) / 2;
		int bottom = containerRect.top + containerRect.height() - (containerRect.height() - videoHeight) / 2;
		return new Rect(left, top, right, bottom);
	}

	@Override
	public boolean voipImageEquals(VoipImage a, VoipImage b) {
		if (a != null && b != null) {
			// Only size, rotation and facing are compared, the same fields copyVoipImage copies.
			// If either argument is null the result is false, even when both are null.
			return a.width == b.width && a.height == b.height && a.rotation == b.rotation && a.isFrontCamera == b.isFrontCamera;
		} else {
			return false;
		}
	}

	@Override
	public void copyVoipImage(VoipImage src, VoipImage target) {
		// target must be non-null and is changed in place; only these four metadata fields are
		// copied.
		target.width = src.width;
		target.height = src.height;
		target.rotation = src.rotation;
		target.isFrontCamera = src.isFrontCamera;
	}

	@Override
	public void playFlipAnimator(GLBaseView[] views, GLFlipAnimation.CallBack callBack) {
		for (GLBaseView glBaseView : views) {
			// Each view gets its own 600 ms animation object, and all of them share the one
			// callback instance.
			GLFlipAnimation flipAnimation = new GLFlipAnimation(1, 600L, callBack);
			flipAnimation.setIsRecoveryAtEnd(true);
			glBaseView.startGLAnimation(flipAnimation);
		}
	}

	@Override
	public int getAspect(int width, int height) {
		// A zero width or height returns the fixed value 1513 instead of dividing by zero.
		// Otherwise the result is integer math, so 1280x720 gives 1024*720/1280 = 576.
		if (width == 0 || height == 0) {
			return 1513;
		} else {
			return 1024 * height / width;
		}
	}
}
