/*
 * A picker fragment that shows local images in a grid. In single mode it returns one tapped file
 * path to the host activity. In multi mode it counts picks against a maximum and can mirror them
 * in a horizontal strip that the user can reorder, swipe away or crop. Arguments and shared
 * singletons are loaded in onCreate, views are bound in onViewCreated, and viewCreated then wires
 * the grid adapter and the optional strip. The host's setters for callbacks and strip mode must
 * therefore be called before the view is created. Crop results come back through onActivityResult
 * and update both the strip and the grid's selection.
 */
package me.torrenor.mobilecg.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.activity.ImagePreviewActivity;
import me.torrenor.mobilecg.adapter.ImageGridAdapter;
import me.torrenor.mobilecg.adapter.SelectedImageAdapter;
import me.torrenor.mobilecg.constant.ImageCellType;
import me.torrenor.mobilecg.constant.PreviewType;
import me.torrenor.mobilecg.util.FileHandler;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.helper.SelectedImageItemTouchHelperCallBack;
import me.torrenor.mobilecg.listener.ImageCountCallback;
import me.torrenor.mobilecg.listener.NormalCallback;
import me.torrenor.mobilecg.model.ImageCell;
import me.torrenor.mobilecg.util.AnimUtils;
import me.torrenor.mobilecg.util.SDCard;
import me.torrenor.mobilecg.util.interfaces.IAnimUtils;
import me.torrenor.mobilecg.util.interfaces.ISDCard;
import me.torrenor.mobilecg.views.crop.Crop;

public class ImageAllFragment extends BaseFragment {

    /**
     * Receives the current pick count each time changeChoosedCount runs, including the initial 0
     * in multi mode.
     */
    public interface SelectStatusCallback {
        public void onSelectChange(int size);
    }

    /**
     * Argument keys read by injectFragmentArguments_. A missing key leaves its field at the Java
     * default: false, null or 0.
     */
    public static final String IS_SHOW_SELECT_ORDER_ARG = "is_show_select_order";
    public static final String IS_MULTI_ARG = "is_multi";
    public static final String ROOM_ID_ARG = "room_id";
    public static final String IS_GROUP_ARG = "is_group";
    public static final String ACTION_TEXT_ARG = "action_text";
    public static final String MAX_IMAGE_NUMBER_ARG = "max_image_number";

    private NormalCallback normalCallback;
    private SelectStatusCallback selectCallback;

    private View.OnClickListener cameraClickCallback;
    private View.OnClickListener albumClickCallback;

    MainApp app;

    boolean isMulti = false;

    TextView txtChoosed;

    Button btnPreview;

    GridView gridGallery;

    Button btnAlbum;

    RecyclerView selectedImageRecyclerView;

    View selectedImageShadow;

    /**
     * Passed to the adapter as the pick limit and shown as the denominator of the count label; it
     * is 0 when the argument is absent.
     */
    int maxImageNumber;

    boolean isShowSelectOrder;

    String actionText;

    String roomId;

    boolean isGroup;

    ImageGridAdapter adapter;

    IAnimUtils animUtils;

    SelectedImageAdapter selectedImageAdapter;

    ISDCard sdCard;

    IFileHandler fileHandler;

    /**
     * needCamera is read in showAllImages. needSelectedPreview is read in viewCreated,
     * getSelectedImagePaths and btnPreviewClick, so it must be set before the view is created.
     */
    private boolean needCamera = false;
    private boolean needSelectedPreview = false;

    /**
     * Holds the root view from onCreateView until onDestroyView; outside that window findViewById
     * returns null.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the arguments and singletons are ready before any later
        // lifecycle step uses them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * Looks up views only inside this fragment's own root and returns null once the view is gone.
     */
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses a root supplied by BaseFragment if there is one, otherwise inflates this layout
        // without attaching it, since the fragment manager adds it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.solrofen_fragment_image_all, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Clearing the root makes later lookups return null instead of reaching views from a
        // destroyed hierarchy.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        injectFragmentArguments_();
        init();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChanged();
    }

    /**
     * Lookups can return null and listeners are attached only to views that were found.
     * viewCreated, however, uses txtChoosed, btnPreview and gridGallery directly, so the layout
     * must contain them.
     */
    public void onViewChanged() {
        selectedImageShadow = findViewById(R.id.shadow_selected_images);
        btnPreview = (Button) findViewById(R.id.btn_preview);
        txtChoosed = (TextView) findViewById(R.id.txt_choosed);
        gridGallery = (GridView) findViewById(R.id.gridGallery);
        btnAlbum = (Button) findViewById(R.id.btn_album);
        selectedImageRecyclerView = (RecyclerView) findViewById(R.id.recycler_selected_images);
        if (btnPreview != null) {
            btnPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnPreviewClick();
                }
            });
        }
        if (btnAlbum != null) {
            btnAlbum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnAlbumClick();
                }
            });
        }
        if (gridGallery != null) {
            gridGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    gridGallery(position);
                }
            });
        }
        // Must run after the bindings above, because it configures the views just looked up.
        viewCreated();
    }

    /**
     * Each value is copied only if its key is present, so a partial bundle keeps defaults for the
     * rest.
     */
    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            if (args_.containsKey(IS_SHOW_SELECT_ORDER_ARG)) {
                isShowSelectOrder = args_.getBoolean(IS_SHOW_SELECT_ORDER_ARG);
            }
            if (args_.containsKey(IS_MULTI_ARG)) {
                isMulti = args_.getBoolean(IS_MULTI_ARG);
            }
            if (args_.containsKey(ROOM_ID_ARG)) {
                roomId = args_.getString(ROOM_ID_ARG);
            }
            if (args_.containsKey(IS_GROUP_ARG)) {
                isGroup = args_.getBoolean(IS_GROUP_ARG);
            }
            if (args_.containsKey(ACTION_TEXT_ARG)) {
                actionText = args_.getString(ACTION_TEXT_ARG);
            }
            if (args_.containsKey(MAX_IMAGE_NUMBER_ARG)) {
                maxImageNumber = args_.getInt(MAX_IMAGE_NUMBER_ARG);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the crop request is handled; any other request code gets just the super call.
        switch (requestCode) {
            // crop request
            case 6709:
                onActivityCropResult(resultCode, data);
                break;
            default:
                break;
        }
    }

    private void init() {
        // Shared singletons are fetched once per onCreate and reused by every later step.
        app = MainApp.getInstance();
        sdCard = SDCard.getInstance();
        fileHandler = FileHandler.getInstance_(getContext());
        animUtils = AnimUtils.getInstance_(getContext());
        adapter = ImageGridAdapter.getInstance_(getContext());
        selectedImageAdapter = SelectedImageAdapter.getInstance_(getContext());
    }

    void viewCreated() {

        // The order matters: the label and button visibility are set first, then the adapter is
        // initialised before its pick mode is set. The strip listener is registered before the
        // grid gets its adapter.
        showOrHideBottom();
        // The adapter reports count changes through this callback. cameraClickCallback is passed
        // as it stands now, so a value set after view creation is not seen here.
        adapter.init(gridGallery, new ImageCountCallback() {
            @Override
            public void onImageCount(int count) {
                changeChoosedCount(count);
            }
        }, cameraClickCallback, true);
        adapter.setMultiplePick(isMulti, isShowSelectOrder, maxImageNumber);

        if (needSelectedPreview)
            initSelectedImageRecyclerView();

        gridGallery.setAdapter(adapter);
        // Tells the host that the grid is ready.
        if (null != normalCallback)
            normalCallback.onCallback();
    }

    /**
     * Sets up the horizontal strip of selected images.
     */
    void initSelectedImageRecyclerView() {
        // Mirrors grid toggles into the strip: a pick is appended and the strip scrolls to it, and
        // an unpick removes it.
        adapter.setImageItemClickListener(new ImageGridAdapter.ImageItemClickListener() {
            @Override
            public void onImageItemClick(ImageCell data, boolean isSelect) {
                if (isSelect) {
                    selectedImageAdapter.addData(data);
                    if (null != selectedImageRecyclerView) {
                        selectedImageRecyclerView.setVisibility(View.VISIBLE);
                        // The shadow is used under the strip's null check only, so the two views
                        // are expected to exist together.
                        selectedImageShadow.setVisibility(View.VISIBLE);
                        selectedImageRecyclerView.bringToFront();
                        // After a third pick the count is 3, so the strip scrolls to position 2,
                        // the newest item.
                        selectedImageRecyclerView.scrollToPosition(selectedImageAdapter.getItemCount() - 1);
                    }
                } else {
                    selectedImageAdapter.deleteData(data);
                }
            }
        });

        // Drags and swipes on the strip go through this callback. The dismiss and move listeners
        // below relay them to the grid adapter so both keep the same selection and order.
        ItemTouchHelper.Callback callback = new SelectedImageItemTouchHelperCallBack(selectedImageAdapter);
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(selectedImageRecyclerView);
        selectedImageRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), OrientationHelper.HORIZONTAL, false));
        selectedImageAdapter.init(selectedImageRecyclerView, new SelectedImageAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(ImageCell imageCell) {
                // Tapping a strip item starts cropping that image's file.
                cropImage(imageCell.getPath());
            }
        });

        selectedImageAdapter.setOnItemDismissListener(new SelectedImageAdapter.OnItemDismissListener() {
            @Override
            public void onItemDismiss(int itemPos) {
                adapter.dismissSelect(itemPos);
            }
        });

        selectedImageAdapter.setOnItemMoveListener(new SelectedImageAdapter.OnItemMoveListener() {
            @Override
            public void onItemMove(int fromPosition, int toPosition) {
                adapter.moveSelected(fromPosition, toPosition);
            }
        });

        selectedImageAdapter.setOnItemAnimationListener(new SelectedImageAdapter.OnItemAnimationListener() {
            @Override
            public void onItemAnimationEnd() {
                // Once a removal animation ends with the strip empty, the strip and shadow are
                // hidden and the grid is laid out again to take back the space.
                if (selectedImageAdapter.getItemCount() == 0 && selectedImageRecyclerView != null) {
                    selectedImageRecyclerView.setVisibility(View.GONE);
                    selectedImageShadow.setVisibility(View.GONE);
                    gridGallery.requestLayout();
                }
            }
        });

        selectedImageRecyclerView.setAdapter(selectedImageAdapter);
    }

    private void cropImage(String path) {

        // The crop is refused with a toast when free space is smaller than the source file size.
        File f = new File(path);
        if (!sdCard.isAvaiableSpace(f.length())) {
            app.toast(R.string.solrofen_need_more_space);
            return;
        }

        Uri uri = Uri.fromFile(new File(path));
        // The output goes in the image cache directory, named with the current milliseconds so
        // each crop gets a distinct file.
        String dstPath = fileHandler.getCacheDirByType(IFileHandler.CacheDir.IMAGE) + "presentation_image_" + System.currentTimeMillis() + ".png";
        Uri dstUri = Uri.fromFile(new File(dstPath));
        // Passing this fragment makes the crop result come back to its onActivityResult.
        Crop.of(uri, dstUri).slideCropStart(getActivity(), this);
    }

    public void setNeedCamera(boolean needCamera) {
        this.needCamera = needCamera;
    }

    public void setAlbumClickCallback(View.OnClickListener albumClickCallback) {
        this.albumClickCallback = albumClickCallback;
    }

    public void setCameraClickCallback(View.OnClickListener cameraClickCallback) {
        this.cameraClickCallback = cameraClickCallback;
    }

    public void setNormalCallback(NormalCallback normalCallback) {
        this.normalCallback = normalCallback;
    }

    public void setSelectCallback(SelectStatusCallback selectCallback) {
        this.selectCallback = selectCallback;
    }

    /**
     * Returns silently if onCreate has not yet run.
     */
    public void showAllImages(List<ImageCell> result) {
        if (null == adapter)
            return;
        // Inserts a camera placeholder at index 0 of the caller's list, so the list must be
        // mutable; each call adds another placeholder.
        if (needCamera)
            result.add(0, new ImageCell(null, null, null, ImageCellType.CAMERA, false,
                    0, 0l, 0l, 0));
        adapter.addAll(result);
    }

    public void clearAllImages() {
        adapter.clearAll();
        // The collection call is only a hint to the runtime.
        System.gc();
    }

    private void showOrHideBottom() {
        // The label and preview button exist only in multi mode, where the label starts as 0 over
        // the maximum.
        txtChoosed.setVisibility(isMulti ? View.VISIBLE : View.GONE);
        btnPreview.setVisibility(isMulti ? View.VISIBLE : View.GONE);
        if (isMulti) {
            changeChoosedCount(0);
        }
    }

    public void changeChoosedCount(int count) {
        // With 2 picks and a maximum of 9 the label reads "2/9"; preview is disabled at 0.
        txtChoosed.setText(count + "/" + maxImageNumber);
        btnPreview.setEnabled(count != 0);
        if (null != selectCallback)
            selectCallback.onSelectChange(count);
    }

    void btnPreviewClick() {
        // Null means nothing is picked; the toast has already been shown.
        String[] paths = getSelectedImagePaths();
        if (paths == null)
            return;

        StringBuilder buffer = new StringBuilder();
        // Paths are joined with a trailing ';', so ["a","b"] becomes "a;b;".
        for (String path : paths)
            buffer.append(path).append(";");
        String pathStr = buffer.toString();

        Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);

        intent.putExtra("preview_type", PreviewType.LOCAL);
        intent.putExtra("pic_url", pathStr);
        intent.putExtra("action_text", actionText);
        // Tells the preview screen whether picks come from the strip.
        intent.putExtra("need_selected_preview", needSelectedPreview);
        intent.putExtra("room_id", roomId);
        intent.putExtra("is_group", isGroup);

        // preview refresh request
        animUtils.openActivity(intent, 518);
    }

    void btnAlbumClick() {
        // Does nothing without a host callback and passes the album button as the clicked view.
        if (null == albumClickCallback)
            return;
        albumClickCallback.onClick(btnAlbum);
    }

    public String[] getSelectedImagePaths() {

        // In strip mode the strip's order is used, which may have been changed by dragging;
        // otherwise the grid adapter's picks are used.
        List<String> selected = needSelectedPreview ? selectedImageAdapter.getAllChoosedImage() : adapter.getAllChoosedImage();

        int size = selected.size();
        // An empty selection shows a toast and yields null, so callers must check for null.
        if (size < 1) {
            app.toast(R.string.solrofen_need_at_least_one);
            return null;
        }

        // Copied in the same order as the source list.
        String allPath[] = new String[selected.size()];
        for (int i = 0; i < allPath.length; i++) {
            allPath[i] = selected.get(i);
        }

        return allPath;
    }


    void gridGallery(int position) {
        ImageCell item = adapter.getItem(position);

        // The camera placeholder has a null path, so tapping it is ignored here.
        if (TextUtils.isEmpty(item.getPath()))
            return;

        File f = new File(item.getPath());
        // Missing or empty files are ignored.
        if (!f.exists() || f.length() < 1)
            return;

        if (isMulti) {
        } else {
            // Single mode returns the absolute path under "pic_path" with RESULT_OK and closes the
            // host activity.
            Intent data = new Intent().putExtra("pic_path", f.getAbsolutePath());
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
            System.gc();
        }
    }

    public boolean isNeedSelectedPreviewRecyclerView() {
        return needSelectedPreview;
    }

    public void setNeedSelectedPreview(boolean needSelectedPreviewRecyclerView) {
        this.needSelectedPreview = needSelectedPreviewRecyclerView;
    }

    public void refreshSelectedPreview(String path) {
        // Hands the cropped file's path to the strip adapter.
        selectedImageAdapter.updateData(path);
    }

    void onActivityCropResult(int resultCode, Intent data) {

        switch (resultCode) {
            // On success the crop output path from the result intent is applied to the strip.
            case Activity.RESULT_OK:
                String path = Crop.getOutput(data).getPath();
                refreshSelectedPreview(path);
                break;
            case Activity.RESULT_CANCELED:
                if (null != data) {
                    // A cancel that reports the file as deleted removes the image being cropped
                    // from the strip and undoes its pick in the grid.
                    boolean isDelete = data.getBooleanExtra("is_file_delete", false);
                    if (isDelete) {
                        ImageCell image = selectedImageAdapter.getCropImage();
                        // Nothing is done if the strip has no image recorded as being cropped.
                        if (image == null)
                            return;
                        selectedImageAdapter.deleteData(image);
                        // Both positions are found by image id, one among the picked items and one
                        // in the full data; doItemCancel needs both.
                        int selectedPos = adapter.getItemPositionInFinalDatas(image.getId());
                        int dataPos = adapter.getItemPositionInDatas(image.getId());
                        adapter.doItemCancel(dataPos, selectedPos);
                        // The count is recomputed from the strip's size so the label matches what
                        // remains.
                        changeChoosedCount(selectedImageAdapter.getItemCount());
                    }
                }
                break;
            default:
                break;
        }
    }


}
