/*
 * Lets the user pick one or more images from the device media store, or take a new photo, and
 * returns the chosen paths to the caller as the activity result. onCreate reads the intent extras,
 * then either starts the camera at once (capture_photo mode) or sets the layout; the
 * setContentView overrides bind the views and call afterViewsInjected. afterViewsInjected adds the
 * all-images fragment and starts the gallery scan on an IO thread, whose result comes back to the
 * UI thread. The same scan builds folderList, which the folder-list fragment shows over a cover
 * view when the album button is tapped; picking a folder filters galleryList into imagesInFolder.
 * The send button or a successful camera result packs the paths into the result intent and
 * finishes, while event-bus events can close the screen early.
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
import me.torrenor.mobilecg.handler.FileHandler;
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

/** 
 * 图片选择界面，可从图库选择或拍照
 * <p/>
 * 需要传入的参数是 
 * image_pick_multi: 是否多选，默认为true 
 * <p/>
 * 返回结果：
 * pic_path: 单张图片的路径，当非多选时有效 
 * all_path: 多张图片的路径集合 当多选时有效
 */
public class ImageChooseActivity extends BaseActivity {

    /**
     * Intent extra keys; each one read by injectExtras_ overrides the default of its matching
     * field only when the key is present, and several are copied under the same keys into the
     * all-images fragment's arguments.
     */
    public static final String MAX_IMAGE_NUMBER_EXTRA = "max_image_number";

    public static final String IS_GROUP_EXTRA = "is_group";

    public static final String ACTION_TEXT_EXTRA = "action_text";

    public static final String FRONT_CAMERA_EXTRA = "front_camera";

    public static final String IS_SHOW_SELECT_ORDER_EXTRA = "is_show_select_order";

    public static final String NEED_SELECTED_PREVIEW_EXTRA = "need_selected_preview";

    public static final String ROOM_ID_EXTRA = "room_id";

    public static final String NEED_CAMERA_BUTTON_EXTRA = "need_camera";

    /**
     * View references filled by onViewChanged; they stay null in capture-photo mode, where no
     * layout is set.
     */
    TextView txtTitleRight;

    RelativeLayout relativeTitleRight;

    ImageView imgNoMedia;

    View viewCover;

    ProgressBar progressBar;

    private String action;

    /** 多张还是单张 */
    private boolean isMulti = false;

    /**
     * Every image from the last media-store scan, newest _ID first; rebuilt by each
     * getGalleryPhotos call and used for folder filtering and for clearing selections.
     */
    private List<ImageCell> galleryList;

    /**
     * Entries for the folder-list fragment: index 0 is the whole-device entry whose path is
     * Constant.SD_CARD, followed by one entry per distinct parent directory.
     */
    private List<ImageCell> folderList;

    /**
     * Images of the chosen folder; it starts as an empty list so the fragment's normal callback
     * has a list to show before any folder is picked.
     */
    private List<ImageCell> imagesInFolder;

    private FragmentManager fm;

    private ImageListFragment imageListFragment;

    private ImageAllFragment imageAllFragment;

    /**
     * Tells onBackPressed whether the folder list is on top, so back closes the list instead of
     * the screen.
     */
    private Fragment currentFragment;

    /**
     * Target file handed to the camera app; saved in onSaveInstanceState so onResultOfCamera can
     * still find it after the activity is recreated.
     */
    private String tmpFilePath;

    boolean needCameraButton = true;

    String actionText;

    boolean frontCamera = false;

    /**
     * Default selection limit, used unless max_image_number is passed; it is forwarded to the
     * fragment.
     */
    int maxImageNumber = 6;

    boolean isShowSelectOrder;

    boolean needSelectedPreview = false;

    boolean isGroup;

    String roomId;

    /**
     * Helpers fetched in init(), which runs before super.onCreate, so they exist before any later
     * setup uses them.
     */
    ISDCard sdCard;

    IFileHandler fileHandler;

    IEventSender eventSender;

    ISystemActions systemActions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ runs before super.onCreate, so extras and helpers are in place before the base
        // class and any restored fragments are set up.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);

        Intent data = getIntent();
        // Multi-select is the default when image_pick_multi is absent.
        isMulti = data.getBooleanExtra("image_pick_multi", true);
        if (data.hasExtra("capture_photo")) {
            fromCapturePhoto = data.getBooleanExtra("capture_photo", false);
            if (fromCapturePhoto) {
                // With a saved state the camera was already launched before recreation, so it is
                // not started twice; its result still arrives through onActivityResult.
                if (savedInstanceState == null) {
                    captureImageFromCamera();
                }
                // Returning here skips setContentView, so no views are bound and
                // afterViewsInjected does not run in capture-photo mode.
                return;
            }
        }

        setContentView(R.layout.solrofen_activity_image_choose);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
        init();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each setContentView overload calls onViewChanged after the layout is set, so views and
        // click handlers are bound whichever overload is used.
        super.setContentView(layoutResID);
        onViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChanged(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only below API level 5 is the back key routed to onBackPressed by hand; the event is
        // passed to super in every case.
        if (Build.VERSION.SDK_INT < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /** 绑定布局中的控件及点击事件 */
    public void onViewChanged(Activity hasViews) {
        // The two click targets are null-checked before wiring; afterViewsInjected then runs once
        // every view field has been looked up.
        txtTitleRight = (TextView) hasViews.findViewById(R.id.txt_right);
        relativeTitleRight = (RelativeLayout) hasViews.findViewById(R.id.relative_title_right);
        imgNoMedia = (ImageView) hasViews.findViewById(R.id.imgNoMedia);
        viewCover = hasViews.findViewById(R.id.view_cover);
        progressBar = (ProgressBar) hasViews.findViewById(R.id.progress_bar);
        if (relativeTitleRight != null) {
            relativeTitleRight.setOnClickListener(view -> btnActionSendClick());
        }
        View backView = hasViews.findViewById(R.id.txt_icon_back);
        if (backView != null) {
            backView.setOnClickListener(view -> btnActionBackClick());
        }
        afterViewsInjected();
    }

    /** 从intent中读取传入的参数 */
    private void injectExtras_() {
        // Called from init_ and again from setIntent; a new intent replaces only the values whose
        // keys it carries, and fields for absent keys keep their current values.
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

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extras so the fields follow the newest intent.
        injectExtras_();
    }

    @Override
    public boolean needLogin() {
        // Returns false for this screen; the value is read by the base class.
        return false;
    }

    void afterViewsInjected() {
        // Registered here and unregistered in onDestroy; this is what lets the @Subscribe handlers
        // below close the screen.
        eventSender.register(this);

        showOrHideSendButton(false);

        txtTitleRight.setVisibility(View.VISIBLE);
        // Falls back to the built-in send label when Utils.isNull reports actionText as unset;
        // initImageAllFragment applies the same rule.
        String text = Utils.isNull(actionText) ? getString(R.string.solrofen_image_title_send) : actionText;

        txtTitleRight.setText(text);
        txtTitleRight.setTextColor(getResources().getColorStateList(R.color.solrofen_selector_color_next));
        // Text and container both start disabled; the fragment's select callback enables them once
        // at least one image is selected.
        txtTitleRight.setEnabled(false);
        relativeTitleRight.setEnabled(false);

        setTitleText(R.string.solrofen_image_folder_all);

        progressBar.setVisibility(View.VISIBLE);

        fm = getSupportFragmentManager();
        initImageAllFragment();
        currentFragment = imageAllFragment;
        // The fragment is added before the scan starts; the scan's result reaches it through
        // loadImagesResult_.
        addNewFragment(imageAllFragment, R.id.frame_container, "image_all");

        loadImagesInBackground();

        if (needCameraButton) { // disable camera preview when choose image
            cameraHandler.stopCamera(null);
        }
    }

    private void init() {
        // Fetches the singleton helpers used for storage checks, file paths, file deletion and
        // event delivery.
        sdCard = SDCard.getInstance();
        fileHandler = FileHandler.getInstance_(this);
        systemActions = SystemActions.getInstance_(this, this);
        eventSender = EventSender.getInstance_();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        eventSender.unregister(this);
    }

    private void initImageAllFragment() {
        if (null == imagesInFolder) {
            imagesInFolder = new ArrayList<ImageCell>();
        }

        // After recreation the fragment manager already holds a fragment under tag image_all;
        // reusing it avoids a second instance in the container.
        Fragment restored = fm.findFragmentByTag("image_all");
        imageAllFragment = restored instanceof ImageAllFragment ? (ImageAllFragment) restored : new ImageAllFragment();
        imageAllFragment.setNeedCamera(needCameraButton);
        imageAllFragment.setNeedSelectedPreview(needSelectedPreview);

        Bundle extras = new Bundle();
        extras.putBoolean("is_multi", isMulti);
        extras.putInt(MAX_IMAGE_NUMBER_EXTRA, maxImageNumber);
        extras.putBoolean(IS_SHOW_SELECT_ORDER_EXTRA, isShowSelectOrder);
        extras.putBoolean(IS_GROUP_EXTRA, isGroup);
        extras.putString(ROOM_ID_EXTRA, roomId);
        String text = Utils.isNull(actionText) ? getString(R.string.solrofen_image_title_send) : actionText;
        extras.putString(ACTION_TEXT_EXTRA, text);
        // Arguments are set only when the fragment has none, so a restored fragment keeps the
        // arguments it was created with.
        if (imageAllFragment.getArguments() == null) {
            imageAllFragment.setArguments(extras);
        }

        // The normal callback shows imagesInFolder, the current folder's images, not the full
        // gallery.
        imageAllFragment.setNormalCallback(() -> {
            if (null == imageAllFragment) {
                return;
            }
            imageAllFragment.showAllImages(imagesInFolder);
        });

        imageAllFragment.setSelectCallback(count -> {

            // A count of 0 disables the send controls and any positive count enables them;
            // selecting two images gives count 2, which enables both.
            boolean enable = count == 0 ? false : true;
            txtTitleRight.setEnabled(enable);
            relativeTitleRight.setEnabled(enable);
        });

        // 拍照按钮点击事件
        imageAllFragment.setCameraClickCallback(view -> {
            // Utils.isFastDoubleClick drops repeated taps so the camera or folder list is not
            // opened twice.
            if (Utils.isFastDoubleClick()) {
                return;
            }
            captureImageFromCamera();
        });

        // 打开图库点击事件，显示文件夹
        imageAllFragment.setAlbumClickCallback(view -> {
            if (Utils.isFastDoubleClick()) {
                return;
            }
            showAllFolders();
        });
    }

    private void captureImageFromCamera() {
        // The current time in milliseconds makes the name unique per capture, giving
        // cg_pic_<millis>.jpg in the camera album folder; the path is kept for onResultOfCamera.
        tmpFilePath = fileHandler.getCameraAlbumFolder()
                             + File.separator + "cg_pic_"
                             + System.currentTimeMillis() + ".jpg";
        File tmpFile = new File(tmpFilePath);
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // These extras are added only when the front_camera extra asked for the front camera.
        if (frontCamera) {
            // 请求使用前置摄像头
            intent.putExtra("camerasensortype", 2);
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        }
        // EXTRA_OUTPUT asks the camera app to write the photo to tmpFile; 504 is the request code
        // that onActivityResult routes to onResultOfCamera.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));
        startActivityForResult(intent, 504);
    }

    private void showOrHideSendButton(boolean show) {
        // INVISIBLE keeps the layout space; in single-select mode the send area stays invisible
        // even when show is true, e.g. isMulti false and show true gives INVISIBLE.
        relativeTitleRight.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (show && !isMulti) {
            relativeTitleRight.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Compares only the last path segment, including its leading slash, ignoring case; for
     * "/a/Zoo" and "/b/apple" it compares "/Zoo" with "/apple", so "/b/apple" sorts first.
     */
    private Comparator<String> strComparator = (lhs, rhs) -> {
        String str1 = lhs.substring(lhs.lastIndexOf("/"));
        String str2 = rhs.substring(rhs.lastIndexOf("/"));
        return str1.compareToIgnoreCase(str2);
    };

    private void switchToAllImages(int position, final String path,
            final String name) {
        showOrHideSendButton(true);

        // Matching is a substring test on the folder path, so images in that folder's subfolders,
        // and any path that merely contains the string, are included too.
        List<ImageCell> tmps = new ArrayList<ImageCell>();
        for (ImageCell cell : galleryList) {
            String cellPath = cell.getPath();
            if (Utils.isNull(cellPath)) {
                continue;
            }
            // Constant.SD_CARD is the path of folderList's first entry, so choosing it keeps every
            // image with a path.
            if ( cellPath.contains(path) || path.equals(Constant.SD_CARD)) {
                tmps.add(cell);
            }
        }
        imagesInFolder = tmps;
        // Closes the folder list before the grid is refilled and retitled with the folder name.
        removeFolderList();
        imageAllFragment.showAllImages(imagesInFolder);
        setTitleText(name);
    }

    /**
     * Handed to the folder-list fragment so a folder tap filters the grid through
     * switchToAllImages.
     */
    private FolderClickListener folderListener = (position, path, name) -> switchToAllImages(position, path, name);


    private void addNewFragment(Fragment fragment, int parentId, String tag) {
        // A fragment already present under the same tag is not added again, so repeated album taps
        // don't stack a second folder list.
        Fragment findFragment = fm.findFragmentByTag(tag);
        if (findFragment != null) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        // Each add is put on the back stack, which is what lets removeFolderList undo the folder
        // list with popBackStack.
        ft.addToBackStack(null);
        try {
            if (!fragment.isAdded()) {
                ft.add(parentId, fragment, tag);
            }
            // commitAllowingStateLoss lets the commit run even after state has been saved; any
            // exception is only logged.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            Utils.debugFormat("ImageChooseActivity addNewFragment exception %s", e.getMessage());
        }
    }

    /**
     * Runs on the main thread; a command type of 1 closes the picker and every other value is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceivePPTMessage(CallSceneInfo callSceneInfo) {
        int commandType = callSceneInfo.getCommandType();
        if (commandType == 1) {
            finish();
        }
    }

    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveCallHangup(CallCloseEvent callCloseEvent) {
        // A hang-up closes the picker only when needSelectedPreview is set; in group mode the
        // event's room id must also match roomId, while a one-to-one call closes it outright.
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
       // A null id on the event gives false, even when roomId is also null.
       if(roomIdA != null) {
           return roomIdA.equals(roomIdB);
       }
       return false;
    }

    void loadImagesInBackground() {
        // Chain: the scan runs on an IO thread, loadImagesResult posts the list to the UI thread,
        // and loadImagesResult_ updates the views there, since views may be touched only from the
        // UI thread.
        BackgroundExecutor.execute(() -> loadImagesInBackground_(), BackgroundExecutor.ThreadType.IO);
    }

    void loadImagesInBackground_() {
        List<ImageCell> datas = doLoadImages();
        loadImagesResult(datas);
    }

    private List<ImageCell> doLoadImages() {
        return getGalleryPhotos();
    }

    void loadImagesResult(List<ImageCell> result) {
        UiThreadExecutor.runTask(() -> loadImagesResult_(result));
    }

    void loadImagesResult_(List<ImageCell> result) {
        // Hides the progress bar, shows the full gallery and reveals the send area, which
        // showOrHideSendButton shows only in multi-select mode.
        checkImageStatus(result.size());
        progressBar.setVisibility(View.GONE);

        imgNoMedia.setVisibility(View.GONE);
        showAllImages(result);
        showOrHideSendButton(true);
    }

    private void showAllImages(List<ImageCell> result) {
        // The fragment reference may be null, so the list is dropped rather than shown.
        if (null == imageAllFragment) {
            return;
        }
        imageAllFragment.showAllImages(result);
    }

    /** 显示文件夹列表 */
    private void showAllFolders() {
        // The cover goes up first so a tap outside the list closes it; the list fragment is
        // created once and reused, and its normal callback reads folderList from the last scan.
        showOrHideCover(true);

        if (null == imageListFragment) {
            imageListFragment = new ImageListFragment();
            imageListFragment.setListener(folderListener);
            imageListFragment.setNormalCallback(() -> {
                if (imageListFragment != null) {
                    imageListFragment.showAllFolders(folderList);
                }
            });
        }
        addNewFragment(imageListFragment, R.id.frame_folder, "image_list");
        currentFragment = imageListFragment;
    }

    // 透明浮动层的显示与隐藏
    private void showOrHideCover(boolean show) {
        viewCover.setVisibility(show ? View.VISIBLE : View.GONE);
        // The click listener is attached only while the cover is shown and removed when it is
        // hidden.
        viewCover.setOnClickListener(show ? (view -> removeFolderList()) : null);
    }

    private void checkImageStatus(int size) {
        // An empty list shows the no-media image; any other size hides it.
        if (size < 1) {
            imgNoMedia.setVisibility(View.VISIBLE);
        } else {
            imgNoMedia.setVisibility(View.GONE);
        }
    }

    /**
     * 
     * @Title: getGalleryPhotos
     * @Description:获取SDCARD中所有的图片，并生成文件夹列表
     * @return 所有图片
     */
    private List<ImageCell> getGalleryPhotos() {
        // Runs on the IO thread: it queries path and id of every image whose size is above zero,
        // newest _ID first, from external storage, or internal storage when the SD card is
        // unavailable.
        galleryList = new ArrayList<ImageCell>();
        try {
            final String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
            final String orderBy = MediaStore.Images.Media._ID;
            Uri URL = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            if (!sdCard.isSdcardAvaliable()) {
                URL = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
            }
            Cursor imagecursor = getContentResolver().query(URL, columns,
                    "_size > 0", null, orderBy + " desc");
            if (imagecursor != null) {
                while (imagecursor.moveToNext()) {
                    int dataColumnIndex = imagecursor
                                                  .getColumnIndex(MediaStore.Images.Media.DATA);
                    int dataId = imagecursor
                                         .getColumnIndex(MediaStore.Images.Media._ID);
                    // Each row becomes an IMAGE cell holding the file path and media id; the
                    // thumbnail fields stay null for single images.
                    galleryList
                            .add(new ImageCell(
                                    imagecursor
                                            .getString(dataColumnIndex),
                                    null,
                                    null,
                                    ImageCellType.IMAGE,
                                    false,
                                    0,
                                    imagecursor.getLong(dataId),
                                    0L,
                                    0));
                }
                imagecursor.close();
                imagecursor = null;
            }
        } catch (Exception e) {
            // A failed query is only logged, leaving galleryList with whatever rows were read
            // before the failure.
            Utils.debug("getGalleryPhotos : " + e.toString());
            e.printStackTrace();
        }

        // Collects each image's parent directory, the text before the last slash, drops duplicates
        // through the HashSet and sorts by last segment; "/s/DCIM/a.jpg" and "/s/DCIM/b.jpg" both
        // give "/s/DCIM", kept once.
        folderList = new ArrayList<ImageCell>();
        ArrayList<String> paths = new ArrayList<String>();
        for (ImageCell cell : galleryList) {
            String path = cell.getPath();
            if (Utils.isNull(path)) {
                continue;
            }
            if (path.contains("/")) {
                paths.add(path.substring(0, path.lastIndexOf("/")));
            }
        }

        HashSet<String> hs = new HashSet<String>();
        hs.addAll(paths);
        paths.clear();
        paths.addAll(hs);
        Collections.sort(paths, strComparator);

        StringBuilder thumbsBuffer = new StringBuilder();// 文件夹图片的三张路径
        StringBuilder thumbIdsBuffer = new StringBuilder();// 文件夹图片三张对应的id
        // The whole-device entry's thumbnails are the first three images in query order, each
        // followed by a comma; two images give "p1,p2," and "1,2,". Its count is the total number
        // of images.
        int size = galleryList.size();
        for (int i = 0; i < (size < 3 ? size : 3); i++) {
            ImageCell cell = galleryList.get(i);
            thumbsBuffer.append(cell.getPath()).append(",");
            thumbIdsBuffer.append(cell.getId()).append(",");
        }

        String thumbs = thumbsBuffer.toString();
        String thumbIds = thumbIdsBuffer.toString();

        // 0.先把所有图片作为一个文件夹加上去
        folderList.add(new ImageCell(Constant.SD_CARD, thumbs, thumbIds,
                ImageCellType.FOLDER, false, 0, 0L, 0L, size));

        // One FOLDER cell per distinct directory follows the whole-device entry.
        for (String data : paths) {
            folderList.add(getFolderImageCell(data));
        }

        // Returns galleryList itself, so the loaded result and the field are the same list.
        return galleryList;
    }

    /**
     * 
     * @Title: getFolderImageCell
     * @Description:通过文件夹的路径获取文件夹对应的ImageCell
     * @param path
     */
    private ImageCell getFolderImageCell(String path) {
        // Takes, in galleryList order, up to three images whose path contains the folder path, as
        // comma-terminated paths and ids; the folder's modification time and image count come from
        // the directory on disk, not from the media store.
        StringBuilder thumbsBuffer = new StringBuilder();// 文件夹图片的三张路径
        StringBuilder thumbIdsBuffer = new StringBuilder();// 文件夹图片三张对应的id

        int count = 0;
        for (int i = 0; i < galleryList.size(); i++) {
            ImageCell cell = galleryList.get(i);
            String cpath = cell.getPath();
            if (Utils.isNull(cpath)) {
                continue;
            }
            if (cpath.contains(path)) {
                thumbsBuffer.append(cpath).append(",");
                thumbIdsBuffer.append(cell.getId()).append(",");
                count++;
                // Stops after the third match; a folder with fewer matches gets fewer thumbnails.
                if (count == 3) {
                    break;
                }
            }
        }

        String thumbs = thumbsBuffer.toString();
        String thumbIds = thumbIdsBuffer.toString();
        File file = new File(path);

        long modify = 0;
        int size = 0;
        // When the directory no longer exists, modify and size stay 0.
        if (null != file && file.exists()) {
            modify = file.lastModified();
            File[] files = file.listFiles();
            size = filterImageSize(files);
        }
        return new ImageCell(path, thumbs, thumbIds, ImageCellType.FOLDER, false, 0, 0L,
                modify, size);
    }

    private int filterImageSize(File[] files) {
        // listFiles returns null when the path is not a directory or cannot be read, which counts
        // as 0.
        if (null == files) {
            return 0;
        }
        int size = 0;
        for (File file : files) {
            if (file.isDirectory()) {
                continue;
            }
            String name = file.getName();
            // Only direct, non-directory files ending in lower-case .jpg, .jpeg or .png are
            // counted, so "IMG.JPG" is not counted and subfolders are not searched.
            if (name.endsWith(".jpg") || name.endsWith(".jpeg")
                    || name.endsWith(".png")) {
                size++;
            }
        }
        return size;
    }

    // *********************发送相关***************************************

    /** 发送按钮事件 */
    void btnActionSendClick() {
        if (null == imageAllFragment) {
            return;
        }
        // Also reached from onResultOfImageSend; the selected paths go out as the result, then
        // resetChoosedItems clears the selection.
        String[] paths = imageAllFragment.getSelectedImagePaths();

        sendImageFiles(paths, false);
        resetChoosedItems();
    }

    /** 返回按钮事件 */
    void btnActionBackClick() {
        onBackPressed();
    }

    private void sendImageFiles(String[] paths, boolean isFromCamera) {
        // A null array sends nothing and leaves the screen open.
        if (null == paths) {
            return;
        }
        Intent data = new Intent();
        // Multi-select returns the whole array as all_path; single select returns only the first
        // path as pic_path, matching the result keys the class comment lists.
        if (isMulti) {
            data.putExtra("all_path", paths);
        } else {
            data.putExtra("pic_path", paths[0]);
        }
        data.putExtra("is_from_camera", isFromCamera);
        // The result is set before finish so the caller receives it.
        setResult(RESULT_OK, data);
        finish();
        System.gc();
    }

    // ***********************返回***********************************

    private void removeFolderList() {
        // Hides the cover, pops the last back-stack entry (the folder list added by
        // showAllFolders) and marks the image grid as top again.
        showOrHideCover(false);
        fm.popBackStack();
        currentFragment = imageAllFragment;
    }

    @Override
    public void onBackPressed() {

        // Back while the folder list is up closes only the list.
        if (currentFragment instanceof ImageListFragment) {
            removeFolderList();
            return;
        }
        // Every remaining branch calls finishThem, so unloaded, empty and loaded galleries all end
        // the screen the same way.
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
        // Drops the folder-list fragment reference before finishing.
        imageListFragment = null;
        System.gc();
        finish();
    }

    // **********************Camera
    // Start************************************

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 518 goes to onResultOfImageSend and 504, the code used by captureImageFromCamera, goes
        // to onResultOfCamera; other codes are ignored.
        switch (requestCode) {
            case 518:
                onResultOfImageSend(resultCode, data);
                break;

            case 504:
                onResultOfCamera(resultCode);
                break;

            default:
                break;
        }
    }

    /** 是否需要从拍照跳转来 */
    private boolean fromCapturePhoto;

    void onResultOfCamera(int resultCode) {
        languageUtils.initContextLocale(true);
        switch (resultCode) {
            case Activity.RESULT_OK:

                // A missing path or missing file shows a save-failure toast and keeps the screen
                // open.
                if (Utils.isNull(tmpFilePath) || !new File(tmpFilePath).exists()) {
                    mApp.toast(R.string.solrofen_tips_image_capture_save_fail);
                    return;
                }

                // The photo is returned as a one-element array with is_from_camera set, so in
                // multi-select mode it arrives as all_path.
                sendImageFiles(new String[] { tmpFilePath }, true);
                break;
            default:
                // Any non-OK result deletes the temp file; in capture-photo mode the screen also
                // finishes, since it has no picker views to return to.
                deleteFileInbackground();
                if (fromCapturePhoto) {
                    finish();
                }
        }

    }

    private void deleteFileInbackground() {
        // Deletion goes through systemActions, and the stored path is cleared afterwards.
        systemActions.deleteFile(tmpFilePath);
        tmpFilePath = "";
    }

    void onResultOfImageSend(int resultCode,
            Intent data) {
        // Any result other than RESULT_OK is ignored; on OK the current selection is sent as if
        // the send button were tapped.
        if (resultCode != Activity.RESULT_OK)
            return;

        btnActionSendClick();
    }

    /**
     * 
     * @Title: resetChoosedItems
     * @Description:清除所有选择的图片
     */
    private void resetChoosedItems() {
        // Clears the selected flag on every gallery cell; set(i, data) writes back the same
        // object.
        int size = galleryList.size();
        for (int i = 0; i < size; i++) {
            ImageCell data = galleryList.get(i);
            data.setSeleted(false);
            galleryList.set(i, data);
        }
        if (null != imageAllFragment) {
            imageAllFragment.changeChoosedCount(0);
        }
    }

    /** 用于拍照跳转后 */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The camera app can run while this activity is destroyed; saving tmpFilePath lets
        // onRestoreInstanceState read it back so onResultOfCamera can find the photo.
        outState.putString("pic_temp_path", tmpFilePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the temp path written in onSaveInstanceState before any pending camera result
        // is delivered.
        tmpFilePath = savedInstanceState.getString("pic_temp_path");
    }
}
