/*
 * Drives the OpenGL video tiles of a call. It decides what each YUV frame shows, either the last
 * camera frame or an avatar, blurred or not. It also fits video rectangles into a container,
 * compares and copies frame geometry, and starts flip animations. init obtains the config, system
 * status and image utilities, and the supplied view is wrapped by ReflectInterfaceProxy as
 * IAbstractLivePreview so that a finished avatar download can call back into it. Rotation values 0
 * and 2 keep width and height as captured; any other value swaps them.
 */
package me.torrenor.mobilecg.handler;

import android.content.Context;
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

    private Context context_;
    private Object view_;

    private PreviewHelper(Context context, Object view) {
        context_ = context;
        view_ = view;
        init_();
    }

    public static PreviewHelper getInstance_(Context context, Object view) {
        return new PreviewHelper(context, view);
    }

    /**
     * Collaborators are created once per instance. getInstance_ always builds a new helper, so
     * each view gets its own set.
     */
    private void init_() {
        init();
        livePreview = (IAbstractLivePreview)ReflectInterfaceProxy.newInstance( IAbstractLivePreview.class, view_);
    }

    IConfig configHandler;
    ISystemStatus systemStatus;
    IAbstractLivePreview livePreview;
    IImageUtils imageUtils;

    void init() {
        configHandler = ConfigHandler.getInstance_(context_);
        systemStatus = SystemStatus.getInstance_();
        imageUtils = ImageUtils.getInstance_(context_);
    }

    private boolean getPeerLastFrame = false;
    private boolean getMyLastFrame = false;
    /**
     * Only non-null frames are updated, and the surface is then asked to redraw once for both.
     */
    @Override
    public void showLastFrame(GLSurfaceView glSurfaceView,GLYUVVideoFrame myPlainVideo, GLYUVVideoFrame peerPlainVideo) {
        if (myPlainVideo != null) {
            showLastFrame(myPlainVideo, systemStatus.getLastFrame(), CallState.getInstance().isMyCameraOpen(), true, configHandler.getAvatarUrl());
        }
        if (peerPlainVideo != null) {
            showLastFrame(peerPlainVideo, systemStatus.getLastPeerFrame(), CallState.getInstance().isPeerCameraOpen(), false, CallState.getInstance().getPeerAvatar());
        }

        glSurfaceView.requestRender();
    }

    /**
     * The full rect (0,0,1,1) is set for an avatar, for an open camera with no frame, and for a
     * peer frame while the connection is bad. Only a last frame in any other case gets the empty
     * rect (0,0,0,0).
     */
    private void showLastFrame(GLYUVVideoFrame videoFrame, VoipImage lastImage, boolean camerOpen, boolean isMine, String avatarUrl){
        if (!camerOpen) {//Has not open camera, show avatar
            videoFrame.setBlurRect(0, 0, 1, 1);
            showAvatar(videoFrame,avatarUrl,null,isMine);
        } else {
            if (lastImage != null) {
                // Only the peer's frame reacts to a bad connection; the user's own frame is never
                // blurred on this path.
                if (!isMine && CallState.getInstance().isConnBad()) {
                    videoFrame.setBlurRect(0, 0, 1, 1);
                } else {//Has last frame
                    videoFrame.setBlurRect(0, 0, 0, 0);
                }
            } else {//Open camera and no frame
                videoFrame.setBlurRect(0, 0, 1, 1);
            }
            // With the camera open, showAvatar still draws the last frame when one exists and
            // falls back to the avatar only when lastImage is null.
            showAvatar(videoFrame,avatarUrl,lastImage,isMine);
        }
    }

    private void showAvatar(GLYUVVideoFrame videoFrame, String avatarUrl, VoipImage lastImage, boolean isMine){
        if (lastImage == null) {
            showBlurAvatar(videoFrame, avatarUrl);
        } else {
            // The last argument is 0 for a front-camera image and 1 otherwise.
            videoFrame.render(lastImage, isMine, lastImage.rotation, lastImage.isFrontCamera ? 0 : 1);
        }
    }

    @Override
    public void showBlurAvatar(GLYUVVideoFrame myFrame, String avatarUrl){
        // The cache check starts first, but rendering does not wait for it: whatever
        // convertImageToVoipImage returns for the URL is drawn at once, with isMine false and
        // rotation 0.
        checkAvatar(avatarUrl, myFrame);
        myFrame.render(imageUtils.convertImageToVoipImage(avatarUrl), false, 0, 0);
    }

    private void checkAvatar(String url, GLYUVVideoFrame videoFrame) {
        // If the image cache file already exists, nothing is fetched. Otherwise the bitmap is
        // loaded and the callback asks the live preview to redraw this frame with the same URL.
        if (new File(imageUtils.getFrescoImageCacheFileName(url)).exists())
            return;
        imageUtils.getBitmapByUrl(url, 0, 0, (loadedUrl, bitmap) -> {
            Utils.debug("CheckAvatar load avatar");
            livePreview.showLastFrame(videoFrame, url);
        });
    }

    @Override
    public void render(GLSurfaceView glSurfaceView,GLYUVVideoFrame yuvView, VoipImage data, boolean myVideo, boolean forceRefresh) {
        if (yuvView != null) {
            // data must be non-null whenever yuvView is, because its rotation and camera side are
            // read here.
            yuvView.render(data, myVideo, data.rotation, data.isFrontCamera ? 0 : 1);
        }
    }

    @Override
    public Rect checkVideoSize(VoipImage voipImage, Rect containerRect, Rect lastRect, boolean forceFullScreen) {
        // With no image, the size of the previous rect is fitted again; with neither an image nor
        // a previous rect, the container is returned unchanged.
        if (voipImage == null && lastRect == null)
            return containerRect;

        int width = voipImage == null ? lastRect.width() : getVideoWidth(voipImage);
        int height = voipImage == null ? lastRect.height() : getVideoHeight(voipImage);
        Rect newRect = getVideoRect(width, height, containerRect, forceFullScreen);
        return newRect;
    }

    @Override
    public  int getVideoWidth(VoipImage voipImage) {
        // For example, a 640x480 image at rotation 1 reports a width of 480.
        if(voipImage.rotation==0 || voipImage.rotation==2) {
            return voipImage.width;
        } else {
            return voipImage.height;
        }
    }

    @Override
    public int getVideoHeight(VoipImage voipImage) {
        if(voipImage.rotation==0 || voipImage.rotation==2){
            return voipImage.height;
        }else{
            return voipImage.width;
        }
    }

    private Rect getVideoRect(int videoWidth, int videoHeight, Rect containerRect, boolean forceFullScreen) {
        float ratioWidth = (float)containerRect.width() * 1.0f / (float)videoWidth;
        float ratioHeight = (float)containerRect.height() * 1.0f / (float)videoHeight;

        // Example: a 1080x1920 container and a 720x1280 video give ratios of 1.5 and 1.5. Their
        // quotient of 1.0 lies between 0.6 and 1.4, so with forceFullScreen the container is used
        // as it is; otherwise correctRect fits the video inside.
        if (forceFullScreen && ratioHeight / ratioWidth > 0.6f && ratioHeight / ratioWidth < 1.4f)
            return containerRect;
        else
            return correctRect(videoWidth, videoHeight, containerRect);
    }

    @Override
    public Rect correctRect(int videoWidth, int videoHeight, Rect containerRect) {
        float ratioWidth = (float)containerRect.width() * 1.0f / (float)videoWidth;
        float ratioHeight = (float)containerRect.height() * 1.0f / (float)videoHeight;
        // Scales by the smaller ratio so the whole video fits, then centres it. For example,
        // 1280x720 in (0,0,1080,1920) gives ratios of 0.84375 and about 2.67, so the height
        // becomes (int)607.5 = 607 and the width 1080. top = 1313/2 = 656 and bottom = 1920-656 =
        // 1264, since bottom is measured from the far edge.
        if (ratioWidth > ratioHeight) {
            videoWidth = (int)((float)videoWidth * ratioHeight);
            videoHeight = containerRect.height();
        } else {
            videoHeight = (int)((float)videoHeight * ratioWidth);
            videoWidth = containerRect.width();
        }
        int left = containerRect.left + (containerRect.width() - videoWidth) / 2;
        int right = containerRect.left + containerRect.width() - (containerRect.width() - videoWidth) / 2;
        int top = containerRect.top + (containerRect.height() - videoHeight) / 2;
        int bottom = containerRect.top + containerRect.height() - (containerRect.height() - videoHeight) / 2;
        return new Rect(left, top, right, bottom);
    }

    @Override
    public boolean voipImageEquals(VoipImage first, VoipImage second) {
        // Only geometry is compared: size, rotation and camera side, not pixels. A null on either
        // side counts as unequal, even when both are null.
        if (first == null || second == null)
            return false;

        if (first.width != second.width
                || first.height != second.height
                || first.rotation != second.rotation
                || first.isFrontCamera != second.isFrontCamera)
            return false;

        return true;
    }

    @Override
    public void copyVoipImage(VoipImage src, VoipImage target) {
        // Copies exactly the four fields that voipImageEquals compares, so afterwards the two
        // compare equal. Pixel data is not touched.
        target.width = src.width;
        target.height = src.height;
        target.rotation = src.rotation;
        target.isFrontCamera = src.isFrontCamera;
    }

    @Override
    public void playFlipAnimator(GLBaseView[] views, GLFlipAnimation.CallBack callBack) {
        for (GLBaseView glBaseView : views) {
            // Every view gets its own GLFlipAnimation, but all of them share the same callback
            // object.
            GLFlipAnimation flipAnimation = new GLFlipAnimation(1, 600L, callBack);
            flipAnimation.setIsRecoveryAtEnd(true);
            glBaseView.startGLAnimation(flipAnimation);
        }
    }

    @Override
    public int getAspect(int width, int height){
        // Gives height over width in 1/1024 units by integer division; for example, 1024*1920/1080
        // = 1820. A zero side returns the fixed 1513 instead of dividing by zero.
        if(width==0 || height == 0)
            return 1513;
        return 1024*height/width;
    }
}
