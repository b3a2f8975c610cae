/*
 * Image picker screen that shows local images in a grid and returns a single choice or collects
 * several for preview. Arguments and shared helpers are loaded in onCreate, the view is inflated
 * in onCreateView, and onViewCreated wires the views before viewCreated configures the grid
 * adapter and, if enabled, a horizontal strip of selected images. The host supplies images through
 * showAllImages and sets flags and callbacks through the setters. needSelectedPreview takes effect
 * only if set before the view is created, and needCamera only if set before showAllImages. Tapping
 * a strip item starts a crop, whose result comes back through onActivityResult.
 */
package me.torrenor.mobilecg.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import me.torrenor.mobilecg.handler.FileHandler;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.helper.SelectedImageItemTouchHelperCallBack;
import me.torrenor.mobilecg.listener.NormalCallback;
import me.torrenor.mobilecg.model.ImageCell;
import me.torrenor.mobilecg.util.AnimUtils;
import me.torrenor.mobilecg.util.SDCard;
import me.torrenor.mobilecg.util.interfaces.IAnimUtils;
import me.torrenor.mobilecg.util.interfaces.ISDCard;
import me.torrenor.mobilecg.views.crop.Crop;

public class ImageAllFragment extends BaseFragment {

    /**
     * Bundle keys read by injectFragmentArguments. A key that is absent leaves its field at the
     * default: false, 0 or null.
     */
    public static final String IS_SHOW_SELECT_ORDER_ARG = "is_show_select_order";
    public static final String IS_MULTI_ARG = "is_multi";
    public static final String ROOM_ID_ARG = "room_id";
    public static final String IS_GROUP_ARG = "is_group";
    public static final String ACTION_TEXT_ARG = "action_text";
    public static final String MAX_IMAGE_NUMBER_ARG = "max_image_number";

    MainApp app;

    /**
     * View fields are filled by onViewChanged through findViewById and stay null until the
     * fragment's view exists.
     */
    TextView txtChoosed;
    GridView gridGallery;
    Button btnAlbum;
    RecyclerView selectedImageRecyclerView;
    Button btnPreview;
    View selectedImageShadow;

    boolean isMulti = false;
    /**
     * Used as the limit passed to the adapter and as the denominator in the "count/max" label. It
     * stays 0 when no argument is given.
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
     * Set by the host through the setters. normalCallback, selectCallback and albumClickCallback
     * are null-checked before use, while cameraClickCallback is handed to the grid adapter as
     * given.
     */
    private NormalCallback normalCallback;
    private SelectStatusCallback selectCallback;
    private View.OnClickListener cameraClickCallback;
    private View.OnClickListener albumClickCallback;
    private boolean needCamera = false;
    private boolean needSelectedPreview = false;

    /**
     * Root view kept so findViewById can work on the fragment. It is cleared in onDestroyView.
     */
    private View contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the arguments and the singleton helpers, including the
        // grid adapter used by showAllImages, are ready before the base class's onCreate.
        initAll(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    public View findViewById(int id) {
        // Returns null before onCreateView has run and after onDestroyView.
        if (contentView == null) {
            return null;
        }
        return contentView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the base fragment's view if it supplies one, otherwise inflates this layout.
        // Passing false leaves attaching to the fragment manager.
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.solrofen_fragment_image_all, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // Dropping the reference means later lookups return null instead of views from the
        // destroyed layout.
        contentView = null;
        super.onDestroyView();
    }

    private void initAll(Bundle savedInstanceState) {
        injectFragmentArguments();
        init();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChanged();
    }

    public void onViewChanged() {
        selectedImageShadow = findViewById(R.id.shadow_selected_images);
        btnPreview = (Button) findViewById(R.id.btn_preview);
        txtChoosed = (TextView) findViewById(R.id.txt_choosed);
        gridGallery = (GridView) findViewById(R.id.gridGallery);
        btnAlbum = (Button) findViewById(R.id.btn_album);
        selectedImageRecyclerView = (RecyclerView) findViewById(R.id.recycler_selected_images);

        // Listeners are attached only to views found in the layout.
        if (btnPreview != null) {
            btnPreview.setOnClickListener(view -> btnPreviewClick());
        }
        if (btnAlbum != null) {
            btnAlbum.setOnClickListener(view -> btnAlbumClick());
        }

        if (gridGallery != null) {
            gridGallery.setOnItemClickListener((parent, view, position, id) -> gridGallery(position));
        }

        viewCreated();
    }

    private void injectFragmentArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // Each key is checked first, so a missing entry does not overwrite the field default.
            if (args.containsKey(IS_SHOW_SELECT_ORDER_ARG)) {
                isShowSelectOrder = args.getBoolean(IS_SHOW_SELECT_ORDER_ARG);
            }
            if (args.containsKey(IS_MULTI_ARG)) {
                isMulti = args.getBoolean(IS_MULTI_ARG);
            }
            if (args.containsKey(ROOM_ID_ARG)) {
                roomId = args.getString(ROOM_ID_ARG);
            }
            if (args.containsKey(IS_GROUP_ARG)) {
                isGroup = args.getBoolean(IS_GROUP_ARG);
            }
            if (args.containsKey(ACTION_TEXT_ARG)) {
                actionText = args.getString(ACTION_TEXT_ARG);
            }
            if (args.containsKey(MAX_IMAGE_NUMBER_ARG)) {
                maxImageNumber = args.getInt(MAX_IMAGE_NUMBER_ARG);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the crop request code is handled. Any other request code falls through with no
        // action.
        switch (requestCode) {
            // crop request
            case 6709:
                onActivityCropResult(resultCode, data);
                break;
        }
    }

    void viewCreated() {
        // Order matters here. The bottom bar is set first, which resets the label to 0 in multi
        // mode. The adapter gets changeChoosedCount as its count listener and its pick limits
        // before it is attached to the grid. normalCallback fires last, once the grid is wired.
        showOrHideBottom();
        adapter.init(gridGallery, this::changeChoosedCount, cameraClickCallback, true);
        adapter.setMultiplePick(isMulti, isShowSelectOrder, maxImageNumber);
        if (needSelectedPreview) {
            initSelectedImageRecyclerView();
        }
        gridGallery.setAdapter(adapter);
        if (null != normalCallback)
            normalCallback.onCallback();
    }

    private void init() {
        app = MainApp.getInstance();
        sdCard = SDCard.getInstance();
        fileHandler = FileHandler.getInstance_(getContext());
        animUtils = AnimUtils.getInstance_(getContext());
        adapter = ImageGridAdapter.getInstance_(getContext());
        selectedImageAdapter = SelectedImageAdapter.getInstance_(getContext());
    }

    void initSelectedImageRecyclerView() {
        // Selecting a cell appends it to the strip, shows the strip and its shadow, and scrolls to
        // the new last item at getItemCount() - 1. Deselecting removes the cell, and the animation
        // listener below hides the strip once it is empty.
        this.adapter.setImageItemClickListener((cell, isSelected) -> {
            if (isSelected) {
                selectedImageAdapter.addData(cell);
                if (selectedImageRecyclerView != null) {
                    selectedImageRecyclerView.setVisibility(View.VISIBLE);
                    selectedImageShadow.setVisibility(View.VISIBLE);
                    selectedImageRecyclerView.bringToFront();
                    selectedImageRecyclerView.scrollToPosition(selectedImageAdapter.getItemCount() - 1);
                }
            } else {
                selectedImageAdapter.deleteData(cell);
            }
        });
        // Drag and swipe on the strip go through the touch helper. The dismiss and move listeners
        // forward those changes to the grid adapter so both selections stay in step.
        ItemTouchHelper.Callback callback = new SelectedImageItemTouchHelperCallBack(this.selectedImageAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(selectedImageRecyclerView);
        selectedImageRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false));
        // Tapping an item in the strip crops that image's file.
        this.selectedImageAdapter.init(selectedImageRecyclerView, cell -> cropImage(cell.getPath()));
        this.selectedImageAdapter.setOnItemDismissListener(this.adapter::dismissSelect);
        this.selectedImageAdapter.setOnItemMoveListener(this.adapter::moveSelected);
        this.selectedImageAdapter.setOnItemAnimationListener(() -> {
            // Once the last item has been removed, the strip and its shadow are hidden and the
            // grid is laid out again to take back the space.
            if (selectedImageAdapter.getItemCount() == 0 && selectedImageRecyclerView != null) {
                selectedImageRecyclerView.setVisibility(View.GONE);
                selectedImageShadow.setVisibility(View.GONE);
                gridGallery.requestLayout();
            }
        });
        selectedImageRecyclerView.setAdapter(this.selectedImageAdapter);
    }

    private void cropImage(String path) {
        File f = new File(path);
        // The free-space check uses the source file's size as the estimate. If there is not enough
        // space, a toast is shown and no crop starts.
        if (!sdCard.isAvaiableSpace(f.length())) {
            app.toast(R.string.solrofen_need_more_space);
        } else {
            Uri uri = Uri.fromFile(new File(path));
            // The destination is a PNG in the image cache directory, with a name that includes the
            // current time in milliseconds so crops do not overwrite one another.
            String dstPath = fileHandler.getCacheDirByType(IFileHandler.CacheDir.IMAGE) + "presentation_image_" + System.currentTimeMillis() + ".png";
            Uri dstUri = Uri.fromFile(new File(dstPath));
            // The fragment is passed as the result target, so the outcome arrives in
            // onActivityResult.
            Crop.of(uri, dstUri).slideCropStart(getActivity(), this);
        }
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

    public void showAllImages(List<ImageCell> result) {
        // Returns without doing anything if the adapter is not created yet.
        if (null == adapter) return;
        if (needCamera) {
            // Inserts a camera cell with no path at index 0 of the caller's list, so it becomes
            // the grid's first item.
            result.add(0, new ImageCell(null, null, null, ImageCellType.CAMERA, false, 0, 0L, 0L, 0));
        }
        adapter.addAll(result);
    }

    public void clearAllImages() {
        adapter.clearAll();
        System.gc();
    }

    private void showOrHideBottom() {
        txtChoosed.setVisibility(isMulti ? View.VISIBLE : View.GONE);
        btnPreview.setVisibility(isMulti ? View.VISIBLE : View.GONE);
        if (isMulti) {
            changeChoosedCount(0);
        }
    }

    public void changeChoosedCount(int count) {
        // For example, with 3 selected and a limit of 9, the label reads "3/9" and preview is
        // enabled. A count of 0 disables preview.
        txtChoosed.setText(count + "/" + maxImageNumber);
        btnPreview.setEnabled(count != 0);
        if (null != selectCallback)
            selectCallback.onSelectChange(count);
    }

    void btnPreviewClick() {
        // A null result means nothing is selected and a toast has already been shown, so the
        // preview does not open.
        String[] paths = getSelectedImagePaths();
        if (paths == null) return;
        StringBuilder buffer = new StringBuilder();
        // Paths are joined with a trailing ";" after each one, so two images give "a.jpg;b.jpg;".
        for (String path : paths) {
            buffer.append(path).append(";");
        }
        String pathStr = buffer.toString();
        Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
        intent.putExtra("preview_type", PreviewType.LOCAL);
        intent.putExtra("pic_url", pathStr);
        intent.putExtra("action_text", actionText);
        intent.putExtra("need_selected_preview", needSelectedPreview);
        intent.putExtra("room_id", roomId);
        intent.putExtra("is_group", isGroup);
        // Opens the preview through animUtils with request code 518.
        animUtils.openActivity(intent, 518);
    }

    void btnAlbumClick() {
        if (null == albumClickCallback) return;
        albumClickCallback.onClick(btnAlbum);
    }

    public String[] getSelectedImagePaths() {
        // With the strip enabled, paths come from the strip in its current order. Otherwise they
        // come from the grid adapter.
        List<String> selected = needSelectedPreview ? selectedImageAdapter.getAllChoosedImage() : adapter.getAllChoosedImage();
        int size = selected.size();
        if (size < 1) {
            // An empty selection shows a toast and returns null instead of an empty array.
            app.toast(R.string.solrofen_need_at_least_one);
            return null;
        }
        String[] allPath = new String[selected.size()];
        for (int i = 0; i < allPath.length; i++) {
            allPath[i] = selected.get(i);
        }
        return allPath;
    }

    void gridGallery(int position) {
        ImageCell item = adapter.getItem(position);

        // Cells with no path, such as the camera cell, are ignored here.
        if (TextUtils.isEmpty(item.getPath()))
            return;
        File f = new File(item.getPath());

        // Files that are missing or zero bytes are ignored.
        if (!(f.exists() && f.length() >= 1)) return;

        // Only single-pick mode returns here: it puts the absolute path under "pic_path", sets
        // RESULT_OK and finishes the activity. In multi mode a tap has no effect here.
        if (!isMulti) {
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
        // Replaces the strip item being cropped with the cropped file's path.
        selectedImageAdapter.updateData(path);
    }

    void onActivityCropResult(int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                String path = Crop.getOutput(data).getPath();
                refreshSelectedPreview(path);
                break;
            case Activity.RESULT_CANCELED:
                // A cancelled crop that reports its file as deleted removes that image from the
                // strip. It is then cancelled in the grid using its positions, looked up by id, in
                // both adapter lists, and the count is refreshed from the strip's size.
                if (data != null) {
                    boolean isDelete = data.getBooleanExtra("is_file_delete", false);
                    if (isDelete) {
                        ImageCell image = selectedImageAdapter.getCropImage();
                        if (image == null) break;
                        selectedImageAdapter.deleteData(image);
                        int selectedPos = adapter.getItemPositionInFinalDatas(image.getId());
                        int dataPos = adapter.getItemPositionInDatas(image.getId());
                        adapter.doItemCancel(dataPos, selectedPos);
                        changeChoosedCount(selectedImageAdapter.getItemCount());
                    }
                }
                break;
        }
    }

    /**
     * Notified from changeChoosedCount with each new selection count.
     */
    public interface SelectStatusCallback {
        void onSelectChange(int count);
    }
}
