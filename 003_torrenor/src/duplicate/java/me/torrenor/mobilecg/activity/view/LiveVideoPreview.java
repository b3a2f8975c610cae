/*
 * Renders a live session's video on a GL surface, routing camera preview frames and decoded remote
 * frames by the role number held in LiveState. A main frame covers the surface, and one smaller
 * frame per line player is laid out in a grid from the bottom-right corner, keyed by each player's
 * csrc. Any change to the line player list only sets a flag, and the next onDrawFrame rebuilds
 * every GL view on the GL thread. lineVideoMap is rebuilt on the GL thread and read from decode
 * callbacks, so both sides lock on it. startLive and stopLive register and unregister this object
 * as a camera listener.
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
import me.torrenor.mobilecg.handler.CameraHandler;
import me.torrenor.mobilecg.handler.PreviewHelper;
import me.torrenor.mobilecg.handler.VoipAndroidManager;
import me.torrenor.mobilecg.handler.interfaces.ICameraVoipDataCallback;
import me.torrenor.mobilecg.handler.interfaces.IPreviewHelper;
import me.torrenor.mobilecg.handler.interfaces.IVoipAndroidManager;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.voip.VoipImage;

public class LiveVideoPreview implements ILiveVideoPreview, ICameraVoipDataCallback {

    GLYUVVideoFrame mainVideoFrame;
    SparseArray<GLYUVVideoFrame> lineVideoMap = new SparseArray<>();
    GLSurfaceView surfaceView;
    GLBaseRenderer renderer;
    CameraHandler cameraHandler;
    ICallService callService;
    IPreviewHelper previewHelper;
    IVoipAndroidManager voipAndroidManager ;
    int surfaceWidth;
    int surfaceHeight;
    Context context;
    /**
     * Set from other threads to ask for a layout rebuild; onDrawFrame consumes it on the GL
     * thread.
     */
    boolean invalidate = false;
    /**
     * Makes sure the main rect is fitted to the video only once, on the first frame rendered in
     * role 1.
     */
    boolean hadFrame = false;
    Rect mainVideoFrameRect;
    LinkedList<LinePlayer> linePlayers;

    public LiveVideoPreview(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        cameraHandler = CameraHandler.getInstance_(context);
        callService = CallService.getInstance();
        previewHelper = PreviewHelper.getInstance_(context, this);
        voipAndroidManager = VoipAndroidManager.getInstance_(context);
    }

    @Override
    public void showPreview(ViewGroup container, GLBaseRenderer glBaseRenderer, GLSurfaceView glSurfaceView) {
        surfaceView = glSurfaceView;
        renderer = glBaseRenderer;
        renderer.setListener(new GLBaseRenderer.StateListener() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {

            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                surfaceWidth = width;
                surfaceHeight = height;
                // The rect goes back to the full surface on every size change, so any earlier
                // fitting from resetMainPreviewRect is dropped.
                mainVideoFrameRect = new Rect(0, 0, width, height);
                initGLViews(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                if (invalidate) {
                    invalidate = false;
                    initGLViews(surfaceWidth, surfaceHeight);
                }
            }

            @Override
            public void onDestroyed() {

            }
        });
        container.addView(surfaceView);

        // Only role 5 starts the camera as soon as the preview is shown; other roles wait for a
        // later startLive call.
        switch (LiveState.getInstance().getRole()) {
            case 5:
                startLive();
                break;
            default:
                break;
        }
    }

    private void initGLViews(int width, int height) {
        // The renderer is cleared first, so the main and line views from an earlier layout do not
        // stay on screen after a rebuild.
        renderer.clear(false);
        mainVideoFrame = new GLYUVVideoFrame(renderer, width, height,
                mainVideoFrameRect, 0);
        renderer.addViews(mainVideoFrame.getView());
        initLinePlayers(width, height);
    }

    private void initLinePlayers(int width, int height) {
        synchronized (lineVideoMap) {
            lineVideoMap.clear();
            if (linePlayers != null) {
                for (int i = 0; i < linePlayers.size(); i++) {
                    Rect rect = getLineRect(i, width, height);
                    GLYUVVideoFrame videoFrame = new GLYUVVideoFrame(renderer, width, height, rect, 0);
                    renderer.addViews(videoFrame.getView());
                    // Decoded frames are looked up by userId, so routing only works when a
                    // player's csrc equals the userId carried in its frames.
                    lineVideoMap.put(linePlayers.get(i).getCsrc(), videoFrame);
                }
            }
        }
    }

    /**
     * Columns step left by 5/16 of the width and rows step up by 73/144 of the width, three per
     * row; with 1080x1920, i=0 gives Rect(742, 1372, 1012, 1852), i=1 moves left to 405..675, and
     * i=3 returns to column 742 one row up at top 825.
     */
    private Rect getLineRect(int i, float width, float height) {
        int left = (int) (width * (1 - (i % 3 + 1) * 5.0f / 16));
        int right = (int) (left + width / 4);
        int top = (int) (height - (width * ((i / 3 + 1) * 73.0f / 144)));
        int bottom = (int) (top + width * 4f / 9);
        return new Rect(left, top, right, bottom);
    }

    @Override
    public void end() {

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

    @Override
    public void onVoipPreviewDataCallback(VoipImage out) {
        if (out == null)
            return;
        int role = LiveState.getInstance().getRole();
        switch (role) {
            case 1:
                return;
            case 5:
                if (mainVideoFrame == null) return;
                // In role 5 the local camera frames go to the main frame, flagged as the user's
                // own.
                mainVideoFrame.render(out, true, out.rotation, 0);
                mainVideoFrame.setHasVideo(true);
                return;
            case 6:
                return;
            default:
                return;
        }
    }

    @Override
    public void onVoipDecodedDataCallback(VoipImage out) {
        if (out == null)
            return;
        int role = LiveState.getInstance().getRole();
        switch (role) {
            case 1:
                return;
            case 5:
                GLYUVVideoFrame videoFrame;
                synchronized (lineVideoMap) {
                    // The lock only covers the lookup; rendering happens outside it against the
                    // frame that was fetched.
                    videoFrame = lineVideoMap.get(out.userId);
                }
                if (videoFrame != null) {
                    videoFrame.render(out, false, out.rotation, 0);
                    videoFrame.setHasVideo(true);
                } else {
                    // With no frame for this user yet, a matching waiting player is promoted to an
                    // active line player, joined to the group call, and the layout is rebuilt. The
                    // current frame is dropped, and later frames find the new frame after the next
                    // onDrawFrame.
                    LiveState liveState = LiveState.getInstance();
                    if (liveState.containWaitingLinePlayer(out.userId)) {
                        liveState.addLinePlayer(liveState.removeWaitingLinePlayer(out.userId));
                        voipAndroidManager.performerJoinInGroupCall(out.userId);
                        linePlayerChanged(liveState.getLinePlayers());
                    }
                }
                return;
            case 6:
                if (mainVideoFrame == null) return;
                // In role 6 a decoded remote frame takes the main frame rather than a line frame.
                mainVideoFrame.render(out, false, out.rotation, 0);
                mainVideoFrame.setHasVideo(true);
                return;
            default:
                return;
        }
    }

    @Override
    public void remoteVideoChanged(boolean open) {

    }

    public boolean getIsMine() {
        return LiveState.getInstance().getRole() == 5;
    }

    @Override
    public void stopLive() {
        // The listener is removed before the camera stops, so no further preview callbacks reach
        // this object.
        cameraHandler.removeListener(this);
        cameraHandler.stopCamera(null);
    }

    @Override
    public void destroy() {
        // Errors while stopping are only logged, so destroy never throws to the caller.
        try {
            if (renderer != null)
                renderer.stop();
            if (surfaceView != null)
                surfaceView.requestRender();
        } catch (Exception e) {
            Utils.debugFormat("%s destroy %s",
                    LiveVideoPreview.class.getSimpleName(), e.getMessage());
        }
    }

    @Override
    public void render(VoipImage image, boolean isMy) {
        // Null images are ignored, and mainVideoFrame must already have been built by
        // onSurfaceChanged.
        if(image != null) {
            if (!hadFrame && LiveState.getInstance().getRole() == 1) {
                resetMainPreviewRect(image);
            }
            hadFrame = true;
            mainVideoFrame.render(image, isMy, image.rotation, 0);
            mainVideoFrame.setHasVideo(true);
        }
    }

    private void resetMainPreviewRect(VoipImage image ) {
        // The new rect is bounded by the full surface and starts from the frame's current border,
        // and it is stored so later code works from the fitted size.
        mainVideoFrameRect = previewHelper.checkVideoSize(
                image,
                new Rect(0, 0, surfaceWidth, surfaceHeight),
                mainVideoFrame.getBorderRect(), true);
        mainVideoFrame.setBorderRect(mainVideoFrameRect);
    }

    @Override
    public void startLive() {
        cameraHandler.startCamera(null, false, false);
        cameraHandler.addListener(this);
    }

    @Override
    public void linePlayerChanged(LinkedList<LinePlayer> linePlayers) {
        // The list is copied (LinkedList.clone is shallow) so later changes to the caller's list
        // do not alter the layout being built; the rebuild itself is left to the next onDrawFrame.
        this.linePlayers = (LinkedList<LinePlayer>) linePlayers.clone();
        invalidate = true;
    }

    @Override
    public void setHasVideo( boolean hasVideo) {
            // Requires mainVideoFrame to exist, i.e. a surface size change must have happened
            // first.
            mainVideoFrame.setHasVideo(hasVideo);
    }

    @Override
    public void setInvalidate(boolean enable) {
        invalidate = enable;
    }
}
