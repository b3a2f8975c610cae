/*
 * Shows a short video message in a chat bubble and drives its playback through the voip manager.
 * Start and stop calls go to the manager with a VideoMsgCallback. The callback holds this view
 * weakly and hands each decoded frame back to it. Each frame is converted into a reused RGB_565
 * bitmap and drawn clipped to a rounded shape. With no frame the view draws the thumbnail, and
 * with neither it draws an icon-font glyph. An attach listener resumes or adopts playback when the
 * view is shown and stops it when the view leaves the window. The play and audio flags and the
 * callback are guarded by the view's monitor.
 */
package me.torrenor.mobilecg.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.activity.view.interfaces.IShortVideoView;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.util.FileHandler;
import me.torrenor.mobilecg.handler.IconFontHandler;
import me.torrenor.mobilecg.handler.SystemStatus;
import me.torrenor.mobilecg.handler.VoipAndroidManager;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.handler.interfaces.IIconFont;
import me.torrenor.mobilecg.handler.interfaces.ISystemStatus;
import me.torrenor.mobilecg.handler.interfaces.IVoipAndroidManager;
import me.torrenor.mobilecg.listener.OnVideoPlayCallback;
import me.torrenor.mobilecg.util.DialogHandle;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IImageUtils;
import me.torrenor.voip.VoipAndroid;
import me.torrenor.voip.VoipImage;

public class ShortVideoView extends CostumeVideoView implements IShortVideoView {
    /**
     * Multiplied by the one_dp dimension to get the padding kept on each side of the placeholder
     * glyph.
     */
    private static final int SHORT_VIDEO_DEFAULT_OFFSET = 3;
    private static final int SHORT_VIDEO_DEFAULT_COLOR = 0xffDEE3E6;
    /**
     * Character drawn with the icon font when there is neither a frame nor a thumbnail.
     */
    private static final String SHORT_VIDEO_DEFAULT_BITMAP = "N";
    /**
     * States reported to callBack after each draw; onDraw only ever reports NORMAL or
     * NO_VIDEO_NO_COSTUME.
     */
    public static final int NORMAL = 0;
    public static final int NO_COSTUME = 1;
    public static final int NO_VIDEO = 2;
    public static final int NO_VIDEO_NO_COSTUME = 3;
    /**
     * True while playback runs with sound; when it is set, detaching the view leaves playback
     * running.
     */
    boolean withAudio = false;

    /**
     * Listener handed to the native player; it keeps the view only through a weak reference, so a
     * player still notifying does not keep a discarded view alive.
     */
    public static class VideoMsgCallback implements VoipAndroid.VideoMsgPlayerCallback {
        private WeakReference<ShortVideoView> shortVideoViewWeakReference;
        private String videoFilename;
        private boolean hide;
        private String msgUUID;
        private boolean isBurned;
        private int msgStatus;

        public void setShortVideoView(ShortVideoView shortVideoView) {
            if (shortVideoView == null) {
                this.shortVideoViewWeakReference = null;
            } else {
                this.shortVideoViewWeakReference = new WeakReference<ShortVideoView>(shortVideoView);
            }
        }

        public void setVideoFilename(String videoFilename) {
            Utils.debugFormat("##### setVideoFilename %s filename: %s", this, videoFilename);
            this.videoFilename = videoFilename;
        }

        public void setIsBurned(boolean isBurned) {
            this.isBurned = isBurned;
        }

        public void setMsgStatus(int msgStatus) {
            this.msgStatus = msgStatus;
        }

        public void setMsgUUID(String msgUUID) {
            this.msgUUID = msgUUID;
        }

        public String getMsgUUID() {
            return msgUUID;
        }

        public String getVideoFilename() {
            return videoFilename;
        }

        public void setHide(boolean hide) {
            this.hide = hide;
        }

        public boolean isHide() {
            return hide;
        }

        @Override
        public void videoMsgPlayerNotify(String fileName, int code) {
            // Codes 0, -1 and -2 are handled as the end of playback; the forward to the view below
            // runs for every code.
            switch (code) {
                case 0:
                case -1:
                case -2: {
                    // Clears the manager's video message listener once playback ends.
                    VoipAndroidManager.getInstance_(MainApp.getInstance()).updateVideoMessageListener(null);
                    Utils.debugFormat("##### videoMsgPlayerNotify code: %d filename: %s", code, fileName);
                    // Deletion is considered only when the finished file is the one this callback
                    // was set up for; a different file still clears the listener and sends the
                    // stop event.
                    if (TextUtils.equals(videoFilename, fileName)) {
                        Utils.debugFormat("##### videoMsgPlayerNotify 2 msg status: %d msgUUid: %s isburned: %s", msgStatus, msgUUID, isBurned);
                        // Only burned messages with status 1, 2, 3 or -2 are deleted; any other
                        // status keeps the message.
                        if (isBurned && (msgStatus == 1 || msgStatus == 3 || msgStatus == 2 || msgStatus == -2)) {
                            sendBroadcastToDelete(msgUUID);
                            DialogHandle.getInstance_().closeNormalDialog();
                        }
                    }
                    EventSender.getInstance_().sendVideoPlayStop();
                    break;
                }
            }
            // Copies the field into a local so the null check and get() see the same reference
            // even if setShortVideoView runs meanwhile.
            WeakReference<ShortVideoView> shortVideoViewWeakReference = this.shortVideoViewWeakReference;
            if (shortVideoViewWeakReference == null) {
                return;
            }
            ShortVideoView shortVideoView = shortVideoViewWeakReference.get();
            if (shortVideoView != null) {
                shortVideoView.videoMsgPlayerNotify(fileName, code);
            }
        }

        void sendBroadcastToDelete(String uuid) {
            Utils.debugFormat("##### sendBroadcastToDelete %s", uuid);
            EventSender.getInstance_().sendMsgDeleteEvent(uuid);
        }

        /**
         * A frame is dropped when the callback is hidden, the view has been collected, or the view
         * now holds a different file name.
         */
        @Override
        public void videoMsgDecodedImage(VoipImage out) {
            if (hide) {
                return;
            }
            WeakReference<ShortVideoView> shortVideoViewWeakReference = this.shortVideoViewWeakReference;
            if (shortVideoViewWeakReference == null) {
                return;
            }
            ShortVideoView shortVideoView = shortVideoViewWeakReference.get();
            if (shortVideoView != null) {
                if (TextUtils.equals(videoFilename, shortVideoView.getFileName())) {
                    shortVideoView.videoMsgDecodedImage(out);
                }
            }
        }
    }

    /**
     * Guards startPlayingVideoMessage against starting the same view twice; cleared by a full stop
     * or a reset.
     */
    boolean isVideoPlaying = false;
    String fileName;//视频文件名，根据fileName播放视频
    IShortVideoView.CallBack callBack;
    IFileHandler fileHandler;
    ISystemStatus systemStatus;
    IEventSender eventSender;
    IIconFont iconFontHandler;
    IImageUtils imageUtils;
    IVoipAndroidManager voipAndroidManager;
    String msgUUID;

    /**
     * Fallback bitmap drawn when no decoded frame is present; reloaded from thumbImageUrl on each
     * attach.
     */
    Bitmap thumbImage;
    String thumbImageUrl;
    /**
     * Offscreen ARGB bitmap in which the frame is combined with the rounded mask before it reaches
     * the view's canvas.
     */
    Bitmap maskVideo;
    Paint maskPaint;
    Path maskPath;
    private int cornerRadius;

    public ShortVideoView(Context con) {
        super(con);
        init_();
    }

    public ShortVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public ShortVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * All three constructors route through here, so the set-up in init runs for every instance.
     */
    private void init_() {
        init();
    }

    boolean isJumpVideo;
    private OnVideoPlayCallback callback;
    public void setCallback(OnVideoPlayCallback callback) {
        this.callback = callback;
    }

    /**
     * Resolves the helper singletons and registers the attach listener that starts or adopts
     * playback.
     */
    public void init() {
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.solrofen_dimen_10);
        fileHandler = FileHandler.getInstance_(getContext());
        systemStatus = SystemStatus.getInstance_();
        eventSender = EventSender.getInstance_();
        iconFontHandler = IconFontHandler.getInstance_(getContext());
        imageUtils = ImageUtils.getInstance_(getContext());
        voipAndroidManager = VoipAndroidManager.getInstance_(getContext());
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // The thumbnail is requested again because clear() dropped it on the last detach.
                if (! TextUtils.isEmpty(thumbImageUrl)) {
                    imageUtils.getBitmapByUrl(thumbImageUrl,0, 0, (s, bitmap) -> onSetThumbImage(s, bitmap));
                }

                if (TextUtils.isEmpty(fileName)) {
                    return;
                }

                if(isTexture2()) {
                    return;
                }

                // If the manager still holds a VideoMsgCallback for this same file and message
                // UUID, that callback is adopted instead of starting a second playback, and the
                // view is marked as playing with audio.
                boolean needStart = true;
                VoipAndroid.VideoMsgPlayerCallback cb = voipAndroidManager.getVideoMsgPlayerCallback();
                if (cb != null && cb instanceof VideoMsgCallback) {
                    VideoMsgCallback vmcb = (VideoMsgCallback) cb;
                    if (TextUtils.equals(fileName, vmcb.getVideoFilename()) && TextUtils.equals(msgUUID, vmcb.getMsgUUID())) {
                        needStart = false;
                        setVideoMsgPlayerCallback(vmcb);
                        setIsVideoPlaying(true);
                        setWithAudio(true);
                        vmcb.setHide(false);
                    }
                }
                if (needStart) {
                    startPlayingVideoMessage(fileName);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                Utils.debugFormat("ShortVideoView onDetached stop");
                if (! TextUtils.isEmpty(fileName)) {
                    // Locks the same monitor as the synchronized start and stop methods, so the
                    // withAudio check and the stop cannot interleave with them.
                    synchronized (ShortVideoView.this) {
                        // Playback with sound is left running on detach, so a later attach can
                        // find and adopt its callback.
                        if (! isWithAudio()) {
                            stopPlayingVideoMessage(fileName, false, isWithAudio());
                        }
                    }
                }
                clear();
            }
        });
        invalidate();
    }

    /**
     * Besides the parent's state, drops the thumbnail so a detached view keeps no bitmap.
     */
    @Override
    void clear() {
        super.clear();
        thumbImage = null;
    }

    @Override
    public synchronized IShortVideoView startPlayingVideoMessage(String fileName) {
        // Nothing starts for an unusable name, for a second start while already playing, or for a
        // remote URL; setFileName turns remote URLs into local paths first.
        if (Utils.isNull(fileName)) {//不合适的filename
            return this;
        }
        //如果重复播放，直接返回
        if (isVideoPlaying) {
            return this;
        }
        if (isHttpUrl(fileName)) {
            return this;
        }
        // One callback is reused across starts and rebound to this view and file each time.
        if (videoMsgPlayerCallback == null) {
            videoMsgPlayerCallback = new VideoMsgCallback();
        }
        videoMsgPlayerCallback.setShortVideoView(this);
        videoMsgPlayerCallback.setVideoFilename(fileName);
        videoMsgPlayerCallback.setHide(false);
        voipAndroidManager.startPlayingVideoMessage(fileName, false, videoMsgPlayerCallback);
        isVideoPlaying = true;
        Utils.debugFormat("ShortVideoView : %s startPlayingVideoMessage : fileName: %s , withAudio : %s msguuid: %s", this, fileName, withAudio, msgUUID);
        return this;
    }

    @Override
    public synchronized IShortVideoView startPlayingAudioInVideo(String fileName) {
        Utils.debugFormat("##### ShortVideoView: %s startPlayingAudioInVideo filename: %s msguuid: %s", this, fileName, msgUUID);
        withAudio = true;
        if (videoMsgPlayerCallback == null) {
            videoMsgPlayerCallback = new VideoMsgCallback();
        }
        videoMsgPlayerCallback.setShortVideoView(this);
        videoMsgPlayerCallback.setVideoFilename(fileName);
        videoMsgPlayerCallback.setHide(false);
        voipAndroidManager.startPlayingVideoMessage(fileName, true, videoMsgPlayerCallback);
        isVideoPlaying = true;
        return this;
    }

    public synchronized void setIsVideoPlaying(boolean isVideoPlaying) {
        Utils.debugFormat("##### ShortVideoView: %s setIsVideoPlaying : %s msgUUid: %s", this, isVideoPlaying, msgUUID);
        this.isVideoPlaying = isVideoPlaying;
    }

    /**
     * Passes remainVideo true and stopAudio true, so the callback and isVideoPlaying are kept and
     * only withAudio is cleared.
     */
    @Override
    public void stopPlayingAudioInVideo(String fileName) {
        Utils.debugFormat("ShortVideoView stopPlayingAudioInVideo stop");
        stopPlayingVideoMessage(fileName, true, true);
        withAudio = false;
    }

    private boolean isHttpUrl(String url) {
        return url.toLowerCase().startsWith("http");
    }

    /**
     * When the view is not playing or the name is empty, only the local callback is dropped and
     * the manager is not called. A remote URL returns with nothing changed. Otherwise the manager
     * is told to stop. Example: stopPlaying with withAudio false passes remainVideo false and
     * stopAudio false, which drops the callback, clears isVideoPlaying and leaves withAudio false.
     */
    @Override
    public synchronized IShortVideoView stopPlayingVideoMessage(String fileName, boolean remainVideo, boolean stopAudio) {
        Utils.debugFormat("##### 1 ShortVideoView: %s stopPlayingVideoMessage : fileName: %s , withAudio : %s,remainVideo:%s isVideoPlaying: %s msgUUid: %s", this, fileName, withAudio, remainVideo, isVideoPlaying, msgUUID);
        if ((!isVideoPlaying) || TextUtils.isEmpty(fileName)) {
            Utils.debug("##### 2 ShortVideoView stopPlayingVideoMessage ");
            this.videoMsgPlayerCallback = null;
            return this;
        } if (isHttpUrl(fileName)) {
            Utils.debug("##### 3 ShortVideoView stopPlayingVideoMessage ");
            return this;
        }
        voipAndroidManager.stopPlayingVideoMessage(fileName, remainVideo, stopAudio, videoMsgPlayerCallback);
        if (!remainVideo) {
            this.videoMsgPlayerCallback = null;
            setIsVideoPlaying(false);
            withAudio = false;
        }
        // Clears withAudio even when the video is kept, as stopPlayingAudioInVideo relies on.
        if(stopAudio) {
            withAudio = false;
        }
        Utils.debugFormat("##### 4 ShortVideoView stopPlayingVideoMessage : fileName: %s , withAudio : %s,remainVideo:%s ", fileName, withAudio, remainVideo);
        return this;
    }

    /**
     * Clears local playback state without calling the manager, so any playback the manager is
     * running goes on.
     */
    public void resetShortVideoViewWithoutStopPlaying() {
        setIsVideoPlaying(false);
        withAudio = false;
        this.videoMsgPlayerCallback = null;
    }

    /**
     * A null name also drops the current frame, so onDraw falls back to the thumbnail. A remote
     * URL is stored as the local path from fileHandler, which lets startPlayingVideoMessage accept
     * it.
     */
    @Override
    public IShortVideoView setFileName(String fileName) {
        if (Utils.isNull(fileName)) {
            this.fileName = null;
            this.video = null;
            return this;
        }
        if (isHttpUrl(fileName)) {
            this.fileName = fileHandler.getLocalVideoFilePath(fileName);
        } else {
            this.fileName = fileName;
        }
        Utils.debugFormat("ShortVideo setFileName %s", fileName);
        return this;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    public void setMsgUUID(String msgUUID) {
        this.msgUUID = msgUUID;
    }

    public String getMsgUUID(){ return msgUUID;}

    @Override
    public boolean isWithAudio() {
        return withAudio;
    }

    @Override
    public IShortVideoView setWithAudio(boolean withAudio) {
        this.withAudio = withAudio;
        return this;
    }

    /**
     * Receives every code forwarded by VideoMsgCallback; only the end codes act here.
     */
    public void videoMsgPlayerNotify(String fileName, int code) {
        if (TextUtils.isEmpty(fileName)) {
            Utils.debugFormat("ShortVideo: >> videoMsgPlayerNotify >> code: %d", code);
        } else {
            Utils.debugFormat("ShortVideo: >> videoMsgPlayerNotify >> code: %d,file:%s", code, fileName);
        }
        if (this.fileName == null) {
            Utils.debug("##### ShortVideo: >> videoMsgPlayerNotify >> code filename is null and return directly");
            return;
        }
        switch (code) {
            case 0:
            case -1:
            case -2: {
                // The end callback gets the notified file name, even when it differs from this
                // view's file.
                if (null != callback) {
                    callback.end(fileName);
                }
                // withAudio is cleared only when the finished file is the one this view shows.
                if (TextUtils.equals(this.fileName, fileName)) {
                    withAudio = false;
                }
                break;
            }
        }
    }

    /**
     * Buffers are reused between frames and reallocated only when the frame size changes. YUV
     * 4:2:0 needs width*height*3/2 bytes and RGB_565 needs 2 bytes per pixel; for 640x480 that is
     * 460800 and 614400 bytes.
     */
    public void videoMsgDecodedImage(VoipImage out) {
        try {
            if (! isAcceptDecodeImage()) {
                return;
            }
            if (yuv == null || yuv.length != out.width * out.height * 3 / 2) {
                yuv = new byte[out.width * out.height * 3 / 2];
            }
            if (rgb565 == null || rgb565.length != out.width * out.height * 2) {
                rgb565 = new byte[out.width * out.height * 2];
            }
            if (bmp == null || bmp.getWidth() != out.width || bmp.getHeight() != out.height || ! bmp.getConfig().equals(Bitmap.Config.RGB_565)) {
                bmp = Bitmap.createBitmap(out.width, out.height, Bitmap.Config.RGB_565);
            }
            showImage(voipAndroidManager.createBitmapWithVoipImage(out, yuv, rgb565, bmp));
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            if (paint == null) {
                paint = new Paint();
            }

            // Prefers the last decoded frame, then the thumbnail; with neither, the placeholder
            // glyph is drawn.
            Bitmap video = this.video != null ? this.video : this.thumbImage;
            int state = NORMAL;
            if (video == null) {
                state = NO_VIDEO_NO_COSTUME;
                doNoCostumeNoVideo(canvas);
            } else {
                state = NORMAL;
                drawVideoOnly(canvas, video);
            }
            if (callBack != null) {
                callBack.shortVideoState(this, state);
            }
        } catch(Throwable t) {
            t.printStackTrace();
            Utils.debugFormat("ShortVideoView onDraw: %s", t.getMessage());
        }
    }

    private void doNoCostumeNoVideo(Canvas canvas) {
        paint.setTypeface(iconFontHandler.getIconFont());
        int offset = getResources().getDimensionPixelSize(R.dimen.one_dp) * SHORT_VIDEO_DEFAULT_OFFSET;
        // Glyph size is the shorter side minus padding on both sides. Example: a 200x120 view with
        // one_dp of 3 px gives offset 9 and size 120-18 = 102, drawn at x = (200-102)/2 = 49 with
        // baseline y = (120+102)/2 = 111. A negative size draws nothing.
        int textSize = ((float) getWidth() * 1.0f / (float) getHeight() > 1.0f ? getHeight() : getWidth()) - offset * 2;
        if (0 > textSize) {
            return;
        }
        paint.setTextSize(textSize);
        paint.setColor(SHORT_VIDEO_DEFAULT_COLOR);
        canvas.drawText(SHORT_VIDEO_DEFAULT_BITMAP, (getWidth() - textSize)/2, (getHeight() + textSize) / 2, paint);
    }

    /**
     * Draws into maskVideo first, the mask path and then the frame, each with its own transfer
     * mode, so the frame is combined with the rounded shape before the result is copied to the
     * view's canvas.
     */
    private void drawVideoOnly(Canvas canvas, Bitmap video) {
        if (paint == null) {
            paint = new Paint();
        }
        if (maskPaint == null) {
            maskPaint = new Paint();
            maskPaint.setAntiAlias(true);
            maskPaint.setColor(Color.BLACK);
            maskPaint.setStyle(Paint.Style.FILL);
        }
        if (video == null) {
            return;
        }
        // The target rectangle and crop offsets are recomputed only when the update flag is set or
        // they were never made, which keeps per-frame work down.
        if (update || videoRect == null) {
            videoRect = new Rect(0, 0, getWidth(), getHeight());
        }

        if (adjust == null || update) {
            adjust = calculateAdjust(video.getWidth(), video.getHeight(), videoRect.width(), videoRect.height(), 0);
            update = false;
        }
        paint.setAntiAlias(true);
        paint.setFilterBitmap(false);

        // The offscreen bitmap is recreated when it was recycled or no longer matches the view
        // size.
        if (maskVideo == null || maskVideo.isRecycled() || maskVideo.getWidth() != videoRect.width() || maskVideo.getHeight() != videoRect.height()) {
            maskVideo = Bitmap.createBitmap(videoRect.width(), videoRect.height(), Bitmap.Config.ARGB_8888);
        }

        maskVideoCanvas.setBitmap(maskVideo);

        // setSendByMe sets updateMaskPath, so a change of side rebuilds the path at the next draw.
        if (maskPath == null || updateMaskPath) {
            updateMaskPath = false;
            maskPath = createMaskPath(videoRect);
        }
        maskPaint.setXfermode(xfermodeSrc);
        maskVideoCanvas.drawPath(maskPath, maskPaint);

        paint.setXfermode(xfermodeSrcIn);
        // Crops adjust.x and adjust.y from both sides of the source; with adjust.x of 40 on a 640
        // wide frame, columns 40 to 600 are drawn.
        srcRect.set(adjust.x, adjust.y, video.getWidth() - adjust.x, video.getHeight() - adjust.y);
        dstRect.set(videoRect);
        // A recycled bitmap is skipped rather than drawn, which would fail.
        if (! video.isRecycled()) maskVideoCanvas.drawBitmap(video, srcRect, dstRect, paint);
        paint.setXfermode(null);

        srcRect.set(0, 0, maskVideo.getWidth(), maskVideo.getHeight());
        dstRect.set(videoRect);
        canvas.drawBitmap(maskVideo, srcRect, dstRect, paint);
    }

    /**
     * addRoundRect takes the radii as x/y pairs for top-left, top-right, bottom-right and
     * bottom-left. For sendByMe the top-right corner is square; otherwise the top-left corner is.
     */
    private Path createMaskPath(Rect videoRect) {
        Path path = new Path();
        int r = cornerRadius;
        float[] radii;
        if (isSendByMe()) {
            radii = new float[]{r, r, 0, 0, r, r, r, r};
        } else {
            radii = new float[] {0, 0, r, r, r, r, r, r};
        }
        RectF rectF = new RectF(videoRect);
        path.addRoundRect(rectF, radii, Path.Direction.CW);
        return path;
    }

    @Override
    public IShortVideoView setCallBack(IShortVideoView.CallBack callBack) {
        this.callBack = callBack;
        return this;
    }

    /**
     * A result for a URL that is no longer current is ignored. When the thumbnail and the current
     * frame differ in size, update() forces the rectangle and crop to be recomputed.
     * postInvalidate is used because the bitmap loader may call back off the UI thread.
     */
    public void onSetThumbImage(String url, Bitmap image) {
        if(TextUtils.equals(thumbImageUrl, url)) {
            thumbImage = image;

            Bitmap tmpVideo = this.video;
            if (tmpVideo != null && image != null
                    && (tmpVideo.getWidth() != image.getWidth()
                    || tmpVideo.getHeight() != image.getHeight())) {
                update();
            }

            postInvalidate();
        }

    }

    public void setThumbImage(Bitmap thumbImage) {
        this.thumbImage = thumbImage;
    }

    /**
     * Starts loading at once; the attach listener loads the same URL again after each reattach.
     */
    public void setThumbImageUrl(String url) {
        thumbImageUrl = url;
        imageUtils.getBitmapByUrl(url, 0, 0, (s, bitmap) -> onSetThumbImage(s, bitmap));
    }

    /**
     * A full stop; sound is stopped only when playback was running with it.
     */
    @Override
    public void stopPlaying(){
        Utils.debugFormat("##### ShortVideo stopPlaying %s", fileName);
        stopPlayingVideoMessage(this.fileName, false, withAudio);
    }

    public void setIsJumpVideo(boolean isJumpVideo){
         this.isJumpVideo = isJumpVideo;
    }

    /**
     * When false, incoming decoded frames are discarded before any buffer work.
     */
    private boolean acceptDecodeImage = true;
    public void setAcceptDecodeImage(boolean acceptDecodeImage){
        this.acceptDecodeImage = acceptDecodeImage;
    }

    public boolean isAcceptDecodeImage() {
        return acceptDecodeImage;
    }

    public synchronized VideoMsgCallback getVideoMsgPlayerCallback() {
        return videoMsgPlayerCallback;
    }

    /**
     * Rebinds the callback's weak reference to this view, so its frames and notifications reach
     * this instance.
     */
    public synchronized void setVideoMsgPlayerCallback(VideoMsgCallback videoMsgPlayerCallback) {
        this.videoMsgPlayerCallback = videoMsgPlayerCallback;
        if (videoMsgPlayerCallback != null) {
            videoMsgPlayerCallback.setShortVideoView(this);
        }
    }

    /**
     * Calls onFinishInflate by hand because views built in code are not inflated from XML.
     */
    public static ShortVideoView build(Context context) {
        ShortVideoView instance = new ShortVideoView(context);
        instance.onFinishInflate();
        return instance;
    }

    public static ShortVideoView build(Context context, AttributeSet attrs) {
        ShortVideoView instance = new ShortVideoView(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static ShortVideoView build(Context context, AttributeSet attrs, int defStyle) {
        ShortVideoView instance = new ShortVideoView(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Chooses which top corner of the mask stays square.
     */
    private boolean sendByMe;

    public boolean isSendByMe() {
        return sendByMe;
    }

    public void setSendByMe(boolean sendByMe) {
        this.sendByMe = sendByMe;
        updateMaskPath = true;
    }

    /**
     * Set by setSendByMe and cleared once drawVideoOnly rebuilds the mask path.
     */
    private boolean updateMaskPath;
    /**
     * Shared with the voip manager during playback; null after a full stop or a reset, and
     * recreated on the next start.
     */
    private VideoMsgCallback videoMsgPlayerCallback;
}
