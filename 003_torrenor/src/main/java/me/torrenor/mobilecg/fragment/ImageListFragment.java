/*
 * Shows a list of ImageCell entries through a shared ImageListAdapter and reports which entry was
 * tapped. The adapter and file helper are fetched in onCreate, before any view exists, so
 * showAllFolders and clearAllFolders can be called as soon as the fragment is created. Once the
 * view is built, the ListView gets the adapter, and the NormalCallback is told that the list is
 * ready. A tap resolves the entry's path and display name and passes them to the
 * FolderClickListener, so setListener must be called before the user can tap.
 */
package me.torrenor.mobilecg.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.adapter.ImageListAdapter;
import me.torrenor.mobilecg.constant.Constant;
import me.torrenor.mobilecg.listener.FolderClickListener;
import me.torrenor.mobilecg.listener.NormalCallback;
import me.torrenor.mobilecg.model.ImageCell;
import me.torrenor.mobilecg.util.FileUtils;
import me.torrenor.mobilecg.util.interfaces.IFile;

public class ImageListFragment extends BaseFragment {
    /**
     * Filled by showAllFolders, emptied by clearAllFolders, and read by position when an entry is
     * tapped.
     */
    public ImageListAdapter adapter;
    IFile fileUtils;
    ListView listImages;
    private FolderClickListener listener;
    private NormalCallback normalCallback;
    private View contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initBeforeCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * Looks up views only inside the fragment's own root, so it returns null before onCreateView
     * and after onDestroyView; callers null-check the result.
     */
    public View findViewById(int id) {
        if (contentView == null) {
            return null;
        }
        return contentView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by the base class wins; the image-list layout is inflated only when the
        // base class returns null.
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.solrofen_fragment_image_list, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        contentView = null;
        super.onDestroyView();
    }

    /**
     * Runs before super.onCreate so the adapter exists before any lifecycle callback or outside
     * caller uses it.
     */
    private void initBeforeCreate(Bundle savedInstanceState) {
        init();
    }

    /**
     * 绑定一个事件
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChanged();
    }

    public void onViewChanged() {
        listImages = (ListView) findViewById(R.id.list_images);
        if (listImages != null) {
            listImages.setOnItemClickListener((parent, view, position, id) -> listImages(position));
        }

        viewCreated();
    }

    /**
     * Fetches the collaborators again, initialises the adapter and attaches it to the list. The
     * callback fires only after this point, so it can safely fill the list.
     */
    void viewCreated() {
        // 获取参数
        init();

        adapter.init();
        listImages.setAdapter(adapter);
        if (null != normalCallback) {
            normalCallback.onCallback();
        }
    }

    private void init() {
        // 获取参数
        fileUtils = FileUtils.getInstance_(getContext());
        adapter = ImageListAdapter.getInstance_(getContext());
    }

    /**
     * 显示相册列表
     *
     * @param result
     */
    public void showAllFolders(List<ImageCell> result) {
        adapter.addAll(result);
    }

    /**
     * Drops every adapter entry, then asks the runtime to collect the garbage they leave behind.
     */
    public void clearAllFolders() {
        adapter.clearAll();
        System.gc();
    }

    public void setListener(FolderClickListener listener) {
        this.listener = listener;
    }

    public void setNormalCallback(NormalCallback normalCallback) {
        this.normalCallback = normalCallback;
    }

    /**
     * 显示相册图片列表
     *
     * @param position
     */
    void listImages(int position) {
        // Maps the tapped row back to its adapter entry by position.
        ImageCell data = adapter.getItem(position);
        String path = data.getPath();

        String name;
        // The SD card root gets the localized "all images" label instead of a file name; any other
        // path shows its file name without the extension.
        if (path.equals(Constant.SD_CARD)) {
            name = getString(R.string.solrofen_image_folder_all);
        } else {
            name = fileUtils.getFileNameWithoutSuffix(path);
        }
        listener.onItemClick(position, path, name);
    }


}
