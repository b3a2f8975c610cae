/*
 * Keeps the ordered page list of a slide scene, tracks the page being viewed, and uploads pages on
 * background threads. Adding images or reading a page starts uploadFile, which uploads the page if
 * it is not ready and then queues the next page, stopping once the next page is more than one past
 * the viewed page. addOneResource merges pages received for the scene into the list, growing or
 * shrinking it to the announced total. createScene asks for a new scene on a background thread,
 * then stores the result in CallState on the UI thread and sends a success event.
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

public class SlideSceneHandler implements ISlideSceneHandler {

	private int pageNumber = 0;
	private String sceneId;
	/**
	 * Entries can be null after addOneResource rebuilds the list, so code that walks it checks for
	 * null.
	 */
	private List<SlideSceneResource> resources = new ArrayList<SlideSceneResource>();
	private static SlideSceneHandler instance_;

	Context context;

	IDuduMessageActions duduMessageAction;
	IPaintHandler paintHandler;
	ISceneActions sceneActions;

	private SlideSceneHandler(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * The unsynchronized null check is only a shortcut; newInstance_ checks again under the class
	 * lock, so at most one instance is built.
	 */
	public static SlideSceneHandler getInstance_(Context context) {
		if (instance_ == null) {
			return newInstance_(context);
		}
		return instance_;
	}

	public static synchronized SlideSceneHandler newInstance_(Context context) {
		if (instance_ == null) {
			instance_ = new SlideSceneHandler(context.getApplicationContext());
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
		// Existing pages are updated too, so pages added before the id was known still carry the
		// current scene id.
		for (SlideSceneResource slideSceneResource : resources) {
			if (slideSceneResource != null) {
				slideSceneResource.setSceneId(sceneId);
			}
		}
	}

	@Override
	public String getSceneId() {
		return sceneId;
	}

	@Override
	public synchronized void addSlideImages(String[] paths) {
		if (paths == null || paths.length == 0) {
			return;
		}
		// New pages are numbered on from the current size: with 3 pages and 2 paths they get
		// numbers 3 and 4 and a total of 5. Older pages get the new total later, when uploadFile_
		// sets it.
		int oldPageTotal = resources.size();
		int pageTotal = oldPageTotal + paths.length;
		for (int i = 0; i < paths.length; i++) {
			resources.add(new SlideSceneResource(paths[i], null, sceneId, oldPageTotal + i, pageTotal, false));
		}
		if (resources.size() > 0) {
			// The upload chain starts at page 0, not at the first new page, and runs forward
			// through the list.
			uploadFile(resources.get(0));
		}
	}

	@Override
	public synchronized void addMoreSlideImages(String[] paths) {
		if (paths == null || paths.length == 0) {
			return;
		}
		int oldPageTotal = resources.size();
		int pageTotal = oldPageTotal + paths.length;
		List<SlideSceneResource> tempResources = new ArrayList<SlideSceneResource>();
		for (int i = 0; i < paths.length; i++) {
			tempResources.add(new SlideSceneResource(paths[i], null, sceneId, oldPageTotal + i, pageTotal, false));
		}
		resources.addAll(tempResources);
		if (tempResources.size() > 0) {
			// Unlike addSlideImages, the chain starts at the first page just added.
			uploadFile(tempResources.get(0));
		}
	}

	@Override
	public synchronized SlideSceneResource getCurrentPageSlidImage() {
		if (pageNumber >= 0 && pageNumber < resources.size()) {
			SlideSceneResource resource = resources.get(pageNumber);
			uploadFile(resource);
			return resource;
		}
		return null;
	}

	@Override
	public synchronized int getResourcesSize() {
		return resources.size();
	}

	@Override
	public synchronized boolean addOneResource(SlideSceneResource resource) {
		if (resources.contains(resource)) {
			return false;
		}
		int pageTotal = resource.getTotalPageNumber();
		if (pageTotal == resources.size()) {
			// When the total matches the current size, the page is replaced in place. Its old
			// entry may be null from an earlier rebuild.
			SlideSceneResource oldResource = resources.get(resource.getPageNumber());
			if (oldResource != null && !oldResource.getUrl().equals(resource.getUrl())) {
				// 需要清空绘画的数据，新的图片对应的旧的绘画数据需要清空
				Utils.debug("addOneResourceClear");
				paintHandler.clearLine(resource.getPageNumber());
			}
			resources.set(resource.getPageNumber(), resource);
			return true;
		} else {
			// Otherwise the list is rebuilt at the new total, keeping existing entries by index
			// and filling gaps with null. Example: size 2, page 3 of 5 gives [p0, p1, null, new,
			// null].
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
		Utils.debugFormat("addOneResource : %s, %s", resources.size(),
				resource.toString());
		return true;
	}

	@Override
	public SlideSceneResource getOneResourceByPage(int page) {
		SlideSceneResource resource = getOneResource(page);
		if (null == resource) {
			return null;
		}
		// The viewed page changes only when the page exists. This also moves the window that
		// uploadNextFile_ allows.
		pageNumber = page;
		uploadFile(resource);
		return resource;
	}

	private synchronized SlideSceneResource getOneResource(int i) {
		if (i >= resources.size() || i < 0) {
			return null;
		}
		return resources.get(i);
	}

	@Override
	public synchronized void clearAllImages() {
		pageNumber = 0;
		resources.clear();
		paintHandler.clearAllPaintDatas();
	}

	void uploadFile(final SlideSceneResource resource) {
		BackgroundExecutor.execute(() -> {
            uploadFile_(resource);
        }, BackgroundExecutor.ThreadType.CALCULATION);
	}

	void uploadFile_(final SlideSceneResource resource) {
		if (null == resource) {
			return;
		}
		// The total is refreshed from the live list size before upload, so the resource carries
		// the latest page count.
		resource.setTotalPageNumber(getResourcesSize());
		if (!resource.isResourceReady()) {
			resource.uploadFile();
		}
		// Each finished page queues the next one. A past-the-end page gives null and ends the
		// chain.
		uploadNextFile(resource.getPageNumber() + 1);
	}

	void uploadNextFile(final int pageNumber) {
		BackgroundExecutor.execute(() -> {
            uploadNextFile_(pageNumber);
        }, BackgroundExecutor.ThreadType.CALCULATION);
	}

	void uploadNextFile_(final int pageNumber) {
		// Example: with viewed page 0, pages 0 and 1 upload, and page 2 stops the chain because 2
		// - 0 > 1.
		if (pageNumber - this.pageNumber > 1) {
			return;
		}
		uploadFile(getOneResource(pageNumber));
	}

	@Override
	public void createScene() {
		createSceneOnBackground();
	}

	/**
	 * 在后台线程创建正常直播的场景
	 */
	private void createSceneOnBackground() {
		BackgroundExecutor.execute(() -> {
            createSceneOnBackground_();
        }, BackgroundExecutor.ThreadType.CALCULATION);
	}

	void createSceneOnBackground_() {
		Utils.debugFormat("CallSceneDebug createSceneOnBackground roomId %s", CallState.getInstance().getRoomId());
		String roomId = CallState.getInstance().getRoomId();
		VideoSceneInfo videoSceneInfo = null;
		// Without a room id or a living call, the result stays null and the UI step does nothing.
		if (!TextUtils.isEmpty(roomId) && isLiving()) {
			videoSceneInfo = sceneActions.createNewScene(CallService.getInstance().getSceneRegion(), roomId, null, 1);
		}
		processCreateSceneResult(videoSceneInfo);
	}

	/**
	 * 处理创建场景的结果
	 */
	protected void processCreateSceneResult(final VideoSceneInfo videoSceneInfo) {
		UiThreadExecutor.runTask(() -> {
            processCreateSceneResult_(videoSceneInfo);
        });
	}

	protected void processCreateSceneResult_(VideoSceneInfo videoSceneInfo) {
		Utils.debug("CallSceneDebug processCreateSceneResult");
		// A null result or a result code of 4522 leaves CallState untouched and sends no event.
		if (videoSceneInfo == null || videoSceneInfo.getResultCode() == 4522) {
			return;
		}
		doCreateSceneSuccess(videoSceneInfo);
		Utils.debug("CallSceneDebug processCreateSceneResult get videoSceneInfo " + videoSceneInfo);
		CallState.getInstance().addActivityResult("-1");
		EventSender.getInstance_().sendSceneCreateSuccessEvent();
	}

	private void doCreateSceneSuccess(VideoSceneInfo videoSceneInfo) {
		CallState.getInstance().setVideoSceneInfo(videoSceneInfo);
		CallState.getInstance().setSceneId(videoSceneInfo.getSceneId());
	}

	private boolean isLiving() {
		return CallState.getInstance().isStatus(CallState.Status.Living);
	}
}
