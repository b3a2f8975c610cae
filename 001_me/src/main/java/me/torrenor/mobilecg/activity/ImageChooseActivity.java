/*
 * Lets the user pick images from the device's media store, or take a new photo, and returns the
 * chosen file paths to the caller in a result Intent. onCreate reads the launch extras and then
 * either starts the camera at once (capture-only mode) or inflates the layout. Inflating the
 * layout binds the views and runs afterViewsInjected, which adds the all-images fragment and
 * starts an IO-thread query. That query fills galleryList and folderList and posts the list back
 * to the UI thread. An overlaid folder fragment narrows galleryList into imagesInFolder. Sending,
 * a camera result or certain event-bus events finish the activity.
 */
package me.torrenor.mobilecg.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.actions.SystemActions;
import me.torrenor.mobilecg.actions.interfaces.ISystemActions;
import me.torrenor.mobilecg.constant.Constant;
import me.torrenor.mobilecg.constant.ImageCellType;
import me.torrenor.mobilecg.events.CallCloseEvent;
import me.torrenor.mobilecg.events.CallSceneInfo;
import me.torrenor.mobilecg.fragment.ImageAllFragment;
import me.torrenor.mobilecg.fragment.ImageListFragment;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.util.FileHandler;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.listener.FolderClickListener;
import me.torrenor.mobilecg.model.ImageCell;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.SDCard;
import me.torrenor.mobilecg.util.UiThreadExecutor;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.ISDCard;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ImageChooseActivity extends BaseActivity {
    /**
     * Not assigned anywhere in this class.
     */
    private String action;

    RelativeLayout relativeTitleRight;
    TextView txtTitleRight;
    ImageView imgNoMedia;
    View viewCover;
    ProgressBar progressBar;

    /**
     * Read from NEED_CAMERA_BUTTON_EXTRA and passed to the all-images fragment; when true,
     * afterViewsInjected also stops the camera.
     */
    boolean needCameraButton = true;
    // 是否多选
    private boolean isMulti = false;
    String actionText;
    boolean frontCamera = false;
    /**
     * Upper bound on how many images can be picked. Defaults to 6 unless MAX_IMAGE_NUMBER_EXTRA
     * overrides it, and is handed to the fragment under the same key.
     */
    int maxImageNumber = 6;
    boolean isShowSelectOrder;
    boolean needSelectedPreview = false;
    /**
     * Together with roomId, this decides whether a call-close event for another room is ignored.
     */
    boolean isGroup;
    String roomId;

    // 所有的图片列表
    private List<ImageCell> galleryList;
    /**
     * First entry is always the aggregate SD_CARD cell covering every gallery image; one cell per
     * distinct parent folder follows, sorted by folder name.
     */
    private List<ImageCell> folderList;
    /**
     * Images of the currently chosen folder; the all-images fragment's normal callback re-shows
     * this list.
     */
    private List<ImageCell> imagesInFolder;

    private FragmentManager fm;
    private ImageListFragment imageListFragment;
    private ImageAllFragment imageAllFragment;
    /**
     * Either imageAllFragment or imageListFragment; onBackPressed uses it to decide between
     * closing the folder overlay and finishing.
     */
    private Fragment currentFragment;

    ISDCard sdCard;
    IFileHandler fileHandler;
    IEventSender eventSender;
    ISystemActions systemActions;

    // 临时图片的路径
    private String tmpFilePath;
    /**
     * True when launched only to take a photo. No layout is inflated in that mode, so a cancelled
     * capture must finish the activity itself.
     */
    private boolean fromCapturePhoto;

    /**
     * These keys are read from the launch Intent and reused as argument keys in the bundle given
     * to ImageAllFragment.
     */
    public static final String MAX_IMAGE_NUMBER_EXTRA = "max_image_number";
    public static final String IS_GROUP_EXTRA = "is_group";
    public static final String ACTION_TEXT_EXTRA = "action_text";
    public static final String FRONT_CAMERA_EXTRA = "front_camera";
    public static final String IS_SHOW_SELECT_ORDER_EXTRA =
        "is_show_select_order";
    public static final String NEED_SELECTED_PREVIEW_EXTRA =
        "need_selected_preview";
    public static final String ROOM_ID_EXTRA = "room_id";
    public static final String NEED_CAMERA_BUTTON_EXTRA = "need_camera";

    // 监听选中的文件夹
    private FolderClickListener folderListener =
            (position, path, name) -> switchToAllImages(position, path, name);

    /**
     * init_ runs before super.onCreate, so the extras and the helper singletons are in place
     * before the base class's onCreate executes.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // 是否多选，如果多选则显示右上角的发送
        isMulti = intent.getBooleanExtra("image_pick_multi", true);

        if (intent.hasExtra("capture_photo")) {
            fromCapturePhoto = intent.getBooleanExtra("capture_photo", false);
            if (fromCapturePhoto) {
                // The camera is launched only on first creation. After recreation the pending
                // camera result comes back through onActivityResult, and tmpFilePath is restored
                // from the saved state.
                if (savedInstanceState == null) {
                    captureImageFromCamera();
                }
                // Returns before setContentView, so onViewChanged and afterViewsInjected never run
                // in capture-only mode.
                return;
            }
        }

        int layoutId = R.layout.solrofen_activity_image_choose;

        setContentView(layoutId);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
        init();
    }

    /**
     * Each setContentView overload rebinds the views through onViewChanged right after the base
     * inflation.
     */
    @Override public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChanged(this);
    }

    @Override public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChanged(this);
    }

    @Override public void setContentView(View view) {
        super.setContentView(view);
        onViewChanged(this);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed to onBackPressed by hand only when SDK_INT is below 5. On other
        // versions the event goes straight to the base handler.
        if (Build.VERSION.SDK_INT < 5 && keyCode == KeyEvent.KEYCODE_BACK
            && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    // 绑定界面控件和点击事件
    public void onViewChanged(Activity hasViews) {
        txtTitleRight = (TextView) hasViews.findViewById(R.id.txt_right);
        relativeTitleRight = (RelativeLayout) hasViews.findViewById(R.id.relative_title_right);
        imgNoMedia = (ImageView) hasViews.findViewById(R.id.imgNoMedia);
        viewCover = hasViews.findViewById(R.id.view_cover);
        progressBar = (ProgressBar) hasViews.findViewById(R.id.progress_bar);
        // Views are null-checked before listeners are attached, because a layout might lack the
        // title-bar controls.
        if (relativeTitleRight != null) {
            relativeTitleRight.setOnClickListener(view -> btnActionSendClick());
        }
        View backView = hasViews.findViewById(R.id.txt_icon_back);
        if (backView != null) {
            backView.setOnClickListener(view -> btnActionBackClick());
        }
        // This is the point where the activity becomes live: it registers for events, builds the
        // fragments and starts loading.
        afterViewsInjected();
    }

    // 从Intent中读取参数
    private void injectExtras_() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(MAX_IMAGE_NUMBER_EXTRA)) {
                maxImageNumber = extras.getInt(MAX_IMAGE_NUMBER_EXTRA);
            }
            if (extras.containsKey(IS_GROUP_EXTRA)) {
                isGroup = extras.getBoolean(IS_GROUP_EXTRA);
            }
            if (extras.containsKey(ACTION_TEXT_EXTRA)) {
                actionText = extras.getString(ACTION_TEXT_EXTRA);
            }
            if (extras.containsKey(FRONT_CAMERA_EXTRA)) {
                frontCamera = extras.getBoolean(FRONT_CAMERA_EXTRA);
            }
            if (extras.containsKey(IS_SHOW_SELECT_ORDER_EXTRA)) {
                isShowSelectOrder = extras.getBoolean(IS_SHOW_SELECT_ORDER_EXTRA);
            }
            if (extras.containsKey(NEED_SELECTED_PREVIEW_EXTRA)) {
                needSelectedPreview = extras.getBoolean(NEED_SELECTED_PREVIEW_EXTRA);
            }
            if (extras.containsKey(ROOM_ID_EXTRA)) {
                roomId = extras.getString(ROOM_ID_EXTRA);
            }
            if (extras.containsKey(NEED_CAMERA_BUTTON_EXTRA)) {
                needCameraButton = extras.getBoolean(NEED_CAMERA_BUTTON_EXTRA);
            }
        }
    }

    @Override public void setIntent(Intent newIntent) {
        // Re-reads the extras so that a replacement Intent updates the options, but onCreate's
        // isMulti and capture_photo handling is not repeated.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 拍照
            case 504:
                onResultOfCamera(resultCode);
                break;
            // 发送图片
            case 518:
                onResultOfImageSend(resultCode, data);
                break;
            default:
                break;
        }
    }

    void afterViewsInjected() {
        eventSender.register(this);

        // The send area stays hidden until loading finishes, and stays disabled until the select
        // callback reports a non-zero count.
        showOrHideSendButton(false);
        txtTitleRight.setVisibility(View.VISIBLE);

        // An empty or absent custom label falls back to the default send string; the same rule is
        // applied to the fragment's arguments.
        String text = Utils.isNull(actionText) ?
            getString(R.string.solrofen_image_title_send) :
            actionText;
        txtTitleRight.setText(text);

        txtTitleRight.setTextColor(
            getResources().getColorStateList(R.color.solrofen_selector_color_next));
        txtTitleRight.setEnabled(false);
        relativeTitleRight.setEnabled(false);
        setTitleText(R.string.solrofen_image_folder_all);

        // The progress bar is hidden again in loadImagesResult_ once the background query has
        // finished.
        progressBar.setVisibility(View.VISIBLE);

        fm = getSupportFragmentManager();

        // The fragment has to exist before it is tagged and added, and before loading starts,
        // because loadImagesResult_ draws into it.
        initImageAllFragment();

        currentFragment = imageAllFragment;

        // 加载默认的所有图片界面
        addNewFragment(imageAllFragment, R.id.frame_container, "image_all");

        loadImagesInBackground();

        // 需要拍照按钮时停止相机
        if (needCameraButton) {
            cameraHandler.stopCamera(null);
        }
    }

    private void init() {
        sdCard = SDCard.getInstance();
        fileHandler = FileHandler.getInstance_(this);
        systemActions = SystemActions.getInstance_(this, this);
        eventSender = EventSender.getInstance_();
    }

    @Override public boolean needLogin() {
        return false;
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Unregisters the subscriber that afterViewsInjected registered for the event bus.
        eventSender.unregister(this);
    }

    // 初始化
    private void initImageAllFragment() {

        // Starts the list empty so that the normal callback can show it before any folder has been
        // chosen.
        if (null == imagesInFolder) {
            imagesInFolder = new ArrayList<>();
        }
        imageAllFragment = new ImageAllFragment();
        imageAllFragment.setNeedCamera(needCameraButton);
        imageAllFragment.setNeedSelectedPreview(needSelectedPreview);

        Bundle bundle = new Bundle();
        bundle.putBoolean("is_multi", isMulti);
        bundle.putInt(MAX_IMAGE_NUMBER_EXTRA, maxImageNumber);
        bundle.putBoolean(IS_SHOW_SELECT_ORDER_EXTRA, isShowSelectOrder);
        bundle.putBoolean(IS_GROUP_EXTRA, isGroup);
        bundle.putString(ROOM_ID_EXTRA, roomId);

        String text = Utils.isNull(actionText) ?
            getString(R.string.solrofen_image_title_send) :
            actionText;
        bundle.putString(ACTION_TEXT_EXTRA, text);

        imageAllFragment.setArguments(bundle);
        // The callback re-shows imagesInFolder, which holds the last folder the user chose.
        imageAllFragment.setNormalCallback(() -> {
            if (null == imageAllFragment) {
                return;
            }
            imageAllFragment.showAllImages(imagesInFolder);
        });
        // Enables the send control only while at least one image is selected; for example, a count
        // of 2 enables it and a count of 0 disables it.
        imageAllFragment.setSelectCallback(count -> {
            boolean enable = (count != 0);
            txtTitleRight.setEnabled(enable);
            relativeTitleRight.setEnabled(enable);
        });
        imageAllFragment.setCameraClickCallback(view -> {
            // Fast repeated taps are dropped so that the camera or the folder list is not opened
            // twice.
            if (Utils.isFastDoubleClick()) {
                return;
            }
            // 直接拍照
            captureImageFromCamera();
        });
        imageAllFragment.setAlbumClickCallback(view -> {
            if (Utils.isFastDoubleClick()) {
                return;
            }
            // 显示所有文件夹
            showAllFolders();
        });
    }

    private void captureImageFromCamera() {

        // Builds a fresh file name from a time stamp under the camera album folder, for example
        // <album>/cg_pic_<millis>.jpg, so each capture gets its own file.
        tmpFilePath = new StringBuilder(fileHandler.getCameraAlbumFolder()).append(
            File.separator)
            .append("cg_pic_")
            .append(System.currentTimeMillis())
            .append(".jpg")
            .toString();

        File tmpFile = new File(tmpFilePath);

        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // When frontCamera is set, two camera-facing extras are added; whether the camera app
        // honours them is up to that app.
        if (frontCamera) {
            intent.putExtra("camerasensortype", 2);
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        }
        // Gives the camera a file Uri to write the full-size image to; onResultOfCamera later
        // checks that this file exists.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));
        startActivityForResult(intent, 504);
    }

    private void showOrHideSendButton(boolean visible) {
        relativeTitleRight.setVisibility(
            visible ? View.VISIBLE : View.INVISIBLE);

        // In single-select mode the send area stays invisible even when it is asked to show.
        // INVISIBLE keeps its layout space, unlike GONE.
        if (visible && !isMulti) {
            relativeTitleRight.setVisibility(View.INVISIBLE);
        }
    }

    /*******************************打开图片列表，加载对应的所有用数据******************************/
    private void switchToAllImages(int position, String path, String name) {
        showOrHideSendButton(true);

        List<ImageCell> tmps = new ArrayList<>();
        for (ImageCell cell : galleryList) {
            String cellPath = cell.getPath();
            if (Utils.isNull(cellPath)) {
                continue;
            }
            // The SD_CARD entry matches every image. Any other folder matches by substring, so
            // every path that contains the folder path is included.
            if (cellPath.contains(path) || path.equals(Constant.SD_CARD)) {
                tmps.add(cell);
            }
        }

        imagesInFolder = tmps;
        removeFolderList();

        imageAllFragment.showAllImages(imagesInFolder);

        setTitleText(name);
    }

    /**
     * Returns early when the same instance is already registered under the tag. Each add is put on
     * the back stack so that removeFolderList's popBackStack can undo it.
     */
    private void addNewFragment(Fragment fragment, int parentId, String tag) {
        // 如果已经被添加过，则不用重复添加
        Fragment existing = fm.findFragmentByTag(tag);
        if (existing == fragment) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        // A restored fragment with the same tag is replaced by this instance.
        if (existing != null) {
            ft.remove(existing);
        }
        ft.addToBackStack(null);
        try {
            if (!fragment.isAdded()) {
                ft.add(parentId, fragment, tag);
            }
            // Committing with state loss allowed avoids the exception that a commit after
            // onSaveInstanceState would throw; any other failure is only logged.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            Utils.debugFormat("ImageChooseActivity addNewFragment exception %s",
                e.getMessage());
        }
    }

    // 接收ppt事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceivePPTMessage(CallSceneInfo callSceneInfo) {

        int commandType = callSceneInfo.getCommandType();

        // Only command type 1 closes the picker; every other type is ignored.
        if (commandType == 1) {
            // 关闭本界面
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveCallHangup(CallCloseEvent callCloseEvent) {

        // Call-close events are ignored unless selected-preview mode is on. In a group only the
        // matching room closes the picker; otherwise any close event does.
        if (needSelectedPreview) {
            if (isGroup) {
                if (isSameRoomId(callCloseEvent.getRoomId(), roomId)) {
                    finish();
                } else {
                    Utils.debug("RoomId is not match");
                }
            } else {
                finish();
            }
        }
    }

    private boolean isSameRoomId(String roomIdA, String roomIdB) {
        // A null first room id never matches, even when the second one is null too.
        if (roomIdA != null) {
            return roomIdA.equals(roomIdB);
        }
        return false;
    }

    /**
     * 在异步线程加载图片
     **/
    void loadImagesInBackground() {
        // The media-store query runs on an IO thread; the results come back to the UI thread
        // through loadImagesResult.
        BackgroundExecutor.execute(() -> loadImagesInBackground_(),
            BackgroundExecutor.ThreadType.IO);
    }

    // 在异步线程执行图片加载
    void loadImagesInBackground_() {
        // getGalleryPhotos also fills the galleryList and folderList fields as a side effect
        // before it returns the list.
        List<ImageCell> datas = doLoadImages();
        loadImagesResult(datas);
    }

    // 真正执行图片加载的地方,预留方法
    private List<ImageCell> doLoadImages() {
        return getGalleryPhotos();
    }

    // 切换到主线程处理加载结果
    void loadImagesResult(List<ImageCell> result) {
        // The views can only be touched on the main thread, so the result is posted there.
        UiThreadExecutor.runTask(() -> loadImagesResult_(result));
    }

    // 在主线程显示加载结果
    void loadImagesResult_(List<ImageCell> result) {
        // Shows the empty-media image when no images were found, for example when the query
        // returned 0 rows.
        checkImageStatus(result.size());

        // 隐藏progressBar
        progressBar.setVisibility(View.GONE);
        imgNoMedia.setVisibility(View.GONE);

        // 在主线程加载所有图片
        showAllImages(result);
        // 显示发送按钮
        showOrHideSendButton(true);
    }

    private void showAllImages(List<ImageCell> result) {
        if (null == imageAllFragment) {
            return;
        }
        imageAllFragment.showAllImages(result);
    }

    // 所有的文件夹界面
    private void showAllFolders() {
        showOrHideCover(true);
        if (null == imageListFragment) {
            imageListFragment = new ImageListFragment();
            imageListFragment.setListener(folderListener);
            // When its views are ready, the fragment draws the folder list that the background
            // load built earlier.
            imageListFragment.setNormalCallback(() -> {
                if (imageListFragment != null) {
                    imageListFragment.showAllFolders(folderList);
                }
            });
        }
        addNewFragment(imageListFragment, R.id.frame_folder, "image_list");
        currentFragment = imageListFragment;
    }

    private void showOrHideCover(boolean show) {
        viewCover.setVisibility(show ? View.VISIBLE : View.GONE);
        // The click listener is attached only while the cover is shown and cleared when it is
        // hidden.
        viewCover.setOnClickListener(
            show ? v -> removeFolderList() : null);
    }

    // 是否有相关的图片数据
    private void checkImageStatus(int size) {
        if (size < 1) {
            imgNoMedia.setVisibility(View.VISIBLE);
        } else {
            imgNoMedia.setVisibility(View.GONE);
        }
    }

    // 按文件夹名排序，忽略大小写
    private Comparator<String> strComparator =
            (lhs, rhs) -> {
                // Compares the text after the last '/', that is the folder name, ignoring case.
                // For example, /b/album sorts before /a/Camera because "/album" < "/Camera".
                String str1 = lhs.substring(lhs.lastIndexOf("/"));
                String str2 = rhs.substring(rhs.lastIndexOf("/"));
                return str1.compareToIgnoreCase(str2);
            };

    private List<ImageCell> getGalleryPhotos() {
        // Reset on each load so a reload never appends duplicates; a query error leaves the list
        // empty or partly filled.
        galleryList = new ArrayList<>();
        try {
            String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
            String orderBy = MediaStore.Images.Media._ID;
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // Falls back to internal storage when the SD card is not available.
            if (!sdCard.isSdcardAvaliable()) {
                uri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
            }
            // Rows with zero size are skipped, and the newest media ids come first, so the first
            // three cells are the latest images.
            Cursor imagecursor = getContentResolver().query(uri, columns, "_size > 0", null,
                MediaStore.Images.Media._ID + " desc");
            if (imagecursor != null) {
                while (imagecursor.moveToNext()) {
                    int dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    int dataId = imagecursor.getColumnIndex(MediaStore.Images.Media._ID);
                    galleryList.add(new ImageCell(imagecursor.getString(dataColumnIndex), null, null,
                            ImageCellType.IMAGE, false, 0, imagecursor.getLong(dataId), 0l, 0));
                }

                imagecursor.close();
                imagecursor = null;
            }
        } catch (Exception e) {
            Utils.debug("getGalleryPhotos : " + e.toString());
            e.printStackTrace();
        }

        folderList = new ArrayList<>();
        ArrayList<String> paths = new ArrayList<>();
        for (ImageCell cell : galleryList) {
            String path = cell.getPath();
            if (Utils.isNull(path) || !path.contains("/")) {
                continue;
            }
            // Keeps the parent directory: /x/DCIM/a.jpg gives /x/DCIM. Paths without a '/' are
            // skipped.
            paths.add(path.substring(0, path.lastIndexOf("/")));
        }

        // Removes duplicate folders by passing them through a HashSet, then puts them back in the
        // comparator's order.
        HashSet<String> hs = new HashSet<>();
        hs.addAll(paths);
        paths.clear();
        paths.addAll(hs);
        Collections.sort(paths, strComparator);

        StringBuilder thumbsBuffer = new StringBuilder();
        StringBuilder thumbIdsBuffer = new StringBuilder();
        int size = galleryList.size();
        // Takes at most three images as thumbnails; with 2 images the loop runs twice. Each path
        // and id is followed by a comma, giving "p1,p2,".
        for (int i = 0; i < (size < 3 ? size : 3); i++) {
            ImageCell cell = galleryList.get(i);
            thumbsBuffer.append(cell.getPath()).append(",");
            thumbIdsBuffer.append(cell.getId()).append(",");
        }

        String thumbs = thumbsBuffer.toString();
        String thumbIds = thumbIdsBuffer.toString();
        // The aggregate entry's size is the total number of gallery images, not a file-system
        // count.
        folderList.add(new ImageCell(Constant.SD_CARD, thumbs, thumbIds, ImageCellType.FOLDER, false,
            0, 0l, 0l, size));

        for (String data : paths) {
            folderList.add(getFolderImageCell(data));
        }
        return galleryList;
    }

    /**
     * Builds a folder cell whose thumbnails are the first three gallery images whose paths contain
     * this folder path, joined with commas like the aggregate entry.
     */
    private ImageCell getFolderImageCell(String path) {
        StringBuilder thumbsBuffer = new StringBuilder();
        StringBuilder thumbIdsBuffer = new StringBuilder();
        int count = 0;
        for (int i = 0; i < galleryList.size(); i++) {
            ImageCell cell = galleryList.get(i);
            String cpath = cell.getPath();
            if (!Utils.isNull(cpath) && cpath.contains(path)) {
                thumbsBuffer.append(cpath).append(",");
                thumbIdsBuffer.append(cell.getId()).append(",");
                count++;
                if (count == 3) break;
            }
        }
        String thumbs = thumbsBuffer.toString();
        String thumbIds = thumbIdsBuffer.toString();
        long modify = 0;
        int size = 0;
        // The folder's modified time and image count come from the file system, so both stay 0
        // when the directory no longer exists.
        File file = new File(path);
        if (null != file && file.exists()) {
            modify = file.lastModified();
            File[] files = file.listFiles();
            size = filterImageSize(files);
        }
        return new ImageCell(path, thumbs, thumbIds, ImageCellType.FOLDER, false, 0, 0l, modify, size);
    }

    /**
     * Counts regular files directly inside the folder whose names end in .jpg, .jpeg or .png,
     * checked case-sensitively. For example, a.jpg, b.PNG, c.gif and a subfolder give 1.
     */
    private int filterImageSize(File[] files) {
        if (null == files) {
            return 0;
        }
        int size = 0;
        for (File file : files) {
            if (file.isDirectory()) continue;
            String name = file.getName();
            if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                size++;
            }
        }
        return size;
    }

    /*********************************点击结果处理*********************************/
    void onResultOfImageSend(int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }
        btnActionSendClick();
    }

    void btnActionSendClick() {
        if (null == imageAllFragment) {
            return;
        }
        // Takes the selected paths from the fragment, not from galleryList.
        String[] paths = imageAllFragment.getSelectedImagePaths();

        sendImageFiles(paths, false);
        resetChoosedItems();
    }

    void btnActionBackClick() {
        onBackPressed();
    }

    void onResultOfCamera(int resultCode) {
        languageUtils.initContextLocale(true);
        switch (resultCode) {
            case Activity.RESULT_OK:
                // A missing temp path or an unwritten file shows a toast and returns, so the
                // activity stays open.
                if (Utils.isNull(tmpFilePath) || !new File(tmpFilePath).exists()) {
                    mApp.toast(R.string.solrofen_tips_image_capture_save_fail);
                    return;
                }

                sendImageFiles(new String[] { tmpFilePath }, true);
                break;
            default:
                // On cancel or failure the temp file is deleted and its path cleared. Only
                // capture-only mode finishes, because otherwise the picker is still on screen.
                deleteFileInbackground();
                if (fromCapturePhoto) finish();
                break;
        }
    }

    // 发送图片文件去上一层界面
    private void sendImageFiles(String[] paths, boolean isFromCamera) {

        if (null == paths) {
            return;
        }

        Intent data = new Intent();
        // Multi-select returns every path under "all_path"; single-select returns only the first
        // path under "pic_path". Both also carry is_from_camera.
        if (isMulti) {
            data.putExtra("all_path", paths);
        } else {
            data.putExtra("pic_path", paths[0]);
        }
        data.putExtra("is_from_camera", isFromCamera);
        setResult(RESULT_OK, data);
        finish();
        System.gc();
    }

    // 拍照未成功时删除临时图片
    private void deleteFileInbackground() {
        // Clears the path after deletion so a later check sees no temp file.
        systemActions.deleteFile(tmpFilePath);
        tmpFilePath = "";
    }

    private void resetChoosedItems() {
        // 重置所有选中的item的状态
        int size = galleryList.size();
        ImageCell data;
        for (int i = 0; i < size; i++) {
            data = galleryList.get(i);
            data.setSeleted(false);
            galleryList.set(i, data);
        }
        // 清除选中的图片
        if (null != imageAllFragment) {
            imageAllFragment.changeChoosedCount(0);
        }
    }

    private void removeFolderList() {
        // Hides the cover, pops the folder fragment's back-stack entry and marks the all-images
        // fragment as current again.
        showOrHideCover(false);
        fm.popBackStack();
        currentFragment = imageAllFragment;
    }

    @Override public void onBackPressed() {
        // While the folder overlay is open, back closes only the overlay.
        if (currentFragment instanceof ImageListFragment) {
            removeFolderList();
            return;
        }
        if (null == galleryList) {
            finishThem();
            return;
        }
        int size = galleryList.size();
        if (size < 1) {
            finishThem();
            return;
        }
        finishThem();
    }

    private void finishThem() {
        // Drops the folder fragment reference before finishing.
        imageListFragment = null;
        System.gc();
        finish();
    }

    @Override protected void onSaveInstanceState(final Bundle outstate) {
        // 保存拍照的临时路径
        outstate.putString("pic_temp_path", tmpFilePath);
        super.onSaveInstanceState(outstate);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the path the camera was told to write to, so onResultOfCamera can still find
        // the file.
        tmpFilePath = savedInstanceState.getString("pic_temp_path");
    }
}
