/*
 * Draws a grid of up to six member video tiles on an OpenGL surface during a group call, and
 * routes camera frames, member-list changes and taps to those tiles. Member changes can arrive on
 * any thread. They update the locked members list and set invalidate, and the next onDrawFrame on
 * the GL thread snapshots that list and rebuilds the tiles, reusing and animating existing ones by
 * member id. Local preview frames and decoded remote frames both go through render. render finds
 * the tile by userId, fits the tile's rect to the frame size, caches remote frames in a static
 * soft-reference map and hands drawing to the preview helper. A per-member watchdog marks a tile
 * bad when its frames stop, and end() detaches the listeners and stops that watchdog.
 */
package me.torrenor.mobilecg.activity.view;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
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
import me.torrenor.mobilecg.gameengine.opengl.GLFlipAnimation;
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

/**
 * Until showPreview runs, videoObjects is an empty array, so render returns at its tile lookup and
 * member events only mark the list invalid.
 */
public class BaseGroupVideoPreview implements IGroupVideoPreview, ICameraVoipDataCallback, GroupVideoContactsListener {

    /**
     * Limit, in the units of utils.getCurrentTime(), on the time since a tile's last drawn frame;
     * beyond it checkUserConnection_ marks a camera-on tile as a bad connection.
     */
    public static final int VIDEO_TIMEOUT = 5000;

    /**
     * Delay passed to BackgroundExecutor between two watchdog checks of the same member.
     */
    public static final int VIDEO_TIMEOUT_CHECK_INTERVAL = 1000;
    GLBaseRenderer videoRenderer;
    GLSurfaceView glsPreview;
    GLSolidRectFrame background;
    /**
     * initVideoObjets replaces this array as a whole and then fills it slot by slot, so readers on
     * the touch, render and watchdog paths copy the reference first and skip null slots.
     */
    private GroupVideoPreviewObject[] videoObjects = new GroupVideoPreviewObject[0];
    /**
     * Guarded by synchronizing on the list itself, and kept with the self member first by
     * membersOrder.
     */
    protected List<MemberInfo> members = new ArrayList<MemberInfo>();

    private IGroupVideoPreview.GroupVideoPreviewClickListener groupVideoPreviewClickListener;

    /**
     * Set from onSurfaceChanged on the GL thread; surfaceVideoHeight subtracts the bottom button
     * height read in showPreview.
     */
    int surfaceWidth, surfaceHeight, surfaceVideoHeight;
    int paddingHorizontal = 2;
    int paddingVertical = 2;
    /**
     * Index into videoObjects recorded on ACTION_DOWN and consumed by the click listener; -1 when
     * no tile was hit.
     */
    int clickRectPosition = -1;
    int globalPaddingBottom;
    /**
     * Set wherever the members list changes or the surface resizes, and cleared by onDrawFrame,
     * which then rebuilds every tile from a snapshot.
     */
    protected boolean invalidate = false;
    /**
     * While true, initViews rebuilds the full-surface background and getReuseObjectById refuses
     * reuse, so every tile is made afresh at the new size.
     */
    boolean surfaceChanged = false;
    ICamera cameraHandler;
    IUtils utils;
    ISystemStatus systemStatus;
    IGroupVideoContactsHandler groupVideoContactsHandler;
    public IEventSender eventSender;
    IDBHandler dbHandler;
    IVoipAndroidManager voipAndroidManager;
    ICallService callService;
    IPreviewHelper previewHelper;
    IImageUtils imageUtils;

    /**
     * Member id of the local user, -1 until findMyInnnerId sees a self member; local preview
     * frames are stamped with it, and decoded frames carrying it are dropped.
     */
    protected int myInnnerId = -1;

    /**
     * Cleared by end() so that watchdog checks stop rescheduling themselves.
     */
    private boolean running = true;

    /**
     * Static, so shared by every instance and emptied by any instance's end(). Frames are held
     * softly, so a frame can vanish at any time; every reader treats a missing frame as no cached
     * frame.
     */
    private static Map<Integer, SoftReference<VoipImage>> lastVoipImages = new HashMap<>();


    Context context;

    int padding = 0;

    protected BaseGroupVideoPreview(Context context) {
        this.context = context;
        init();
    }

    public static BaseGroupVideoPreview getInstance_(Context context) {
        return new BaseGroupVideoPreview(context);
    }

    /**
     * Called from the constructor after context is set, since several of these getters take it.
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
    public void setGroupVideoPreviewClickListener(IGroupVideoPreview.GroupVideoPreviewClickListener groupVideoPreviewClickListener) {
        this.groupVideoPreviewClickListener = groupVideoPreviewClickListener;
    }


    @Override
    public void onResume() {
    }

    /**
     * Removes this object from the camera handler, the contacts handler and the event bus, empties
     * the frame cache shared by every instance, and stops watchdog rescheduling; a check already
     * queued still runs once but does not queue another.
     */
    @Override
    public void end() {
        cameraHandler.removeListener(this);
        groupVideoContactsHandler.removeListener(this);
        eventSender.unregister(BaseGroupVideoPreview.this);
        lastVoipImages.clear();
        running = false;
    }

    @Override
    public void repaint() {
    }

    @Override
    public void onPause() {
    }

    /**
     * The own id is written into each local frame so render can find the self tile; passing
     * isCurrent true keeps the frame out of the remote-frame cache.
     */
    @Override
    public void onVoipPreviewDataCallback(VoipImage out) {
        out.userId = myInnnerId;
        render(out, true);
    }

    /**
     * Decoded frames keep their own userId; render caches them and drops any frame that carries
     * the own id.
     */
    @Override
    public void onVoipDecodedDataCallback(VoipImage out) {
        render(out, false);
    }

    @Override
    public void remoteVideoChanged(boolean open) {
    }

    /**
     * Takes the given renderer and surface, adds the surface to the container, then subscribes to
     * the camera, contacts and event sources and loads the current actors of the chatting group.
     * refreshAllMembers only marks the list invalid, so tiles appear on the next drawn frame.
     */
    @Override
    public void showPreview(ViewGroup container,GLBaseRenderer glBaseRenderer,GLSurfaceView glSurfaceView) {
        glsPreview = glSurfaceView;
        videoRenderer = glBaseRenderer;

        padding = context.getResources().getDimensionPixelOffset(R.dimen.solrofen_group_video_member_border);
        globalPaddingBottom = context.getResources().getDimensionPixelOffset(R.dimen.solrofen_group_video_btn_h);
        Utils.debug("BaseGroupVideoPreview addView");
        glBaseRenderer.setListener(new GLBaseRenderer.StateListener() {
            @Override
            public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {

            }

            // Runs on the GL thread on every resize; raising both flags forces a full rebuild at
            // the new size on the next frame.
            @Override
            public void onSurfaceChanged(GL10 gl10, int width, int height) {
                surfaceWidth = width;
                surfaceHeight = height;
                surfaceVideoHeight = surfaceHeight - globalPaddingBottom;
                surfaceChanged = true;
                invalidate = true;
                Utils.debugFormat("BaseGroupVideoPreview onSurfaceChanged width %d, height %d" + this, width, height);

            }

            // Rebuilds only when flagged. The members list is copied under its lock, so other
            // threads can keep changing it while initViews works on the copy.
            @Override
            public void onDrawFrame(GL10 gl10) {
                if(invalidate) {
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

        container.addView(glsPreview);
        // Hit-testing happens on ACTION_DOWN against each tile's origin rect. Returning false in
        // every case leaves the view free to detect the click that onClick then handles.
        glsPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    GroupVideoPreviewObject[] cloneVideoObjects = videoObjects;
                    if (cloneVideoObjects != null) {
                        int i = 0, l = cloneVideoObjects.length;
                        for (; i < l; i++) {
                            GroupVideoPreviewObject groupVideoPreviewObject = cloneVideoObjects[i];
                            if (null != groupVideoPreviewObject) {
                                Rect rect = groupVideoPreviewObject.getOriginRect();
                                // The first tile whose rect contains the touch point wins;
                                // overlapping tiles later in the array are not considered.
                                if (rect != null && rect.contains((int) event.getX(), (int) event.getY())) {
                                    clickRectPosition = i;
                                    return false;
                                }
                            }
                        }
                    }
                }
                return false;
            }
        });

        // Uses the index from the preceding ACTION_DOWN. The array may have been rebuilt since
        // then, so the index is bounds-checked against the current copy, and it is reset after
        // every click whether or not the listener was told.
        glsPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickRectPosition >= 0 && null != groupVideoPreviewClickListener) {
                    GroupVideoPreviewObject[] cloneVideoObjects = videoObjects;
                    if (null != cloneVideoObjects && clickRectPosition < cloneVideoObjects.length) {
                        GroupVideoPreviewObject groupVideoPreviewObject = cloneVideoObjects[clickRectPosition];
                        if (groupVideoPreviewObject != null) {
                            MemberInfo memberInfo = groupVideoPreviewObject.getMemberInfo();
                            if (memberInfo != null) {
                                groupVideoPreviewClickListener.onPreviewClick(clickRectPosition, memberInfo);
                            }
                        }
                    }
                }

                clickRectPosition = -1;
            }
        });


        cameraHandler.addListener(this);
        groupVideoContactsHandler.addListener(this);
        // The initial member list comes from the handler for the chatting group; a null result
        // leaves members untouched.
        List<MemberInfo> members = groupVideoContactsHandler.getAllActors(systemStatus.getChattingGroup());
        if (members != null) {
            refreshAllMembers(members);
        }
        eventSender.register(this);
    }


    /**
     * Runs on the GL thread. The renderer is emptied first, so the background and every tile, new
     * or reused, are added again: background first, then tiles, then replayed cached frames.
     */
    private void initViews(final MemberInfo[] members) {
        Utils.debugFormat("BaseGroupVideoPreview initViews members:%d", members.length);
        videoRenderer.clear(false);

        // The full-surface background is kept across rebuilds and recreated only when the surface
        // size has changed.
        if (background == null || surfaceChanged) {
            background = new GLSolidRectFrame(videoRenderer, surfaceWidth, surfaceHeight, new Rect(0, 0, surfaceWidth, surfaceHeight), getColor());
        }
        background.addToRenderer(videoRenderer);
        initVideoObjets(members);
        showLastVideo(members);
        // Cleared only after the tiles are built, because getReuseObjectById reads it to refuse
        // reuse at a new size.
        this.surfaceChanged = false;
    }

    /**
     * Colour of the full-surface background; protected so that a subclass can supply another.
     */
    protected int getColor() {
        return context.getResources().getColor(R.color.solrofen_group_video_background);
    }

    /**
     * Refills freshly built tiles with the most recent frame so they do not stay blank until the
     * next frame arrives. Only camera-on members are handled: a remote member's cached frame is
     * replayed as a decoded frame, and for the self member the last local frame is fetched from
     * systemStatus and drawn as current. A cleared soft reference skips the replay.
     */
    void showLastVideo(MemberInfo[] members) {
        synchronized (lastVoipImages) {
            FuncList.from(members).iterate(new FuncList.Action1<MemberInfo>() {
                @Override
                public void call(MemberInfo memberInfo) {
                    if (memberInfo.isCameraOpen()) {
                        SoftReference<VoipImage> voipImageSoftReference = lastVoipImages.get(memberInfo.getId());
                        if (voipImageSoftReference != null) {
                            VoipImage voipImage = voipImageSoftReference.get();
                            if (voipImage != null) {
                                Utils.debugFormat("BaseGroupVideoPreview showLastVideo %d", memberInfo.getId());
                                render(voipImage, false);
                            }
                        }
                        if (memberInfo.isSelf()) {//暂停的时候 把最后一帧渲染
                            systemStatus.getLastFrame(new ObjectGetter() {
                                @Override
                                public void getter(Object returnVal) {
                                    render((VoipImage) returnVal, true);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Copies the previous tiles into a list so each can be claimed once by member id, then
     * allocates at most six slots and fills slot i from member i and rect i of getVideoRects,
     * passing the same rect as both origin and scaled rect. Example: old tiles for ids 3, 5 and 7
     * with new members 5 and 9 give slot 0 the reused tile of 5, animated to its new rect, and
     * slot 1 a new tile for 9; tiles 3 and 7 are left out of the array.
     */
    private void initVideoObjets(MemberInfo[] members) {
        List<GroupVideoPreviewObject> oldVideoObjects = new ArrayList<>();
        oldVideoObjects.addAll(Arrays.asList(videoObjects));
        videoObjects = new GroupVideoPreviewObject[members.length > 6 ? 6 : members.length];
        Rect[] rects = getVideoRects(members);
        for (int i = 0; i < rects.length; i++) {
            MemberInfo mi = members[i];
            Utils.debugFormat("BaseGroupVideoPreview initView %d", mi.getId());
            Rect scaledRect = rects[i];
            GroupVideoPreviewObject reuseGroupVideoPreviewObject = tryFindReuseVideoObject(mi, rects[i], scaledRect, oldVideoObjects);
            if (reuseGroupVideoPreviewObject != null) {
                videoObjects[i] = reuseGroupVideoPreviewObject;
            } else {
                videoObjects[i] = newVideoObject(mi, rects[i], scaledRect);
            }
        }
    }

    /**
     * Returns null when no old tile matches or the surface has changed. A matched tile first has
     * any running animator ended and removed from the renderer, then gets a new move animation
     * toward the given rects, is re-added to the emptied renderer and takes the new MemberInfo
     * object.
     */
    public GroupVideoPreviewObject tryFindReuseVideoObject(MemberInfo mi, Rect originRect, Rect scaledRect, List<GroupVideoPreviewObject> oldVideoObjects) {
        GroupVideoPreviewObject obj = getReuseObjectById(oldVideoObjects, mi.getId());
        if (obj != null) {
            Utils.debugFormat("BaseGroupVideoPreview reuse view %d", obj.getMemberInfo().getId());
            if (obj.getAnimator() != null) {
                obj.getAnimator().onEnd();
                videoRenderer.removeAnimator(obj.getAnimator());
            }
            playVideoObjectRectChangeAnimator(obj, originRect, scaledRect);
            obj.addToRenderer(videoRenderer);
            obj.setMemberInfo(mi);
            return obj;
        }
        return null;
    }

    private void bringViewsToTop(List<GLBaseView> views) {
        for (int i = 0; i < views.size(); i++) {
            videoRenderer.bringViewToTop(views.get(i));
        }
    }

    /**
     * Moves a tile from its current rects to the target rects. setVideoAnimatorRect treats each
     * reported progress value as a percentage, and onEnd passes 100 so the tile lands exactly on
     * the target before its animator is cleared, which tryFindReuseVideoObject checks.
     */
    public void playVideoObjectRectChangeAnimator(final GroupVideoPreviewObject videoPreviewObject, final Rect originRect, final Rect scaledRect) {
        final GLAnimator animator = GLAnimator.ofFloats(200, 1, 0, 100);
        videoPreviewObject.setAnimator(animator);

        animator.setUpdateListener(new GLAnimator.AnimatorUpdateListener() {
            @Override
            public void onDuration(int index, float duration) {
                setVideoAnimatorRect(videoPreviewObject, originRect, scaledRect, duration);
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
     * Layout hook: rect i is the tile for member i, and the array's length sets how many slots
     * initVideoObjets fills.
     */
    public Rect[] getVideoRects(MemberInfo[] members) {
        return null;
    }

    /**
     * Each step interpolates from the tile's current rect, already moved by earlier steps, not
     * from where the animation began, so progress compounds. Example: left going from 0 to 100, a
     * step at 50 gives 50, and a following step at 75 gives 50 + 50 * 75 / 100 = 87.
     */
    private void setVideoAnimatorRect(GroupVideoPreviewObject videoPreviewObject, Rect originRectEnd, Rect scaledRectEnd, final float duration) {
        Utils.debugFormat("setVideoAnimatorRect ");
        Rect originRectStart = videoPreviewObject.getOriginRect();
        Rect scaledRectStart = videoPreviewObject.getScaledRect();
        Rect originRect = getAnimatorRect(originRectStart, originRectEnd, duration);
        Rect scaledRect = getAnimatorRect(scaledRectStart, scaledRectEnd, duration);

        //更新边框以及视频frame的信息，当中需要记录当前在当前帧的矩形，以及前一帧的矩形
        videoPreviewObject.setViewsBorderRect(originRect, scaledRect);
        // The video now fills the tile's rect, so the next frame is fitted to the new tile again.
        videoPreviewObject.setRealRect(null);
        videoPreviewObject.setOriginRect(originRect);
        videoPreviewObject.setScaledRect(scaledRect);

    }

    /**
     * Interpolates each edge linearly by duration/100 and truncates toward zero with the int cast.
     * Example: left from 10 to 110 at 25 gives 10 + 100 * 25 / 100 = 35; 0 returns the start rect
     * and 100 the end rect.
     */
    private Rect getAnimatorRect(Rect rectStart, Rect rectEnd, float duration) {
        int left = (int) (rectStart.left * 1.0f + (rectEnd.left - rectStart.left) * duration / 100);
        int top = (int) (rectStart.top * 1.0f + (rectEnd.top - rectStart.top) * duration / 100);
        int right = (int) (rectStart.right * 1.0f + (rectEnd.right - rectStart.right) * duration / 100);
        int bottom = (int) (rectStart.bottom * 1.0f + (rectEnd.bottom - rectStart.bottom) * duration / 100);

        Rect rect = new Rect(left, top, right, bottom);
        return rect;
    }

    /**
     * Removes the match from the list, so one old tile can be claimed by only one member. Returns
     * null on a surface change, so every tile is rebuilt at the new size.
     */
    public GroupVideoPreviewObject getReuseObjectById(List<GroupVideoPreviewObject> oldVideoObjects, int id) {
        if (surfaceChanged) {
            return null;
        }

        Iterator<GroupVideoPreviewObject> oldsIter = oldVideoObjects.iterator();
        while (oldsIter.hasNext()) {
            GroupVideoPreviewObject obj = oldsIter.next();
            if (obj.getMemberInfo().getId() == id) {
                oldsIter.remove();
                return obj;
            }
        }
        return null;
    }

    /**
     * Builds a tile from scratch: its MemberInfo is a fresh object holding only the id and self
     * flag of mi, and a background and a video frame are then created at originRect and added to
     * the renderer.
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


    /**
     * Tile background covering its origin rect, created with colour 0 and added to the renderer
     * before the video frame.
     */
    protected void loadBackground(GroupVideoPreviewObject videoPreviewObject) {
        videoPreviewObject.setBackground(new GLSolidRectFrame(videoRenderer, surfaceWidth, surfaceHeight, videoPreviewObject.getOriginRect(), 0));
        videoPreviewObject.getBackground().addToRenderer(videoRenderer);
    }

    /**
     * A new video frame starts with no video and the connection marked bad, so it shows no picture
     * until render delivers a first frame; that frame clears the flag, updates hasVideo and starts
     * the watchdog.
     */
    protected void loadBigVideo(GroupVideoPreviewObject videoObject, Rect rect) {
        videoObject.setVideoFrame(new YUVVideoDisplayItemImp(videoRenderer, surfaceWidth, surfaceHeight, rect, 0));
        videoObject.getVideoFrame().setActive(true);
        videoObject.getVideoFrame().addToRenderer(videoRenderer);
        videoObject.getVideoFrame().setHasVideo(false);
        videoObject.setConnectionBad(true);
    }

    /**
     * Empties the members list without setting invalidate, so the tiles on screen are rebuilt only
     * at the next change that does set it.
     */
    @Override
    public void groupCallFinish() {
        members.clear();
    }

    /**
     * Time of the last render log line, used to log at most once per 1000 units of
     * utils.getCurrentTime().
     */
    private long lastLogRender = System.currentTimeMillis();

    /**
     * Draws one frame into the tile of out.userId and drops frames that have no tile. The size and
     * camera-facing checks run before the frame is cached, so checkVideoSize compares the frame
     * against the previously cached one.
     */
    @Override
    public void render(VoipImage out, boolean isCurrent) {
        if (out == null) {
            return;
        }
        GroupVideoPreviewObject videoPreviewObject = getVideoObject(out.userId);
        if (videoPreviewObject == null) {
            return;
        }

        checkVideoSize(out, videoPreviewObject);
        checkVideoCameraChange(out, videoPreviewObject);
        if (utils.getCurrentTime() - lastLogRender > 1000) {
            Utils.debugFormat("GroupVideoRender %d,%s", out.userId, isCurrent);
            lastLogRender = utils.getCurrentTime();
        }

        // Decoded frames are copied into a cached image per member so a rebuilt tile can be
        // refilled. The own id is dropped here because the local tile is fed by preview frames.
        if (!isCurrent) {
            if (myInnnerId == out.userId) {
                return;
            }

            synchronized (lastVoipImages) {
                SoftReference<VoipImage> lastVoipImageRef = lastVoipImages.get(out.userId);
                VoipImage lastVoipImage = null;
                // A missing or collected cache entry is replaced by a new empty frame from
                // systemStatus, which copyFrame then fills.
                if (lastVoipImageRef != null && lastVoipImageRef.get() != null) {
                    lastVoipImage = lastVoipImageRef.get();
                } else {
                    lastVoipImage = systemStatus.newNullFrame();
                    lastVoipImages.put(out.userId, new SoftReference<VoipImage>(lastVoipImage));
                }
                // If copying runs out of memory, the frame is not drawn at all.
                try {
                    systemStatus.copyFrame(out, lastVoipImage);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    return;
                }
            }

        }

        GroupVideoPreviewObject[] cloneVideoObjects = this.videoObjects;
        if (cloneVideoObjects == null) {
            return;
        }
        // While a camera flip animation runs, the tile is paused and the frame is skipped. The
        // last render time is not updated then, so paused time counts toward the watchdog timeout.
        if (videoPreviewObject != null && !videoPreviewObject.isVideoPause()) {
            videoPreviewObject.setLastRender(utils.getCurrentTime());
             previewHelper.render(glsPreview, videoPreviewObject.getVideoFrame(), out, isCurrent, false);
            videoPreviewObject.setLastFrameIsFront(out.isFrontCamera);

            // First frame after the tile was created or timed out: the bad flag is cleared,
            // hasVideo is recomputed and a new watchdog chain starts for this member.
            if (videoPreviewObject.isConnectionBad()) {
                videoPreviewObject.setConnectionBad(false);
                handleCameraChange(videoPreviewObject);
                checkUserConnection(videoPreviewObject.getMemberInfo().getId());
            }
        }

    }

    /**
     * Tracks the camera facing per tile as 1 for front and 0 for back, with -1 treated as not yet
     * seen. A switch pauses the tile and starts a flip animation, and the first angle callback
     * lifts the pause, so frames resume while the flip is still animating.
     */
    private void checkVideoCameraChange(VoipImage out, final GroupVideoPreviewObject videoPreviewObject) {
        if (videoPreviewObject != null && videoPreviewObject.getVideoFrame() != null) {
            if(videoPreviewObject.getFrontCamera() != -1 && videoPreviewObject.getFrontCamera() != (out.isFrontCamera ? 1 : 0)) {
                videoPreviewObject.setVideoPause(true);
                previewHelper.playFlipAnimator(videoPreviewObject.getVideoFrame().getView(), new GLFlipAnimation.CallBack() {
                    @Override
                    public void angleChanged(float currentRotate, long duration, long allDuration) {
                        videoPreviewObject.setVideoPause(false);
                    }
                });
            }
            videoPreviewObject.setFrontCamera(out.isFrontCamera ? 1 : 0);
        }
    }

    /**
     * Recomputes the fitted video rect inside the tile when none is set or when
     * previewHelper.voipImageEquals finds the new frame differs from the cached one. A changed
     * rect is stored at once but applied to the frame through queueEvent, so the GL object is
     * touched only on the GL thread.
     */
    private void checkVideoSize(VoipImage out, final GroupVideoPreviewObject videoPreviewObject) {
        if (videoPreviewObject != null && videoPreviewObject.getVideoFrame() != null) {
            VoipImage lastVoipImage = getLastVoipImage(out.userId);
            if (videoPreviewObject.getRealRect() == null || !previewHelper.voipImageEquals(lastVoipImage, out)) {
                final Rect realRect = previewHelper.checkVideoSize(out, videoPreviewObject.getOriginRect(), videoPreviewObject.getRealRect(), true);
                if (!realRect.equals(videoPreviewObject.getRealRect())) {
                    videoPreviewObject.setRealRect(realRect);
                    glsPreview.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            videoPreviewObject.getVideoFrame().setBorderRect(realRect);
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns null both when no frame was cached for the id and when the soft reference has been
     * cleared.
     */
    private VoipImage getLastVoipImage(int id) {
        SoftReference<VoipImage> lastVoipImage = lastVoipImages.get(id);

        if (lastVoipImage != null) {
            return lastVoipImage.get();
        }
        return null;
    }

    /**
     * Looks up under the members lock and returns the first member with that id, or null.
     */
    @Override
    public MemberInfo getMemberInfo(int innerId) {
        synchronized (members) {
            for (int i = 0; i < members.size(); i++) {
                MemberInfo mi = members.get(i);
                if (mi.getId() == innerId) {
                    return mi;
                }
            }
            return null;
        }
    }

    /**
     * Linear search of the current tile array; the first tile whose member has the id wins.
     */
    private GroupVideoPreviewObject getVideoObject(int innerId) {
        GroupVideoPreviewObject[] cloneVideoObjects = this.videoObjects;
        if (cloneVideoObjects != null) {
            for (GroupVideoPreviewObject groupVideoPreviewObject : cloneVideoObjects) {
                if (groupVideoPreviewObject != null && groupVideoPreviewObject.getMemberInfo() != null && groupVideoPreviewObject.getMemberInfo().getId() == innerId) {
                    return groupVideoPreviewObject;
                }
            }
        }
        return null;
    }


    /**
     * Updates the camera flag on the tile's MemberInfo, which for a newly built tile is a separate
     * object from the one in members, and then recomputes hasVideo. Members without a tile are
     * ignored.
     */
    @Override
    public void memberCameraStateChanged(final int innerId, final boolean state) {
        GroupVideoPreviewObject videoPreviewObject = getVideoObject(innerId);
        if (videoPreviewObject == null) {
            return;
        }
        videoPreviewObject.getMemberInfo().setCameraOpen(state);
        if (videoPreviewObject != null && videoPreviewObject.getVideoFrame() != null) {
            handleCameraChange(videoPreviewObject);
        }
    }

    @Override
    public boolean memberJoin(int innerId, boolean isHost, String uid) {
        return false;
    }

    /**
     * Two-way containment using MemberInfo.equals. Counts are not compared, so a list with
     * duplicates can match one without them.
     */
    private boolean memberEquals(List<MemberInfo> members1) {
        for (MemberInfo memberInfo : members1) {
            if (!members.contains(memberInfo)) {
                return false;
            }
        }
        for (MemberInfo memberInfo : members) {
            if (!members1.contains(memberInfo)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Merges a new actor list into members by id and keeps the existing MemberInfo objects for
     * members still present. Matched entries are removed from memberInfos itself, so the caller's
     * list changes, and whatever remains is appended as new members. Example: members [A1, B2] and
     * new [B2', C3] remove A1, drop B2' from the argument, and leave [B2, C3] before self-first
     * ordering. A null list, or an empty one while members is not empty, clears members.
     */
    @Override
    public void refreshAllMembers(List<MemberInfo> memberInfos) {
        synchronized (members) {
            if (memberInfos != null && memberEquals(memberInfos)) {
                return;
            }

            if (memberInfos == null || memberInfos.isEmpty()) {
                members.clear();
                invalidate = true;
                return;
            }
            Iterator<MemberInfo> oldIter = members.iterator();
            while (oldIter.hasNext()) {
                MemberInfo oldMember = oldIter.next();
                boolean iterFound = false;
                Iterator<MemberInfo> newIter = memberInfos.iterator();
                while (newIter.hasNext()){
                    MemberInfo newMember = newIter.next();
                    if (oldMember.getId() == newMember.getId()) {
                        newIter.remove();
                        iterFound = true;
                        break;
                    }
                }
                if (!iterFound) {
                    oldIter.remove();
                }
            }
            members.addAll(memberInfos);
            findMyInnnerId(members);
            membersOrder(members);
            invalidate = true;
        }
    }

    /**
     * If several entries are self, the last one's id is kept; with none, myInnnerId keeps its
     * previous value.
     */
    private void findMyInnnerId(List<MemberInfo> members) {
        Iterator<MemberInfo> memberInfoIterator = members.iterator();
        while (memberInfoIterator.hasNext()) {
            MemberInfo memberInfo = memberInfoIterator.next();
            if (memberInfo.isSelf()) {
                BaseGroupVideoPreview.this.myInnnerId = memberInfo.getId();
            }
        }
    }


    /**
     * Moves self members to the front; Collections.sort is stable, so the others keep their
     * existing order.
     */
    public void membersOrder(List<MemberInfo> list) {
        Collections.sort(list, new Comparator<MemberInfo>() {
            @Override
            public int compare(MemberInfo o1, MemberInfo o2) {
                if (o1.isSelf()) {
                    return -1;
                } else if (o2.isSelf()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Drops the member and its cached frame, and its tile goes at the next rebuild. Returns
     * whether the id was found.
     */
    @Override
    public boolean memberLeave(int innerId) {
        Utils.debugFormat("BaseGroupVideoPreview member leave %d", innerId);
        synchronized (members) {
            for (int i = 0; i < members.size(); i++) {
                MemberInfo mi = members.get(i);
                if (mi.getId() == innerId) {
                    lastVoipImages.remove(innerId);
                    members.remove(i);
                    invalidate = true;
                    Utils.debugFormat("BaseGroupVideoPreview member leave size %d", members.size());
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns true only if there was something to clear; the shared frame cache is left as it is.
     */
    @Override
    public boolean allMembersLeave() {
        Utils.debugFormat("BaseGroupVideoPreview all members leave ");
        synchronized (members) {
            if (members.size() > 0) {
                members.clear();
                invalidate = true;
                return true;
            } else {
                return false;
            }
        }


    }


    /**
     * Reads the size without taking the members lock.
     */
    @Override
    public int getCurrentActorCount() {
        if (members != null) {
            return members.size();
        } else {
            return 0;
        }
    }

    @Override
    public void setPadding(int paddingHorizontal, int paddingVertical) {
        this.paddingHorizontal = paddingHorizontal;
        this.paddingVertical = paddingVertical;
    }

    /**
     * Schedules one watchdog check for the member after VIDEO_TIMEOUT_CHECK_INTERVAL on the
     * CALCULATION thread type; checkUserConnection_ keeps the chain going.
     */
    void checkUserConnection(final int innerId) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                checkUserConnection_(innerId);
            }
        }, VIDEO_TIMEOUT_CHECK_INTERVAL, BackgroundExecutor.ThreadType.CALCULATION);
    }

    /**
     * Ends the chain when the member has no tile or when it times out. A camera-on tile with no
     * frame drawn for more than VIDEO_TIMEOUT is marked bad and its video hidden, and render
     * restarts the chain on the next frame. Otherwise, including while the camera is off, it
     * reschedules while running. Example: a last render at 10000 and a check at 15001 give 5001 >
     * 5000, which is a timeout.
     */
    void checkUserConnection_(int innerId) {
        GroupVideoPreviewObject videoPreviewObject = getVideoObject(innerId);
        if (videoPreviewObject != null) {
            if (videoPreviewObject.getMemberInfo().isCameraOpen() && utils.getCurrentTime() - videoPreviewObject.getLastRender() > VIDEO_TIMEOUT) {
                Utils.debugFormat("CallService groupVideo memberTimeout " + innerId);
                videoPreviewObject.setConnectionBad(true);
                handleCameraChange(videoPreviewObject);
            } else {
                if (running) {
                    checkUserConnection(innerId);
                }
            }
        }
    }

    /**
     * Shows video only when the member's camera is on and the connection is not marked bad.
     */
    private void handleCameraChange(GroupVideoPreviewObject videoPreviewObject) {
        videoPreviewObject.getVideoFrame().setHasVideo(videoPreviewObject.getMemberInfo().isCameraOpen() && !videoPreviewObject.isConnectionBad());
    }

    /**
     * Forwards to memberLeave by id.
     */
    @Override
    public void removeOneActor(MemberInfo memberInfo) {
        memberLeave(memberInfo.getId());
    }

    /**
     * Forwards to memberJoin and ignores its result.
     */
    @Override
    public void addOneActor(MemberInfo memberInfo) {
        memberJoin(memberInfo.getId(), memberInfo.isSelf(), memberInfo.getUid());
    }

    @Override
    public void addOneWatcher(DuduGroupContact duduGroupContact) {
    }

    @Override
    public void removeOneWatcher(DuduGroupContact duduGroupContact) {
    }

}
