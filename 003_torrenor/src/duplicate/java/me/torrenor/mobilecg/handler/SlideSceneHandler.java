/*
 * Keeps the ordered slide resources of a shared scene, tracks which page is being shown, and
 * uploads resources on a background calculation thread. Adding images or fetching a page calls
 * uploadFile, which uploads the resource if it is not ready and then queues the following page, so
 * uploads chain forward until they pass the page after the current one or the end of the list.
 * Scene creation runs in the background and its result is handled on the UI thread. The resource
 * list and page index are shared state, and most methods touching them are synchronized on this
 * instance.
 */
package me.torrenor.mobilecg.handler;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import me.torrenor.mobilecg.actions.DuduMessageActions;
import me.torrenor.mobilecg.actions.SceneActions;
import me.torrenor.mobilecg.actions.interfaces.IDuduMessageActions;
import me.torrenor.mobilecg.actions.interfaces.ISceneActions;
import me.torrenor.mobilecg.bean.SlideSceneResource;
import me.torrenor.mobilecg.call.CallService;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.handler.interfaces.IPaintHandler;
import me.torrenor.mobilecg.handler.interfaces.ISlideSceneHandler;
import me.torrenor.mobilecg.net.protocol.VideoSceneInfo;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.UiThreadExecutor;
import me.torrenor.mobilecg.util.Utils;

/**
 * 场景管理
 */
public class SlideSceneHandler implements ISlideSceneHandler {
    Context context;
    IDuduMessageActions duduMessageAction;
    IPaintHandler paintHandler;
    ISceneActions sceneActions;
    /** 场景ID */
    private String sceneId;

    /**
     * Index of the page being shown. It is reset to 0 by clearAllImages, set only by a successful
     * getOneResourceByPage, and bounds how far the upload chain prefetches.
     */
    private int pageNumber = 0;
    /**
     * Position in this list is the page number; entries can be null where addOneResource had to
     * pad gaps.
     */
    private List<SlideSceneResource> resources = new ArrayList<SlideSceneResource>();

    private SlideSceneHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Unlocked fast path; when no instance exists it falls through to the synchronized
     * newInstance_, which checks again before creating one.
     */
    public static SlideSceneHandler getInstance_(Context context) {
        if (instance_ == null) {
            return newInstance_(context);
        } else {
            return instance_;
        }
    }

    public static synchronized SlideSceneHandler newInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new SlideSceneHandler(context.getApplicationContext());
            // instance_ is assigned before init runs, so a collaborator built in init that calls
            // getInstance_ receives this object instead of creating a second one.
            instance_.init();
        }
        return instance_;
    }

    void init() {
        duduMessageAction = DuduMessageActions.getInstance_(context, this);
        paintHandler = PaintHandler.getInstance_(context);
        sceneActions = SceneActions.getInstance_(context);
    }

    @Override
    public synchronized void setSceneId(String sceneId) {
        this.sceneId = sceneId;
        // Null padding entries are skipped, so the scene ID reaches only real resources.
        for (SlideSceneResource slideSceneResource : resources) {
            if (slideSceneResource == null) {
                continue;
            }
            slideSceneResource.setSceneId(sceneId);
        }
    }

    @Override
    public String getSceneId() {
        return sceneId;
    }


    /**
     * 添加新的需要放映的幻灯片资源.
     **/
    @Override
    public synchronized void addSlideImages(String[] paths) {
        if (paths == null || paths.length == 0) {
            return;
        }

        // Example: with 3 existing pages and 2 paths, the new resources get pages 3 and 4 with
        // total 5; older entries keep their old total until uploadFile_ refreshes it.
        int oldPageTotal = resources.size();
        int pageTotal = oldPageTotal + paths.length;
        for (int i = 0; i < paths.length; i++) {
            resources.add(new SlideSceneResource(paths[i], null, sceneId, oldPageTotal + i, pageTotal,
                    false));
        }

        if (resources.size() > 0) {
            // Starts from page 0 of the whole list, not from the new images; the chain then walks
            // forward from there.
            uploadFile(resources.get(0));
        }
    }

    /**
     * 添加更多的需要放映的幻灯片资源.
     **/
    @Override
    public synchronized void addMoreSlideImages(String[] paths) {
        if (paths == null || paths.length == 0) {
            return;
        }

        int oldPageTotal = resources.size();
        int pageTotal = oldPageTotal + paths.length;
        List<SlideSceneResource> tempResources = new ArrayList<SlideSceneResource>();
        for (int i = 0; i < paths.length; i++) {
            tempResources.add(new SlideSceneResource(paths[i], null, sceneId, oldPageTotal + i, pageTotal,
                    false));
        }
        resources.addAll(tempResources);

        if (tempResources.size() > 0) {
            // Unlike addSlideImages, the upload starts at the first newly added page.
            uploadFile(tempResources.get(0));
        }
    }

    @Override
    public synchronized SlideSceneResource getCurrentPageSlidImage() {
        // An out-of-range index returns null and starts no upload.
        if (pageNumber >= 0 && pageNumber < resources.size()) {
            SlideSceneResource resource = resources.get(pageNumber);

            uploadFile(resource);
            return resource;
        } else {
            return null;
        }
    }

    @Override
    public synchronized int getResourcesSize() {
        return resources.size();
    }

    @Override
    public synchronized boolean addOneResource(SlideSceneResource resource) {
        // Duplicate detection relies on SlideSceneResource equality.
        if (resources.contains(resource)) {
            // 该资源已存在
            return false;
        }

        int pageTotal = resource.getTotalPageNumber();
        // A total equal to the current size is treated as a replacement; the page number must then
        // be below the list size for get and set to succeed.
        if (pageTotal == resources.size()) {
            // 更新已有
            SlideSceneResource oldResource = resources.get(resource.getPageNumber());
            // A changed URL means a different image on that page, so its drawings are cleared
            // before the swap.
            if (oldResource != null && !oldResource.getUrl().equals(resource.getUrl())) {
                Utils.debug("addOneResourceClear");
                paintHandler.clearLine(resource.getPageNumber());
            }
            resources.set(resource.getPageNumber(), resource);
            return true;
        } else {
            // 新增
            List<SlideSceneResource> tempList = new ArrayList<SlideSceneResource>();
            for (int i = 0; i < pageTotal; i++) {
                if (i == resource.getPageNumber()) {
                    tempList.add(resource);
                } else {
                    tempList.add(getOneResource(i));
                }
            }
            resources.clear();
            resources.addAll(tempList);
        }
        Utils.debugFormat("addOneResource : %s, %s", resources.size(), resource.toString());
        return true;
    }

    @Override
    public SlideSceneResource getOneResourceByPage(int page) {
        /* 获取当前页的相关媒体资源信息 */
        SlideSceneResource resource = getOneResource(page);
        // pageNumber changes only when the page exists, so an invalid page leaves the current page
        // as it was.
        if (null == resource) {
            /* 获取资源失败 */
            return null;
        }
        /* 成功获取资源，更新当前放映第几页 */
        pageNumber = page;
        uploadFile(resource);
        return resource;
    }

    private synchronized SlideSceneResource getOneResource(int i) {
        if (i < resources.size() && i >= 0) {
            return resources.get(i);
        }
        return null;
    }

    /**
     * 清除所有幻灯片资源及画板数据。
     */
    @Override
    public synchronized void clearAllImages() {
        pageNumber = 0;
        resources.clear();
        // Drawing data is cleared along with the slides so no strokes remain for pages that no
        // longer exist.
        paintHandler.clearAllPaintDatas();
    }

    /**
     * A null resource is allowed here; uploadFile_ ignores it, which also ends the upload chain
     * past the last page.
     */
    void uploadFile(final SlideSceneResource resource) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                uploadFile_(resource);
            }
        }, BackgroundExecutor.ThreadType.CALCULATION);
    }

    /**
     * 同步本资源并预处理下一资源
     */
    void uploadFile_(final SlideSceneResource resource) {
        if (null == resource) {
            return;
        }
        // Refreshes the total so resources created in earlier batches report the current page
        // count.
        resource.setTotalPageNumber(getResourcesSize());
        if (!resource.isResourceReady()) {
            resource.uploadFile();
        }
        uploadNextFile(resource.getPageNumber() + 1);
    }

    void uploadNextFile(final int pageNumber) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                uploadNextFile_(pageNumber);
            }
        }, BackgroundExecutor.ThreadType.CALCULATION);
    }

    /**
     * 同步下一资源
     */
    void uploadNextFile_(final int pageNumber) {
        // Stops prefetching more than one page past the current one. Example: with pageNumber 5,
        // an upload chain started at page 0 runs through pages 1 to 6 and stops when page 7 is
        // requested, since 7 - 5 = 2.
        if (pageNumber - this.pageNumber > 1) {
            return;
        }

        uploadFile(getOneResource(pageNumber));
    }

    @Override
    public void createScene() {
        createSceneOnBackground();
    }

    private void createSceneOnBackground() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                createSceneOnBackground_();
            }
        }, BackgroundExecutor.ThreadType.CALCULATION);
    }

    void createSceneOnBackground_() {
        Utils.debugFormat("CallSceneDebug createSceneOnBackground roomId %s", CallState.getInstance().getRoomId());
        String roomId = CallState.getInstance().getRoomId();
        VideoSceneInfo videoSceneInfo = null;
        // A scene is requested only with a non-empty room ID while the call status is Living or
        // ChatLiving; otherwise null is passed on as a failed result.
        if (!TextUtils.isEmpty(roomId) && isLiving()) {
            videoSceneInfo = sceneActions.createNewScene(CallService.getInstance().getSceneRegion(), roomId, null, 1);
        }

        processCreateSceneResult(videoSceneInfo);
    }

    protected void processCreateSceneResult(final VideoSceneInfo videoSceneInfo) {
        // The result is handed to the UI thread so state updates and the event are sent there.
        UiThreadExecutor.runTask(new Runnable() {

            @Override
            public void run() {
                processCreateSceneResult_(videoSceneInfo);
            }
        });
    }

    protected void processCreateSceneResult_(VideoSceneInfo videoSceneInfo) {
        Utils.debug("CallSceneDebug processCreateSceneResult");
        // A null result or result code 4522 returns without storing anything or sending events.
        if (videoSceneInfo != null && videoSceneInfo.getResultCode() != 4522) {
            doCreateSceneSuccess(videoSceneInfo);
            Utils.debug("CallSceneDebug processCreateSceneResult get videoSceneInfo " + videoSceneInfo);
        } else {
            return;
        }
        // 场景创建成功
        CallState.getInstance().addActivityResult("-1");

        EventSender.getInstance_().sendSceneCreateSuccessEvent();
    }

    private void doCreateSceneSuccess(VideoSceneInfo videoSceneInfo) {
        CallState.getInstance().setVideoSceneInfo(videoSceneInfo);
    }

    /**
     * True for either of the two live call statuses.
     */
    private boolean isLiving() {
        return CallState.getInstance().isStatus(CallState.Status.Living)
                || CallState.getInstance().isStatus(CallState.Status.ChatLiving);
    }

    /**
     * Single shared handler, created lazily by newInstance_.
     */
    private static SlideSceneHandler instance_;

}
