/*
 * Backs a photo-picking GridView whose cells are camera buttons or image and folder cells, and
 * keeps a separate list of picked images in the order they were picked. Each tap on an image cell
 * runs handleImageItemClick. That either appends the cell to finalDatas and numbers it with the
 * pick count, or removes it and, when the order is shown, renumbers the rest. showChoosedImageSum
 * then recounts, reports the total and sets isOver once the count reaches maxImageNumber.
 * Selection changes are drawn on the child views directly rather than through
 * notifyDataSetChanged, and picks are matched by id so addAll can restore their marks when the
 * grid is refilled.
 */
package me.torrenor.mobilecg.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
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
    MainApp app;

    public interface ImageItemClickListener {
        void onImageItemClick(ImageCell item, boolean isChoose);
    }

    IAnimUtils animUtils;

    private List<ImageCell> datas;
    private List<ImageCell> finalDatas;// 选择的图片数据源
    private View.OnClickListener cameraClickCallback;
    private GridView gridView;
    private ImageCountCallback callback;
    private ImageItemClickListener imageItemClickListener;
    private boolean isLocal = true;
    /**
     * Set by showChoosedImageSum once the pick count equals maxImageNumber; while it is true, new
     * picks are refused.
     */
    private boolean isOver = false;

    private boolean isActionMultiplePick;
    private boolean isShowSelectOrder;
    private int maxImageNumber;

    // AdapterItem类型定义
    private static final int VIEW_COUNT = 2;
    private static final int VIEW_TYPE_IMAGE = 0;
    private static final int VIEW_TYPE_CAMEAR = 1;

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
     * Must be called before the adapter is used, because it creates both lists that every other
     * method reads and it resets the picks.
     */
    public void init(GridView gridView, ImageCountCallback callback, View.OnClickListener cameraCallback,
                     boolean isLocal) {
        this.datas = new ArrayList<ImageCell>();
        this.finalDatas = new ArrayList<ImageCell>();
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
     * numberPick becomes the limit that the pick count is compared against. isShowSelectOrder
     * decides whether pick numbers are drawn and kept renumbered.
     */
    public void setMultiplePick(boolean isMultiplePick, boolean isShowSelectOrder, int numberPick) {
        this.isActionMultiplePick = isMultiplePick;
        this.isShowSelectOrder = isShowSelectOrder;
        this.maxImageNumber = numberPick;
    }

    /**
     * Only flips the flags on the grid cells; finalDatas, the order numbers and the pick count
     * stay unchanged.
     */
    public void selectAll(boolean selection) {
        for (int i = 0; i < datas.size(); i++) {
            datas.get(i).setSeleted(selection);
        }
        notifyDataSetChanged();
    }

    public boolean isAllSelected() {
        // An empty grid counts as all selected, because the loop never clears the flag.
        boolean isAllSelected = true;

        for (int i = 0; i < datas.size(); i++) {
            if (!datas.get(i).isSeleted()) {
                isAllSelected = false;
                break;
            }
        }

        return isAllSelected;
    }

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
        ArrayList<ImageCell> dataT = new ArrayList<ImageCell>();

        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(i).isSeleted()) {
                dataT.add(datas.get(i));
            }
        }

        return dataT;
    }

    /**
     * Returns the paths of the picks in pick order, skipping entries whose path is empty.
     */
    public List<String> getAllChoosedImage() {
        List<String> tmps = new ArrayList<String>();
        for (int i = 0; i < finalDatas.size(); i++) {
            if (!finalDatas.get(i).getPath().equals("")) {
                tmps.add(finalDatas.get(i).getPath());
            }
        }
        return tmps;
    }

    public List<ImageCell> getAll() {
        return datas;
    }

    public void addAll(List<ImageCell> files) {
        try {
            datas.clear();

            int index;
            for (ImageCell file : files) {
                // A cell already in finalDatas gets back its pick mark with order index+1, so the
                // third pick gets 3. Every other cell is reset, so the marks follow finalDatas
                // rather than whatever flags the passed cells held.
                index = getItemPositionInFinalDatas(file.getId());
                if (index != -1) {
                    file.setOrder(index + 1);
                    file.setSeleted(true);
                } else {
                    file.setOrder(0);
                    file.setSeleted(false);
                }
                this.datas.add(file);
            }
        } catch (Exception e) {
            Utils.debug("ImageGridAdapter addAll : " + e.toString());
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    public void clearAll() {
        datas.clear();
        notifyDataSetChanged();
    }

    public void releaseAllSelected() {
        // Does not redraw or touch the cells' own flags; it only empties the pick list and lifts
        // the limit.
        finalDatas.clear();
        isOver = false;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Camera cells use view type 1, and image or folder cells use type 0. With two view types
        // the grid only hands back a recycled view of the same type, which the casts in getView
        // rely on.
        ImageCellType type = datas.get(position).getType();
        switch (type) {
            case CAMERA:
                return VIEW_TYPE_CAMEAR;
            case IMAGE:
            case FOLDER:
                return VIEW_TYPE_IMAGE;
        }

        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View view;

        int type = getItemViewType(position);

        switch (type) {
            case VIEW_TYPE_CAMEAR:

                ImageCameraItem cItem;
                if (null == v) {
                    cItem = ImageCameraItem.build(context);
                } else {
                    cItem = (ImageCameraItem) v;
                }
                cItem.bind(cameraClickCallback);

                view = cItem;
                break;

            case VIEW_TYPE_IMAGE:

                ImageGridItem item;
                if (null == v) {
                    item = ImageGridItem.build(context);
                } else {
                    item = (ImageGridItem) v;
                }

                final ImageCell data = datas.get(position);
                // The click callback captures this cell's data and item, so handleImageItemClick
                // acts on the same objects the view was bound with.
                item.bind(data, position, isLocal, isActionMultiplePick, isShowSelectOrder, (parent1, view1, position1, id) -> {
                    handleImageItemClick(data, position1, view1, item);
                });
                view = item;
                break;

            default:
                view = null;
                break;
        }

        return view;

    }

    private void handleImageItemClick(ImageCell data, int position, View view, ImageGridItem item) {

        // No selection change happens while the cell's image is not ready: load states 0 and 1
        // only show a toast and return.
        if (item != null) {
            switch (item.getImageLoadState()) {
                case 0://正在加载
                    app.toast(R.string.solrofen_image_loading);
                    return;
                case 1://错误
                    app.toast(R.string.solrofen_image_load_failed);
                    return;
                default://默认不操作
                    break;
            }
        }

        if (imageItemClickListener != null) {
            // The listener is told first. isChoose is true only when the cell is unpicked and the
            // limit is not reached, which is exactly when doItemSelected will add it.
            imageItemClickListener.onImageItemClick(data, !data.isSeleted() && !isOver);
        }
        if (data.isSeleted()) {
            // cancel
            int selectedPos = getItemPositionInFinalDatas(data.getId());//在选中列表中的位置
            doItemCancel(position, selectedPos);
        } else {
            // add
            doItemSelected(position, data);
        }

        // Recounting after every change keeps isOver in step, so the tap that reaches the limit
        // succeeds and the next new pick is refused.
        showChoosedImageSum();
    }

    //单个Itemm选中后相关设置
    private void doItemSelected(int position, ImageCell data) {
        // With maxImageNumber 9 and nine picks, isOver is true, so a tenth tap shows the limit
        // toast instead of adding a pick.
        if (isOver) {
            app.toast(String.format(context.getString(R.string.solrofen_image_over_sum), maxImageNumber));
            return;
        }
        finalDatas.add(data);
        // The new pick's order is the list size after adding it, so the first pick shows 1 and the
        // fourth shows 4.
        setItemSelected(position, finalDatas.size(), true);

    }

    //取消单个选中Item的相关设置
    public void doItemCancel(int dataPos, int selectedPos) {
        //更新UI
        setItemSelected(dataPos, 0, false);

        //更新列表
        if (selectedPos >= 0) {
            // selectedPos is -1 when the cell is not in finalDatas; in that case only the cell's
            // UI and flags are reset.
            finalDatas.remove(selectedPos);
        }

        // With picks A, B and C numbered 1, 2 and 3, cancelling B leaves A and C, and renumbering
        // gives C the number 2. When the order is not shown, the other cells keep their old
        // numbers.
        if (isShowSelectOrder) {//显示选中顺序则修改其他
            changeOtherImageOrder();
        }
    }

    private void showChoosedImageSum() {
        int sum = 0;
        // Only picks with a non-empty path are counted, and isOver needs the count to equal
        // maxImageNumber exactly.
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

    //更新Item选中后UI
    public void setItemSelected(int position, int order, boolean choose) {
        // getChildAt finds the on-screen child by its offset from the first visible position and
        // gives null when the cell is off screen. getView then builds a fresh item, so only the
        // flags stored in datas carry the change to later binds.
        int visP = gridView.getFirstVisiblePosition();

        View view = gridView.getChildAt(position - visP);

        View v = this.getView(position, view, gridView);

        ImageView imgCover = (ImageView) v.findViewById(R.id.imgCover);
        Button btnCount = (Button) v.findViewById(R.id.btnCount);

        imgCover.setVisibility(choose ? View.VISIBLE : View.INVISIBLE);
        btnCount.setVisibility(choose ? View.VISIBLE : View.INVISIBLE);

        if (isShowSelectOrder)
            btnCount.setText(choose ? order + "" : "");

        // The order and flag are written to the cell itself, so later getView calls redraw the
        // same state.
        datas.get(position).setOrder(choose ? order : 0);
        datas.get(position).setSeleted(choose);
        if (choose)
            animUtils.scaleButton(btnCount, null);
    }

    //选择某个Item后其他的Itemorder在重复选中后变化
    private void changeOtherImageOrder() {
        // Gives each pick its list index plus one as its number, skipping picks that are not in
        // the current grid.
        for (int i = 0; i < finalDatas.size(); i++) {
            ImageCell data = finalDatas.get(i);
            int position = getItemPositionInDatas(data.getId());
            if (position != -1)
                setChoosedItemOrder(position, i + 1);
        }
    }

    //设置Item选中后的Order
    private void setChoosedItemOrder(int position, int order) {
        int visP = gridView.getFirstVisiblePosition();
        View view = gridView.getChildAt(position - visP);
        View v = this.getView(position, view, gridView);

        Button btnCount = (Button) v.findViewById(R.id.btnCount);

        btnCount.setText(String.valueOf(order));
        datas.get(position).setOrder(order);
    }

    /**
     * Linear search by id; -1 means the cell is not picked.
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

    public ImageItemClickListener getImageItemClickListener() {
        return imageItemClickListener;
    }

    public void setImageItemClickListener(ImageItemClickListener imageItemClickListener) {
        this.imageItemClickListener = imageItemClickListener;
    }

    public void dismissSelect(int position) {
        // position indexes finalDatas, not the grid. A pick that is not among the current grid
        // cells is left untouched.
        if (finalDatas != null && finalDatas.size() > position) {
            int positionInDatas = getItemPositionInDatas(finalDatas.get(position).getId());
            if (positionInDatas == -1) {
                return;
            }
            doItemCancel(positionInDatas, position);
            showChoosedImageSum();
        }
    }

    /**
     * Linear search by id over the grid cells; returns -1 when the id is absent.
     */
    public int getItemPositionInDatas(long id) {
        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Swaps two picks in finalDatas. The numbers, shown and stored in the cells, are refreshed
     * only when the order is displayed.
     */
    public void moveSelected(int fromPosition, int toPosition) {
        if (finalDatas != null && finalDatas.size() > fromPosition && finalDatas.size() > toPosition) {
            Collections.swap(finalDatas, fromPosition, toPosition);
            if (isShowSelectOrder) {//显示选中顺序则修改其他
                changeOtherImageOrder();
            }
        }
    }

    /**
     * Returns null for an index past the end of the pick list.
     */
    public ImageCell getImageFinalItem(int selectedPos) {
        if (finalDatas.size() > selectedPos)
            return finalDatas.get(selectedPos);
        return null;
    }
}
