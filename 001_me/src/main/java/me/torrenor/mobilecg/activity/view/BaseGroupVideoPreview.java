/*
 * Draws a group video call as a grid of member tiles on a GLSurfaceView and feeds each tile with
 * local preview frames or decoded remote frames. Membership callbacks edit the members list and
 * raise the invalidate flag. The renderer's onDrawFrame then snapshots that list and rebuilds the
 * tiles through initViews, reusing existing tiles with a move animation where it can. Frames enter
 * through render, which finds the tile by user id, fits and flips the picture, caches the newest
 * remote frame per user and hands it to previewHelper. A repeating background check marks a tile's
 * video as lost after a stall, and end() detaches the listeners and stops those checks.
 */
package me.torrenor.mobilecg.activity.view;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.activity.view.interfaces.IGroupVideoPreview;
import me.torrenor.mobilecg.call.ICallService;
import me.torrenor.mobilecg.database.entity.DuduGroupContact;
import me.torrenor.mobilecg.gameengine.opengl.GLAnimator;
import me.torrenor.mobilecg.gameengine.opengl.GLBaseRenderer;
import me.torrenor.mobilecg.gameengine.opengl.GLBaseView;
import me.torrenor.mobilecg.gameengine.opengl.GLSolidRectFrame;
import me.torrenor.mobilecg.handler.CallServiceHandler;
import me.torrenor.mobilecg.handler.CameraHandler;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.GroupVideoContactsHandler;
import me.torrenor.mobilecg.handler.ObjectGetter;
import me.torrenor.mobilecg.handler.PreviewHelper;
import me.torrenor.mobilecg.handler.SystemStatus;
import me.torrenor.mobilecg.handler.VoipAndroidManager;
import me.torrenor.mobilecg.handler.interfaces.ICamera;
import me.torrenor.mobilecg.handler.interfaces.ICameraVoipDataCallback;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.IGroupVideoContactsHandler;
import me.torrenor.mobilecg.handler.interfaces.IPreviewHelper;
import me.torrenor.mobilecg.handler.interfaces.ISystemStatus;
import me.torrenor.mobilecg.handler.interfaces.IVoipAndroidManager;
import me.torrenor.mobilecg.listener.GroupVideoContactsListener;
import me.torrenor.mobilecg.model.MemberInfo;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.FuncList;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.UtilsImpl;
import me.torrenor.mobilecg.util.interfaces.IImageUtils;
import me.torrenor.mobilecg.util.interfaces.IUtils;
import me.torrenor.voip.VoipImage;

public class BaseGroupVideoPreview implements IGroupVideoPreview, ICameraVoipDataCallback, GroupVideoContactsListener {
    /**
     * Set by listener callbacks and membership methods, cleared by the next onDrawFrame, which
     * rebuilds all tiles once, so several changes between two frames cost a single rebuild.
     */
    protected boolean invalidate = false;
    /**
     * True from a surface resize until the next initViews finishes; while set, the background is
     * recreated and getReuseObjectById refuses reuse, so every tile is built fresh for the new
     * size.
     */
    boolean surfaceChanged = false;
    int surfaceWidth;
    int surfaceHeight;
    /**
     * Height left for tiles after subtracting the bottom button bar (globalPaddingBottom) from the
     * surface height.
     */
    int surfaceVideoHeight;
    int paddingHorizontal = 2;
    int paddingVertical = 2;
    /**
     * Index into videoObjects of the tile hit by the last ACTION_DOWN, or -1 when none; the click
     * listener consumes and resets it.
     */
    int clickRectPosition = -1;
    int globalPaddingBottom;
    int padding = 0;
    ICamera cameraHandler;
    IUtils utils;
    ISystemStatus systemStatus;
    IGroupVideoContactsHandler groupVideoContactsHandler;
    /**
     * Id of the member flagged isSelf, found by findMyInnnerId; local preview frames are stamped
     * with it, and decoded frames carrying it are ignored.
     */
    protected int myInnnerId = -1;
    GLSurfaceView glsPreview;
    GLBaseRenderer videoRenderer;
    public IEventSender eventSender;
    GLSolidRectFrame background;
    /**
     * Edited under a lock on the list itself; the GL thread only reads a snapshot copied under
     * that lock.
     */
    protected List<MemberInfo> members = new ArrayList<>();
    Context context;
    IDBHandler dbHandler;
    private IGroupVideoPreview.GroupVideoPreviewClickListener groupVideoPreviewClickListener;
    /**
     * Cleared by end(); a pending connection check schedules its successor only while this is
     * true.
     */
    private boolean running = true;
    public static final int VIDEO_TIMEOUT_CHECK_INTERVAL = 1 * 1000;
    public static final int VIDEO_TIMEOUT = 5 * 1000;
    /**
     * Replaced as a whole in initVideoObjets and never edited in place, so readers copy the
     * reference into a local and work on one stable array.
     */
    private GroupVideoPreviewObject[] videoObjects = new GroupVideoPreviewObject[0];
    /**
     * Static, so it is shared by every instance and outlives tile rebuilds; keyed by member id,
     * each entry holds the newest remote frame in a soft reference the garbage collector may clear
     * under memory pressure.
     */
    private static Map<Integer, SoftReference<VoipImage>> lastVoipImages = new HashMap<>();
    IVoipAndroidManager voipAndroidManager;
    ICallService callService;
    IPreviewHelper previewHelper;
    /**
     * Time of the last render log line, used to write at most one per second.
     */
    private long lastLogRender = System.currentTimeMillis();
    IImageUtils imageUtils;

    public static BaseGroupVideoPreview getInstance_(Context ctx) {
        return new BaseGroupVideoPreview(ctx);
    }

    /**
     * Protected so layout subclasses that supply getVideoRects can be created; getInstance_ is the
     * plain factory for this class.
     */
    protected BaseGroupVideoPreview(Context ctx) {
        this.context = ctx;
        init();
    }

    /**
     * All collaborators are fetched once at construction; previewHelper is handed this instance.
     */
    void init() {
        voipAndroidManager = VoipAndroidManager.getInstance_(context);
        systemStatus = SystemStatus.getInstance_();
        eventSender = EventSender.getInstance_();
        cameraHandler = CameraHandler.getInstance_(context);
        imageUtils = ImageUtils.getInstance_(context);
        utils = UtilsImpl.getInstance_(context);
        groupVideoContactsHandler = GroupVideoContactsHandler.getInstance_();
        callService = CallServiceHandler.getInstance_();
        dbHandler = DBHandler.getInstance_(context);
        previewHelper = PreviewHelper.getInstance_(context, this);
    }

    @Override
    public void setGroupVideoPreviewClickListener(GroupVideoPreviewClickListener groupVideoPreviewClickListener) {
        this.groupVideoPreviewClickListener = groupVideoPreviewClickListener;
    }

    @Override
    public void onResume() {
    }

    /**
     * Undoes the registrations made in showPreview and clears the static frame cache, which
     * empties it for any other instance as well; clearing running lets each pending connection
     * check stop at its next run.
     */
    @Override
    public void end() {
        cameraHandler.removeListener(BaseGroupVideoPreview.this);
        callService.resetRender();
        groupVideoContactsHandler.removeListener(BaseGroupVideoPreview.this);
        eventSender.unregister(this);
        lastVoipImages.clear();
        running = false;
    }

    @Override
    public void repaint() {

    }

    @Override
    public void onPause() {
    }

    @Override
    public void onVoipPreviewDataCallback(VoipImage out) {
        // Camera frames are tagged with the own member id so render can find the own tile; passing
        // isSelf true keeps them out of the remote frame cache.
        out.userId = myInnnerId;
        render(out, true);
    }

    @Override
    public void onVoipDecodedDataCallback(VoipImage out) {
        render(out, false);
    }

    @Override
    public void remoteVideoChanged(boolean hasVideo) {

    }


    /**
     * Has to run before any frame can show: it sets the renderer listener, attaches the surface,
     * wires touch and click, registers for camera and membership events, and seeds the members
     * from the chatting group's current actors.
     */
    @Override
    public void showPreview(ViewGroup previewViewGroup, GLBaseRenderer videoRenderer, GLSurfaceView glsSurfaceView) {
        this.glsPreview = glsSurfaceView;
        this.videoRenderer = videoRenderer;

        this.padding = context.getResources().getDimensionPixelOffset(R.dimen.solrofen_group_video_member_border);
        this.globalPaddingBottom = context.getResources().getDimensionPixelOffset(R.dimen.solrofen_group_video_btn_h);
        Utils.debug("BaseGroupVideoPreview addView");
        videoRenderer.setListener(new GLBaseRenderer.StateListener() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                surfaceWidth = width;
                surfaceHeight = height;
                // Example: a 1080 by 1920 surface with a 150 pixel button bar leaves a
                // surfaceVideoHeight of 1770.
                surfaceVideoHeight = surfaceHeight - globalPaddingBottom;
                surfaceChanged = true;
                invalidate = true;
                Utils.debugFormat("BaseGroupVideoPreview onSurfaceChanged width %d, height %d" + this, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                // Runs on the GL thread; copying the list under its lock lets initViews work on a
                // fixed array while other threads keep editing members.
                if (invalidate) {
                    invalidate = false;
                    MemberInfo[] memberArray;
                    synchronized (members) {
                        memberArray = members.toArray(new MemberInfo[0]);
                    }
                    initViews(memberArray);
                }
            }

            @Override
            public void onDestroyed() {

            }
        });

        previewViewGroup.addView(glsPreview);

        // Only ACTION_DOWN is inspected, and the listener returns false in every case so the
        // view's normal click handling still runs and reaches the click listener below.
        glsPreview.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                GroupVideoPreviewObject[] videoObjects = this.videoObjects;
                if (videoObjects != null) {

                    for (int i = 0; i < videoObjects.length; i++) {
                        GroupVideoPreviewObject videoObject = videoObjects[i];
                        if (null == videoObject) continue;
                        // Hit testing uses the tile's origin rect in surface pixels; the first
                        // tile in array order that contains the point wins.
                        Rect scaledRect = videoObject.getOriginRect();
                        if (scaledRect != null) {
                            if (scaledRect.contains((int) event.getX(), (int) event.getY())) {
                                this.clickRectPosition = i;
                                return false;
                            }
                        }
                    }
                }
            }

            return false;
        });
        glsPreview.setOnClickListener(v -> {
            // The tile array may have been replaced between touch and click, so the stored index
            // is checked against the current length before use.
            if (clickRectPosition >= 0 && null != groupVideoPreviewClickListener) {
                GroupVideoPreviewObject[] videoObjects = this.videoObjects;
                if (null == videoObjects || clickRectPosition >= videoObjects.length) {
                    clickRectPosition = -1;
                    return;
                }
                GroupVideoPreviewObject videoObj = videoObjects[clickRectPosition];
                if (videoObj != null) {
                    MemberInfo member = videoObj.getMemberInfo();
                    if (member != null) {
                        groupVideoPreviewClickListener.onPreviewClick(clickRectPosition, member);
                    }
                }
            }
            // Reset after every click, handled or not, so a stale index never carries over to the
            // next tap.
            clickRectPosition = -1;
        });
        cameraHandler.addListener(this);
        groupVideoContactsHandler.addListener(this);
        // Seeding from actors already in the call covers members who joined before this view
        // existed; refreshAllMembers sets invalidate so they appear on the first drawn frame.
        List<MemberInfo> mems = groupVideoContactsHandler.getAllActors(systemStatus.getChattingGroup());
        if (mems != null) {
            refreshAllMembers(mems);
        }
        eventSender.register(this);
    }


    /**
     * Clears the renderer, then re-adds the full-surface background, rebuilt only on first use or
     * after a resize, followed by the tiles and the cached last frames. surfaceChanged is cleared
     * only at the end so reuse stays off for the whole rebuild.
     */
    private void initViews(MemberInfo[] members) {
        Utils.debugFormat("BaseGroupVideoPreview initViews members:%d", members.length);
        videoRenderer.clear(false);
        if (background == null || surfaceChanged) {
            background = new GLSolidRectFrame(videoRenderer, surfaceWidth, surfaceHeight, new Rect(0, 0, surfaceWidth, surfaceHeight), getColor());
        }
        background.addToRenderer(videoRenderer);

        initVideoObjets(members);
        showLastVideo(members);
        surfaceChanged = false;
    }

    /**
     * Colour of the full-surface background; subclasses can override it.
     */
    protected int getColor() {
        return context.getResources().getColor(R.color.solrofen_group_video_background);
    }

    /**
     * Refills freshly built tiles so they don't stay blank until the next frame: remote members
     * with an open camera get their cached frame, and the own member gets systemStatus's last
     * frame through a callback. Members with the camera closed get nothing. The cache lock is held
     * throughout, and render takes the same lock again, which Java allows on the same thread.
     */
    void showLastVideo(MemberInfo[] members) {
        synchronized (lastVoipImages) {
            FuncList.from(members).iterate(o -> {
                MemberInfo mi = (MemberInfo) o;
                if (mi.isCameraOpen()) {
                    SoftReference<VoipImage> voipImageSoftReference = lastVoipImages.get(mi.getId());
                    if (voipImageSoftReference != null) {
                        VoipImage last = voipImageSoftReference.get();
                        if (last != null) {
                            Utils.debugFormat("BaseGroupVideoPreview showLastVideo %d", mi.getId());
                            render(last, false);
                        }

                    }
                    if (mi.isSelf()) {
                        systemStatus.getLastFrame((ObjectGetter) o12 -> render(((VoipImage) o12), true));
                    }
                }
            });
        }
    }


    /**
     * video objects
     */
    private void initVideoObjets(MemberInfo[] members) {
        // The old tiles become a pool; getReuseObjectById removes each tile it hands out, so a
        // tile is reused at most once, and tiles left in the pool are not re-added after the
        // renderer was cleared in initViews.
        List<GroupVideoPreviewObject> reuseList = new ArrayList<>();
        reuseList.addAll(Arrays.asList(videoObjects));
        // At most six tiles exist; with eight members only the first six in members order get one.
        videoObjects = new GroupVideoPreviewObject[members.length > 6 ? 6 : members.length];
        // 提前算好rects
        Rect[] rects = getVideoRects(members);

        // Loops over the rects, not the members, so getVideoRects must return no more rects than
        // there are members and no more than six.
        for (int i = 0; i < rects.length; i++) {
            MemberInfo mi = members[i];
            Utils.debugFormat("BaseGroupVideoPreview bringTop %d", mi.getId());
            Rect originRect = rects[i];
            // Both names point to the same Rect, so a tile's origin and scaled rect end up equal.
            Rect scaledRect = rects[i];

            // A member with an existing tile keeps it and animates to the new rect; otherwise a
            // new tile is built directly at the rect.
            GroupVideoPreviewObject oldGroupVideo = tryFindReuseVideoObject(mi, originRect, scaledRect, reuseList);
            if (oldGroupVideo != null) {
                videoObjects[i] = oldGroupVideo;
            } else {
                videoObjects[i] = newVideoObject(mi, rects[i], scaledRect);
            }

        }
    }


    /**
     * A still-running move animation is ended first, snapping the tile to that animation's target,
     * and removed from the renderer, so the new animation starts from a settled rect. The tile is
     * re-added because the renderer was cleared before the rebuild, and it takes the current
     * MemberInfo.
     */
    public GroupVideoPreviewObject tryFindReuseVideoObject(MemberInfo mi, Rect originRect, Rect scaledRect, List<GroupVideoPreviewObject> reuseVideoList) {
        GroupVideoPreviewObject videoObject = getReuseObjectById(reuseVideoList, mi.getId());
        if (videoObject != null) {
            Utils.debugFormat("BaseGroupVideoPreview reuse view %d", videoObject.getMemberInfo().getId());
            if (videoObject.getAnimator() != null) {
                videoObject.getAnimator().onEnd();
                videoRenderer.removeAnimator(videoObject.getAnimator());
            }
            playVideoObjectRectChangeAnimator(videoObject, originRect, scaledRect);
            videoObject.addToRenderer(videoRenderer);
            videoObject.setMemberInfo(mi);
            return videoObject;
        }
        return null;
    }

    /**
     * 将views显示在前方
     */
    private void bringViewsToTop(List<GLBaseView> views) {
        for (int i = 0; i < views.size(); i++) {
            videoRenderer.bringViewToTop(views.get(i));
        }
    }

    /**
     * The update listener's values are used as percentages by getAnimatorRect; onEnd applies 100,
     * the exact target rect, and clears the tile's animator so tryFindReuseVideoObject later finds
     * nothing running.
     */
    public void playVideoObjectRectChangeAnimator(final GroupVideoPreviewObject videoPreviewObject, Rect originRect, Rect scaledRect) {
        GLAnimator animator = GLAnimator.ofFloats(200, 1, 0, 100);
        videoPreviewObject.setAnimator(animator);
        animator.setUpdateListener(new GLAnimator.AnimatorUpdateListener() {
            @Override
            public void onDuration(int num, float value) {
                setVideoAnimatorRect(videoPreviewObject, originRect, scaledRect, value);
            }

            @Override
            public void onEnd() {
                setVideoAnimatorRect(videoPreviewObject, originRect, scaledRect, 100);
                videoPreviewObject.setAnimator(null);
            }
        });
        videoRenderer.addAnimator(animator);
    }

    /**
     * Each step interpolates from the tile's current rect, which the previous step already moved,
     * not from where the animation began. Example for a left edge going from 0 to 200: value 50
     * gives 100, then value 75 gives 100 + 100 * 0.75 = 175, and onEnd's 100 lands exactly on 200.
     */
    private void setVideoAnimatorRect(GroupVideoPreviewObject videoPreviewObject, Rect originRectEnd, Rect scaledRectEnd, float value) {
        Utils.debugFormat("setVideoAnimatorRect ");

        Rect originRectStart = videoPreviewObject.getOriginRect();
        Rect scaledRectStart = videoPreviewObject.getScaledRect();

        Rect originRect = getAnimatorRect(originRectStart, originRectEnd, value);
        Rect scaledRect = getAnimatorRect(scaledRectStart, scaledRectEnd, value);
        videoPreviewObject.setViewsBorderRect(originRect, scaledRect);
        // The video now fills the tile's rect, so the next frame is fitted to the new tile again.
        videoPreviewObject.setRealRect(null);

        videoPreviewObject.setOriginRect(originRect);
        videoPreviewObject.setScaledRect(scaledRect);
    }

    /**
     * Linear interpolation of each edge with value as a percentage, truncated to int. Example:
     * start left 40, end left 240, value 25 gives 40 + 200 * 25 / 100 = 90.
     */
    private Rect getAnimatorRect(Rect start, Rect end, float value) {
        int left = (int) (start.left * 1.0f + (end.left - start.left) * value / 100);
        int top = (int) (start.top * 1.0f + (end.top - start.top) * value / 100);
        int right = (int) (start.right * 1.0f + (end.right - start.right) * value / 100);
        int bottom = (int) (start.bottom * 1.0f + (end.bottom - start.bottom) * value / 100);
        Rect rect = new Rect(left, top, right, bottom);
        return rect;
    }

    /**
     * Returns null for every id while surfaceChanged is set, forcing new tiles after a resize. A
     * match is removed through the iterator, so two members with the same id cannot share one
     * tile.
     */
    public GroupVideoPreviewObject getReuseObjectById(List<GroupVideoPreviewObject> reuseList, int id) {
        if (surfaceChanged) return null;
        Iterator<GroupVideoPreviewObject> iter = reuseList.iterator();
        while (iter.hasNext()) {
            GroupVideoPreviewObject video = iter.next();
            if (video.getMemberInfo().getId() == id) {
                iter.remove();
                return video;
            }
        }
        return null;
    }


    /**
     * The tile gets its own MemberInfo built from only the id and self flag; loadBackground and
     * loadBigVideo then add its frame and video layer to the renderer, in that order.
     */
    public GroupVideoPreviewObject newVideoObject(MemberInfo mi, Rect originRect, Rect scaledRect) {
        GroupVideoPreviewObject videoObject = new GroupVideoPreviewObject();
        videoObject.setOriginRect(originRect);
        videoObject.setScaledRect(scaledRect);
        videoObject.setMemberInfo(new MemberInfo(mi.getId(), mi.isSelf()));
        Utils.debugFormat("BaseGroupVideoPreview newVideoObject %s", mi.toString());
        loadBackground(videoObject);
        loadBigVideo(videoObject, originRect);
        return videoObject;
    }

    protected void loadBackground(GroupVideoPreviewObject videoPreviewObject) {
        videoPreviewObject.setBackground(new GLSolidRectFrame(
                videoRenderer, surfaceWidth, surfaceHeight, videoPreviewObject.getOriginRect(), 0));
        videoPreviewObject.getBackground().addToRenderer(videoRenderer);
    }

    /**
     * 加载视频图层
     */
    protected void loadBigVideo(GroupVideoPreviewObject videoObject, Rect rect) {
        // A new video layer starts with no video and the connection marked bad, so the tile shows
        // its no-video state until the first frame; render then clears the flag and starts the
        // connection checks.
        videoObject.setVideoFrame(new YUVVideoDisplayItemImp(videoRenderer, surfaceWidth, surfaceHeight, rect, 0));
        videoObject.getVideoFrame().setActive(true);
        videoObject.getVideoFrame().addToRenderer(videoRenderer);
        videoObject.getVideoFrame().setHasVideo(false);
        videoObject.setConnectionBad(true);
    }


    /**
     * Returns null in this class; the layout comes from a subclass, which gives one rect per tile
     * in members order.
     */
    public Rect[] getVideoRects(MemberInfo[] currentMembers) {
        // 子类实现
        return null;
    }


    /**
     * Clears the list without its lock and without setting invalidate, so tiles on screen are
     * rebuilt only at the next change that sets it.
     */
    @Override
    public void groupCallFinish() {
        members.clear();
    }

    //取voip数据
    @Override
    public void render(VoipImage out, boolean isSelf) {
        // Frames from users without a tile are dropped here, including members past the sixth.
        if (out == null) {
            return;
        }
        GroupVideoPreviewObject videoPreviewObject = getVideoObject(out.userId);
        if (videoPreviewObject == null) {
            return;
        }
        // Fitting runs before this frame is cached below, so checkVideoSize compares against the
        // previous frame from the same user.
        checkVideoSize(out, videoPreviewObject);
        checkVideoCameraChange(out, videoPreviewObject);

        if (utils.getCurrentTime() - lastLogRender > 1 * 1000) {
            Utils.debugFormat("GroupVideoRender %d,%s", out.userId, isSelf);
            lastLogRender = utils.getCurrentTime();
        }
        // 将最近一次视频帧存起来
        if (!isSelf) {
            // Decoded frames carrying the own id are dropped; the own tile is fed only from the
            // camera preview callback.
            if (myInnnerId == out.userId) {
                return;
            }
            VoipImage last;
            synchronized (lastVoipImages) {
                SoftReference<VoipImage> lastVoipImage = lastVoipImages.get(out.userId);
                // The cached buffer is reused while its soft reference is alive; if it was
                // collected, a fresh frame from newNullFrame is stored and then filled.
                if (lastVoipImage != null && lastVoipImage.get() != null) {
                    last = lastVoipImage.get();
                } else {
                    last = systemStatus.newNullFrame();
                    lastVoipImages.put(out.userId, new SoftReference<>(last));
                }

                // Running out of memory while copying skips this frame entirely, both the cache
                // update and the drawing.
                try {
                    systemStatus.copyFrame(out, last);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
        GroupVideoPreviewObject[] videoObjects = this.videoObjects;
        if (null == videoObjects) return;

        // 正在播放动画 暂停
        if (videoPreviewObject != null && !videoPreviewObject.isVideoPause()) {
            // A tile paused for a flip animation drops frames until the animation callback
            // unpauses it; the time stored here feeds the five second timeout in
            // checkUserConnection_.
            videoPreviewObject.setLastRender(utils.getCurrentTime());
            previewHelper.render(glsPreview, videoPreviewObject.getVideoFrame(), out, isSelf, false);
            videoPreviewObject.setLastFrameIsFront(out.isFrontCamera);
            // The first frame after a tile was built or timed out clears the bad flag, shows the
            // video if the camera is open, and starts a new chain of one-second checks.
            if (videoPreviewObject.isConnectionBad()) {
                videoPreviewObject.setConnectionBad(false);
                handleCameraChange(videoPreviewObject);
                checkUserConnection(videoPreviewObject.getMemberInfo().getId());
            }
        }
    }

    /**
     * The camera side is stored as 1 for front and 0 otherwise, with -1 before any frame, so the
     * first frame never triggers a flip. When a later frame's side differs, the tile is paused and
     * previewHelper plays a flip on its view, whose callback unpauses it; the new side is stored
     * on every frame.
     */
    private void checkVideoCameraChange(VoipImage out, GroupVideoPreviewObject videoObject) {
        if (videoObject == null || videoObject.getVideoFrame() == null) return;

        if (videoObject.getFrontCamera() != -1) {
            // need flip
            if (videoObject.getFrontCamera() != (out.isFrontCamera ? 1 : 0)) {
                videoObject.setVideoPause(true);
                previewHelper.playFlipAnimator(videoObject.getVideoFrame().getView(), (angle, timeInDuration, duration) -> {
                    videoObject.setVideoPause(false);
                });
            }
        }
        videoObject.setFrontCamera(out.isFrontCamera ? 1 : 0);
    }

    /**
     * Skips fitting when the tile already has a real rect and previewHelper.voipImageEquals
     * reports the cached frame matches this one. Otherwise previewHelper computes the rect the
     * picture should occupy inside the origin rect, and a changed rect is applied on the GL thread
     * through queueEvent.
     */
    private void checkVideoSize(VoipImage out, GroupVideoPreviewObject videoObject) {
        if (videoObject == null || videoObject.getVideoFrame() == null) return;
        VoipImage last = getLastVoipImage(out.userId);
        if (videoObject.getRealRect() != null && previewHelper.voipImageEquals(last, out)) {
            return;
        }
        Rect blackRect = previewHelper.checkVideoSize(out, videoObject.getOriginRect(), videoObject.getRealRect(), true);
        if (!blackRect.equals(videoObject.getRealRect())) {
            videoObject.setRealRect(blackRect);
            glsPreview.queueEvent(() -> videoObject.getVideoFrame().setBorderRect(blackRect));
        }
    }

    /**
     * Reads without the cache lock; null when the user has no entry or its frame was collected.
     */
    private VoipImage getLastVoipImage(int userId) {
        SoftReference<VoipImage> voipImageSoftReference = lastVoipImages.get(userId);
        if (voipImageSoftReference != null) {
            return voipImageSoftReference.get();
        } else {
            return null;
        }
    }


    /**
     * 根据用户ID获取成员信息
     */
    @Override
    public MemberInfo getMemberInfo(int userId) {
        // Linear search under the list lock; null when no member has the id.
        synchronized (members) {
            for (int i = 0; i < members.size(); i++) {
                MemberInfo mi = members.get(i);
                if (mi.getId() == userId) {
                    return mi;
                }
            }
        }
        return null;
    }

    /**
     * 根据用户ID获取视窗
     */
    private GroupVideoPreviewObject getVideoObject(int userId) {
        // Searches the current tile array, skipping empty slots and tiles without MemberInfo; null
        // when the user has no tile.
        GroupVideoPreviewObject[] videoObjects = this.videoObjects;
        if (videoObjects != null) {
            for (GroupVideoPreviewObject viewObj : videoObjects) {
                if (viewObj != null && viewObj.getMemberInfo() != null && viewObj.getMemberInfo().getId() == userId) {
                    return viewObj;
                }
            }
        }
        return null;
    }

    /**
     * Updates the tile's own MemberInfo, which for a newly built tile is a separate object from
     * the entry in members, then recomputes whether the layer shows video.
     */
    @Override
    public void memberCameraStateChanged(int userId, boolean hasVideo) {
        GroupVideoPreviewObject videoPreviewObject = getVideoObject(userId);
        if (videoPreviewObject == null) return;
        videoPreviewObject.getMemberInfo().setCameraOpen(hasVideo);
        if (videoPreviewObject != null && videoPreviewObject.getVideoFrame() != null) {
            handleCameraChange(videoPreviewObject);
        }
    }

    /**
     * Returns false without touching the members list, so addOneActor has no effect in this class.
     */
    @Override
    public boolean memberJoin(int userId, boolean isSelf, String uid) {
        return false;
    }

    /**
     * Two-way containment through MemberInfo.equals, so order does not matter and duplicates
     * within one list are not counted.
     */
    private boolean memberEquals(List<MemberInfo> members) {
        for (MemberInfo mi : members) {
            if (!this.members.contains(mi)) {
                return false;
            }
        }
        for (MemberInfo mi : this.members) {
            if (!members.contains(mi)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Merges while keeping the order of members already present: old members missing from the new
     * list are dropped, matched entries are removed from allMembers itself, which changes the
     * caller's list, and what remains is appended. Example: old [A, B, C] and new [C, D, A] leave
     * old [A, C] and new [D], giving [A, C, D] before sorting. An equal set returns without a
     * redraw.
     */
    @Override
    public void refreshAllMembers(List<MemberInfo> allMembers) {
        synchronized (this.members) {
            if (allMembers != null && memberEquals(allMembers)) {
                return;
            }
            // An empty list only gets here when members was not empty, since two empty lists
            // already counted as equal above; it clears the members and asks for a redraw.
            if (allMembers == null || (allMembers.isEmpty())) {
                members.clear();
                invalidate = true;
                return;
            }
            boolean memberFound = false;

            Iterator<MemberInfo> iteratorOld = members.iterator();
            while (iteratorOld.hasNext()) {
                MemberInfo memberOld = iteratorOld.next();

                memberFound = false;
                Iterator<MemberInfo> iteratorNew = allMembers.iterator();
                while (iteratorNew.hasNext()) {
                    MemberInfo memberNew = iteratorNew.next();
                    if (memberOld.getId() == memberNew.getId()) {

                        // Removing the match from the incoming list leaves only members not yet
                        // present for the addAll below.
                        iteratorNew.remove();
                        memberFound = true;
                        break;
                    }
                }
                //old list not found in new list,remove it.
                if (!memberFound) {
                    iteratorOld.remove();
                }
            }

            members.addAll(allMembers);
            // The last member flagged isSelf wins; with none flagged, the previous id stays.
            findMyInnnerId(members);
            membersOrder(members);
            invalidate = true;
        }
    }

    private void findMyInnnerId(List<MemberInfo> members) {
        Iterator<MemberInfo> iteratorNew = members.iterator();
        while (iteratorNew.hasNext()) {
            MemberInfo member = iteratorNew.next();
            if (member.isSelf()) {
                myInnnerId = member.getId();
            }
        }
    }

    /**
     * Moves the own member to the front; Collections.sort is stable, so the others keep their
     * relative order. Example: [A, C, D] with D as self becomes [D, A, C].
     */
    public void membersOrder(List<MemberInfo> list) {
        Collections.sort(list, (lhs, rhs) -> {
            if (lhs.isSelf()) {
                return -1;
            } else if (rhs.isSelf()) {
                return 1;
            }
            return 0;
        });
    }

    /**
     * Also drops the user's cached frame so a later rejoin doesn't show the old picture; returns
     * true only when the id was in the list.
     */
    @Override
    public boolean memberLeave(int userId) {
        Utils.debugFormat("BaseGroupVideoPreview member leave %d", userId);
        synchronized (members) {
            for (int i = 0; i < members.size(); i++) {
                MemberInfo mi = members.get(i);
                if (mi.getId() == userId) {
                    lastVoipImages.remove(userId);
                    members.remove(i);
                    invalidate = true;
                    Utils.debugFormat("BaseGroupVideoPreview member leave size %d", members.size());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true and asks for a redraw only when someone was removed; the frame cache is left as
     * it is.
     */
    @Override
    public boolean allMembersLeave() {
        Utils.debugFormat("BaseGroupVideoPreview all members leave ");
        synchronized (members) {
            if (members.size() > 0) {
                members.clear();
                invalidate = true;
                return true;
            }
        }
        return false;
    }


    /**
     * Reads the size without the list lock.
     */
    @Override
    public int getCurrentActorCount() {
        return (members != null ? members.size() : 0);
    }

    @Override
    public void setPadding(int paddingHorizontal, int paddingVertical) {
        this.paddingHorizontal = paddingHorizontal;
        this.paddingVertical = paddingVertical;
    }

    /**
     * Schedules one check VIDEO_TIMEOUT_CHECK_INTERVAL ms later on the calculation thread; each
     * check schedules the next, forming one chain per started tile.
     */
    void checkUserConnection(final int userId) {
        BackgroundExecutor.execute(() -> {
            checkUserConnection_(userId);
        }, VIDEO_TIMEOUT_CHECK_INTERVAL, BackgroundExecutor.ThreadType.CALCULATION);
    }

    /**
     * The chain ends when the tile is gone, when end() has cleared running, or when the camera is
     * open and nothing rendered for more than VIDEO_TIMEOUT ms. Example: last render at 10000 and
     * a check at 15500 gives 5500 > 5000, so the tile is marked bad and hides its video until
     * render restarts the chain. With the camera closed the chain keeps running.
     */
    void checkUserConnection_(final int userId) {
        GroupVideoPreviewObject videoPreviewObject = getVideoObject(userId);
        if (videoPreviewObject == null) return;
        if (videoPreviewObject.getMemberInfo().isCameraOpen()
                && utils.getCurrentTime() - videoPreviewObject.getLastRender() > VIDEO_TIMEOUT) {
            Utils.debugFormat("CallService groupVideo memberTimeout " + userId);
            videoPreviewObject.setConnectionBad(true);
            handleCameraChange(videoPreviewObject);
            return;
        }
        if (running) {
            checkUserConnection(userId);
        }
    }

    /**
     * Video shows only when the member's camera is open and the connection is not marked bad.
     */
    private void handleCameraChange(GroupVideoPreviewObject videoPreviewObject) {
        videoPreviewObject.getVideoFrame().setHasVideo(videoPreviewObject.getMemberInfo().isCameraOpen() && !videoPreviewObject.isConnectionBad());
    }

    @Override
    public void removeOneActor(MemberInfo actor) {
        this.memberLeave(actor.getId());
    }

    @Override
    public void addOneActor(MemberInfo actor) {
        this.memberJoin(actor.getId(), actor.isSelf(), actor.getUid());
    }

    @Override
    public void addOneWatcher(DuduGroupContact watcher) {

    }

    @Override
    public void removeOneWatcher(DuduGroupContact watcher) {

    }

}
