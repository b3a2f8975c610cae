/*
 * Shows live video on a GL surface as one full-surface main frame plus small frames for line
 * players, picking which frame gets each camera or decoded image by the role in LiveState.
 * showPreview installs a renderer listener and attaches the surface; the listener rebuilds all
 * frames when the surface size changes, and again on the next drawn frame after the invalidate
 * flag is set. Camera callbacks then feed the main frame or a line frame. Line frames sit in a map
 * keyed by csrc, which is locked while it is rebuilt and while it is read.
 */
package me.torrenor.mobilecg.activity.view;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import me.torrenor.mobilecg.activity.view.interfaces.ILiveVideoPreview;
import me.torrenor.mobilecg.call.CallService;
import me.torrenor.mobilecg.call.ICallService;
import me.torrenor.mobilecg.call.LinePlayer;
import me.torrenor.mobilecg.call.LiveState;
import me.torrenor.mobilecg.gameengine.opengl.GLBaseRenderer;
import me.torrenor.mobilecg.gameengine.opengl.GLYUVVideoFrame;
import me.torrenor.mobilecg.handler.CallServiceHandler;
import me.torrenor.mobilecg.handler.CameraHandler;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.PreviewHelper;
import me.torrenor.mobilecg.handler.VoipAndroidManager;
import me.torrenor.mobilecg.handler.interfaces.ICameraVoipDataCallback;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.IPreviewHelper;
import me.torrenor.mobilecg.handler.interfaces.IVoipAndroidManager;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.voip.VoipImage;

public class LiveVideoPreview implements ILiveVideoPreview, ICameraVoipDataCallback {


    Context context;
    GLSurfaceView surfaceView;

    GLBaseRenderer renderer;
    int surfaceWidth;
    int surfaceHeight;
    /**
     * Set by linePlayerChanged or setInvalidate and cleared in onDrawFrame, so the frames are
     * rebuilt during drawing rather than in the caller.
     */
    boolean invalidate = false;
    boolean hadFrame = false;

    GLYUVVideoFrame mainVideoFrame;
    /**
     * Covers the whole surface after each size change; in role 1 resetMainPreviewRect replaces it
     * with the checked rect.
     */
    Rect mainVideoFrameRect;

    /**
     * Private copy of the list passed to linePlayerChanged; a player's index picks its tile in
     * getLineRect.
     */
    LinkedList<LinePlayer> linePlayers;
    /**
     * Maps a line player's csrc to its frame; decoded images look up their frame here by userId.
     */
    SparseArray<GLYUVVideoFrame> lineVideoMap = new SparseArray<>();

    CameraHandler cameraHandler;
    IPreviewHelper previewHelper;
    IVoipAndroidManager voipAndroidManager;
    IEventSender eventSender;
    ICallService callService;

    public LiveVideoPreview(Context context) {
        this.context = context;
        init();
    }

    /**
     * PreviewHelper is handed this view as well as the context.
     */
    private void init(){
        cameraHandler = CameraHandler.getInstance_(context);
        previewHelper = PreviewHelper.getInstance_(context, this);
        voipAndroidManager = VoipAndroidManager.getInstance_(context);
        eventSender = EventSender.getInstance_();
        callService = CallServiceHandler.getInstance_();
    }

    @Override
    public void showPreview(ViewGroup container, GLBaseRenderer glBaseRenderer, GLSurfaceView glSurfaceView) {
        surfaceView = glSurfaceView;
        renderer = glBaseRenderer;
        renderer.setListener(new GLBaseRenderer.StateListener() {
            @Override
            public void onDestroyed() {
            }

            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                surfaceWidth = width;
                surfaceHeight = height;
                // The main rect is reset to the new size before the frames are rebuilt, so a rect
                // adjusted for the old size is dropped.
                mainVideoFrameRect = new Rect(0, 0, width, height);
                initGLViews(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                // The flag is cleared before rebuilding, so a second invalidation during the
                // rebuild still causes one more rebuild later.
                if(invalidate){
                    invalidate = false;
                    initGLViews(surfaceWidth, surfaceHeight);
                }
            }
        });
        container.addView(surfaceView);

        // Only role 5 starts the camera on show; the other roles wait for callers to start it.
        switch (LiveState.getInstance().getRole()){
            case 5:
                startLive();
                break;
            default:
                break;
        }
    }

    private void initGLViews(int width, int height){
        // Old views are dropped first; the main frame is added, then one frame per line player.
        renderer.clear(false);
        mainVideoFrame = new GLYUVVideoFrame(renderer, width, height, mainVideoFrameRect, 0);
        renderer.addViews(mainVideoFrame.getView());
        initLinePlayers(width, height);
    }

    private void initLinePlayers(int width, int height){
        // The map is cleared under the lock, so a player missing from the new list loses its
        // frame; a null list leaves only the main frame.
        synchronized (lineVideoMap) {
            lineVideoMap.clear();
            if (linePlayers != null) {
                for (int i = 0; i < linePlayers.size(); i++) {
                    Rect rect = getLineRect(i, width, height);
                    GLYUVVideoFrame videoFrame = new GLYUVVideoFrame(renderer, width, height, rect, 0);
                    renderer.addViews(videoFrame.getView());
                    lineVideoMap.put(linePlayers.get(i).getCsrc(), videoFrame);
                }
            }
        }
    }

    /**
     * Tiles run in rows of three, right to left; position % 3 picks the column and position / 3
     * the row. With width 1080 and height 1920, position 0 gives left 742, right 1012, bottom
     * 1852, height 359, top 1493. Positions 1 and 2 start at 405 and 67, and position 3 moves up
     * to bottom 1305.
     */
    private Rect getLineRect(int position, float width, float height){
        // 计算小视频在屏幕中的大小
        int left = (int) (width * (1 - (position % 3 + 1) * 5.0f / 16.0f));
        int right = (int) (left + width / 4.0f);
        int wT = right - left;
        int bottom = (int) (height - width * ((position / 3 + 1) * 73.0f / 144.0f) + width
                * 4.0f / 9.0f);
        // The height comes from the tile width at a 1365:1024 ratio, not from the surface height.
        int hT = wT * 1365 / 1024;

        int top = bottom - hT;

        return new Rect(left, top, right, bottom);
    }

    @Override
    public void end() {
        CallService.getInstance().resetRender();
    }

    @Override
    public void repaint() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    /**
     * Local camera images are drawn into the main frame only for role 5; roles 1 and 6 ignore
     * them.
     */
    @Override
    public void onVoipPreviewDataCallback(VoipImage out) {
        if(out == null)
            return;
        switch (LiveState.getInstance().getRole()){
            case 5:
                previewHelper.render(surfaceView, mainVideoFrame, out, true, out.isFrontCamera);
                if(mainVideoFrame != null){
                    mainVideoFrame.setHasVideo(true);
                }
                break;
            case 1:
                break;
            case 6:
                break;
        }
    }

    @Override
    public void onVoipDecodedDataCallback(VoipImage out) {
        if(out == null)
            return;
        switch (LiveState.getInstance().getRole()){
            case 5:
                GLYUVVideoFrame videoFrame;
                // Only the lookup holds the lock; the render runs after the lock is released.
                synchronized (lineVideoMap) {
                    videoFrame = lineVideoMap.get(out.userId);
                }
                if (videoFrame != null) {
                    previewHelper.render(surfaceView, videoFrame, out, false, out.isFrontCamera);
                    videoFrame.setHasVideo(true);
                }else{
                    LiveState liveState = LiveState.getInstance();
                    // An id without a frame is promoted only if it is a waiting line player: it
                    // moves to the line players, joins the group call, and an event is sent.
                    if(liveState.containWaitingLinePlayer(out.userId)){
                        liveState.addLinePlayer(liveState.removeWaitingLinePlayer(out.userId));
                        voipAndroidManager.performerJoinInGroupCall(out.userId);
                        eventSender.sendLinePlayerChangeEvent();
                    }
                }
                break;
            case 6:
                if(mainVideoFrame != null){
                    previewHelper.render(surfaceView, mainVideoFrame, out, false, out.isFrontCamera);
                    mainVideoFrame.setHasVideo(true);
                }
                break;
            case 1:
                break;
        }
    }

    @Override
    public void remoteVideoChanged(boolean hasVideo) {

    }

    public boolean getIsMine() {
        LiveState state = LiveState.getInstance();
        return state.getRole() == 5;
    }

    @Override
    public void stopLive() {
        // The listener is removed before the camera stops, so no further images reach this view.
        cameraHandler.removeListener(this);
        cameraHandler.stopCamera(null);
    }

    @Override
    public void destroy() {
        // Any failure while stopping is only logged, so destroy always returns normally.
        try {
            if (renderer != null) {
                renderer.stop();
            }
            if (surfaceView != null) {
                surfaceView.requestRender();
            }
        }catch (Exception e){
            Utils.debugFormat("%s destroy %s", LiveVideoPreview.class.getSimpleName(), e.getMessage());
        }
    }

    @Override
    public void render(VoipImage out, boolean isLocal) {
        if(out == null)
            return;
        try {
            // In role 1 the main rect is checked again on every frame against the image's
            // proportions.
            if(LiveState.getInstance().getRole() == 1) {
                resetMainPreviewRect(out);
            }
            hadFrame = true;
            mainVideoFrame.render(out, isLocal, out.rotation, 0);
            mainVideoFrame.setHasVideo(true);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void resetMainPreviewRect(VoipImage image){
        // 检测图片宽高是否比例正常
        mainVideoFrameRect = previewHelper.checkVideoSize(image, new Rect(0, 0, surfaceWidth, surfaceHeight)
                , mainVideoFrame.getBorderRect(), true);
        mainVideoFrame.setBorderRect(mainVideoFrameRect);
    }

    @Override
    public void startLive() {
        // The camera is started before this view is registered for its images.
        cameraHandler.startCamera(null, false, false);
        cameraHandler.addListener(this);
    }

    @Override
    public void linePlayerChanged(LinkedList<LinePlayer> linePlayers) {
        // The list is cloned, so later edits by the caller leave the layout unchanged; the rebuild
        // waits for the next drawn frame.
        this.linePlayers = (LinkedList<LinePlayer>) linePlayers.clone();
        invalidate = true;
    }

    @Override
    public void setHasVideo(boolean hasVideo) {
        mainVideoFrame.setHasVideo(hasVideo);
    }

    @Override
    public void setInvalidate(boolean invalidate) {
        this.invalidate = invalidate;
    }
}
