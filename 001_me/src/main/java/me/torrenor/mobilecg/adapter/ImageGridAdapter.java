/*
 * Backs a GridView image picker. datas holds the cells currently shown, which can be images,
 * folders or a camera tile. finalDatas holds the picked images in the order they were picked. A
 * picked cell's order is its index in finalDatas plus one. Picking and cancelling update the
 * visible cell views directly instead of refreshing the whole grid. After each click the number of
 * picks with a non-empty path is recounted, and isOver blocks further picks once that number
 * equals maxImageNumber. init creates both lists, so it must run before any method that reads
 * them.
 */
package me.torrenor.mobilecg.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.adapter.item.ImageCameraItem;
import me.torrenor.mobilecg.adapter.item.ImageGridItem;
import me.torrenor.mobilecg.constant.ImageCellType;
import me.torrenor.mobilecg.listener.ImageCountCallback;
import me.torrenor.mobilecg.model.ImageCell;
import me.torrenor.mobilecg.util.AnimUtils;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IAnimUtils;

public class ImageGridAdapter extends BaseAdapter {

    Context context;
    /**
     * Two row layouts: images and folders share one, and the camera tile has its own.
     */
    private static final int VIEW_COUNT = 2;
    private static final int VIEW_TYPE_IMAGE = 0;
    private static final int VIEW_TYPE_CAMEAR = 1;

    private View.OnClickListener cameraClickCallback;

    /**
     * Cells currently shown in the grid.
     */
    private List<ImageCell> datas;
    /**
     * Picked cells in pick order. This list survives clearAll and addAll, so picks persist across
     * folder changes.
     */
    private List<ImageCell> finalDatas;
    private boolean isActionMultiplePick;
    private boolean isShowSelectOrder;
    private boolean isLocal = true;
    private GridView gridView;
    IAnimUtils animUtils;

    MainApp app;
    private int maxImageNumber;
    private ImageCountCallback callback;
    /**
     * True once the pick count reaches maxImageNumber; doItemSelected then refuses new picks.
     */
    private boolean isOver = false;
    private ImageItemClickListener imageItemClickListener;

    private ImageGridAdapter(Context context) {
        this.context = context;
        init_();
    }

    public static ImageGridAdapter getInstance_(Context context) {
        return new ImageGridAdapter(context);
    }

    private void init_() {
        app = MainApp.getInstance();
        initialize();
    }

    void initialize() {
        animUtils = AnimUtils.getInstance_(context);
    }

    /**
     * Creates fresh lists and clears all picks. Later calls drop every earlier pick.
     */
    public void init(final GridView gridView, ImageCountCallback callback, View.OnClickListener cameraCallback,
                     boolean isLocal) {
        datas = new ArrayList<>();
        finalDatas = new ArrayList<>();
        this.gridView = gridView;
        this.callback = callback;
        this.cameraClickCallback = cameraCallback;
        this.isLocal = isLocal;
        releaseAllSelected();
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public ImageCell getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * numberPick becomes the cap that showChoosedImageSum compares against.
     */
    public void setMultiplePick(boolean isMultiplePick, boolean isShowSelectOrder, int numberPick) {
        this.isActionMultiplePick = isMultiplePick;
        this.isShowSelectOrder = isShowSelectOrder;
        this.maxImageNumber = numberPick;
    }

    public void selectAll(boolean selection) {
        for (int i = 0; i < datas.size(); i++) {
            datas.get(i).setSeleted(selection);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns true for an empty grid.
     */
    public boolean isAllSelected() {
        boolean isAllSelected = true;
        for (int i = 0; i < datas.size(); i++) {
            if (!datas.get(i).isSeleted()) {
                isAllSelected = false;
                break;
            }
        }
        return isAllSelected;
    }

    /**
     * Returns false for an empty grid.
     */
    public boolean isAnySelected() {
        boolean isAnySelected = false;
        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(i).isSeleted()) {
                isAnySelected = true;
                break;
            }
        }
        return isAnySelected;
    }

    public ArrayList<ImageCell> getSelected() {
        ArrayList<ImageCell> dataT = new ArrayList<>();

        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(i).isSeleted()) {
                dataT.add(datas.get(i));
            }
        }

        return dataT;
    }

    /**
     * Paths of picked images in pick order, skipping empty paths.
     */
    public List<String> getAllChoosedImage() {
        List<String> tmps = new ArrayList<>();
        for (int i = 0; i < finalDatas.size(); i++) {
            if (!finalDatas.get(i).getPath().equals("")) {
                tmps.add(finalDatas.get(i).getPath());
            }
        }
        return tmps;
    }

    /**
     * Returns the live list, so a caller's changes affect what the grid shows.
     */
    public List<ImageCell> getAll() {
        return datas;
    }

    /**
     * Restores selection state from finalDatas by id. For example, with picks of ids [7, 3], a
     * cell with id 3 gets order 2 and is marked selected. An exception is logged and swallowed,
     * which can leave the list partly filled, and the grid refreshes either way.
     */
    public void addAll(List<ImageCell> files) {
        try {
            datas.clear();
            for (ImageCell f : files) {
                int index = getItemPositionInFinalDatas(f.getId());

                if (index != -1) {
                    f.setOrder(index + 1);
                    f.setSeleted(true);
                } else {
                    f.setOrder(0);
                    f.setSeleted(false);
                }
                datas.add(f);
            }
        } catch (Exception e) {
            Utils.debug("ImageGridAdapter addAll : " + e.toString());
            e.printStackTrace();
        }

        notifyDataSetChanged();
    }

    /**
     * Leaves picks untouched, so the next addAll shows them as selected again.
     */
    public void clearAll() {
        datas.clear();
        notifyDataSetChanged();
    }

    /**
     * Clears the picks and lifts the cap. Cells already in datas keep their selected flags until
     * the next addAll.
     */
    public void releaseAllSelected() {
        finalDatas.clear();
        isOver = false;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_COUNT;
    }

    /**
     * Any type not listed falls back to BaseAdapter's default, which is 0, the image layout.
     */
    @Override
    public int getItemViewType(int position) {
        ImageCellType type = datas.get(position).getType();
        switch (type) {
            case IMAGE:
                return VIEW_TYPE_IMAGE;
            case CAMERA:
                return VIEW_TYPE_CAMEAR;
            case FOLDER:
                return VIEW_TYPE_IMAGE;
        }
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View target = null;
        switch (type) {
            case VIEW_TYPE_IMAGE:
                final ImageGridItem item;
                // A recycled view is cast to the class that matches this row's view type.
                if (null == convertView) {
                    item = ImageGridItem.build(context);
                } else {
                    item = (ImageGridItem) convertView;
                }

                final ImageCell data = datas.get(position);
                item.bind(data, position, isLocal == true, isActionMultiplePick,
                        isShowSelectOrder  , new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView adapterView, final View view, final int position2, long l2) {
                                handleImageItemClick(data, position2, view , item);
                            }
                        });

                target = item;
                break;
            case VIEW_TYPE_CAMEAR:
                ImageCameraItem cItem;
                if (null == convertView) {
                    cItem = ImageCameraItem.build(context);
                } else {
                    cItem = (ImageCameraItem) convertView;
                }
                cItem.bind(cameraClickCallback);
                target = cItem;
                break;
        }

        return target;
    }


    /**
     * Clicks on an image that is still loading or failed to load only show a toast. Otherwise the
     * listener is told whether the cell can be picked: it must be unpicked and the cap not
     * reached. Then the pick is toggled and the total is recounted.
     */
    private void handleImageItemClick(final ImageCell data, final int position, View view , ImageGridItem item){
        if(item != null){
            // 0: image still loading, 1: image failed to load
            switch (item.getImageLoadState()) {
                case 0:
                    app.toast(R.string.solrofen_image_loading);
                    return;
                case 1:
                    app.toast(R.string.solrofen_image_load_failed);
                    return;
            }
        }

        if (imageItemClickListener != null) {
            imageItemClickListener.onImageItemClick(data, !data.isSeleted() && !isOver);
        }
        if (data.isSeleted()) {
            // The cell's index in finalDatas is needed so cancelling removes the right pick.
            int selectedPos = getItemPositionInFinalDatas(data.getId());
            doItemCancel(position, selectedPos);
        } else {
            doItemSelected(position, data);
        }
        showChoosedImageSum();
    }

    /**
     * The new pick's order is the list size after adding it. For example, with two earlier picks,
     * the third gets order 3.
     */
    private void doItemSelected(int position, ImageCell data) {
        if (isOver) {
            app.toast(String.format(context.getString(R.string.solrofen_image_over_sum), maxImageNumber));
            return;
        }
        finalDatas.add(data);
        setItemSelected(position, finalDatas.size(), true);
    }

    /**
     * dataPos indexes datas and selectedPos indexes finalDatas, where -1 skips the removal.
     * Remaining picks are renumbered when orders are shown. For example, cancelling B from [A, B,
     * C] relabels C as 2.
     */
    public void doItemCancel(int dataPos, int selectedPos) {
        setItemSelected(dataPos, 0, false);
        if (selectedPos >= 0) {
            finalDatas.remove(selectedPos);
        }
        if (isShowSelectOrder) {
            changeOtherImageOrder();
        }
    }

    /**
     * Picks with an empty path are not counted. isOver is true only when the count exactly equals
     * the cap, for example 9 picks with a cap of 9.
     */
    private void showChoosedImageSum() {
        int sum = 0;
        for (ImageCell imgFinal : finalDatas) {
            if (!imgFinal.getPath().equals("")) {
                sum++;
            }
        }
        isOver = sum == maxImageNumber;
        if (null != callback) {
            callback.onImageCount(sum);
        }
    }

    /**
     * Finds the on-screen child by subtracting the first visible position. For an off-screen row,
     * getChildAt returns null, so getView builds a new detached item. The cell's order and flag
     * are still stored, so the next bind shows the new state.
     */
    public void setItemSelected(int position, int order, boolean choose) {
        int firstVisible = gridView.getFirstVisiblePosition();
        View childView = gridView.getChildAt(position - firstVisible);
        View itemView = getView(position, childView, gridView);
        ImageView imgCover = (ImageView) itemView.findViewById(R.id.imgCover);
        Button btnCount = (Button) itemView.findViewById(R.id.btnCount);
        imgCover.setVisibility(choose == true ? View.VISIBLE : View.INVISIBLE);
        btnCount.setVisibility(choose == true ? View.VISIBLE : View.INVISIBLE);

        if (isShowSelectOrder) {
            btnCount.setText(choose ? order + "" : "");
        }
        datas.get(position).setOrder(choose ? order : 0);
        datas.get(position).setSeleted(choose);

        if (choose) {
            animUtils.scaleButton(btnCount, null);
        }
    }

    /**
     * Renumbers each pick as its index plus one. Picks whose cells are not in the current datas
     * are skipped and get their order again in addAll.
     */
    private void changeOtherImageOrder() {
        for (int i = 0; i < finalDatas.size(); i++) {
            ImageCell data = finalDatas.get(i);
            int position = getItemPositionInDatas(data.getId());
            if (position != -1) {
                setChoosedItemOrder(position, i + 1);
            }
        }
    }

    /**
     * Same view lookup as setItemSelected, but it changes only the label, not the visibility.
     */
    private void setChoosedItemOrder(int position, int order) {
        int firstVisible = gridView.getFirstVisiblePosition();
        View childView = gridView.getChildAt(position - firstVisible);
        View itemView = getView(position, childView, gridView);
        Button btnCount = (Button) itemView.findViewById(R.id.btnCount);
        // Updates the button text and the cell's stored order.
        btnCount.setText("" + order);
        datas.get(position).setOrder(order);
    }

    /**
     * Linear search by id; returns -1 when the id is not picked.
     */
    public int getItemPositionInFinalDatas(long id) {
        int position = -1;
        for (int i = 0; i < finalDatas.size(); i++) {
            if (id == finalDatas.get(i).getId()) {
                position = i;
                break;
            }
        }
        return position;
    }

    public boolean isFolder(int position) {
        return datas.get(position).getType().equals(ImageCellType.FOLDER);
    }

    public String getPath(int position) {
        return datas.get(position).getPath();
    }

    public interface ImageItemClickListener {
        void onImageItemClick(ImageCell data, boolean canSelect);
    }

    public ImageItemClickListener getImageItemClickListener() {
        return imageItemClickListener;
    }

    public void setImageItemClickListener(ImageItemClickListener imageItemClickListener) {
        this.imageItemClickListener = imageItemClickListener;
    }

    /**
     * position indexes finalDatas. If that pick's cell is not in the current datas, nothing is
     * cancelled.
     */
    public void dismissSelect(int position) {
        if(finalDatas == null || finalDatas.size() <= position){
            return;
        }
        int positionInDatas = getItemPositionInDatas(finalDatas.get(position).getId());
        if(positionInDatas == -1){
            return;
        }
        doItemCancel(positionInDatas, position);
        showChoosedImageSum();
    }

    public int getItemPositionInDatas(long id) {
        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Swaps two picks and, when orders are shown, relabels the visible ones. For example, swapping
     * 0 and 2 in [A, B, C] gives [C, B, A], and C shows 1.
     */
    public void moveSelected(int from, int to) {
        if(finalDatas == null || finalDatas.size() <= from || finalDatas.size() <= to){
            return;
        }

        Collections.swap(finalDatas, from, to);
        if (isShowSelectOrder) {
            changeOtherImageOrder();
        }
    }

    /**
     * Returns null when selectedPos is past the last pick.
     */
    public ImageCell getImageFinalItem(int selectedPos) {
        if(finalDatas.size() > selectedPos){
            return finalDatas.get(selectedPos);
        }
        return null;
    }
}
