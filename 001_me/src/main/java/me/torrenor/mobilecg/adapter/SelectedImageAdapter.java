/*
 * Keeps an ordered list of image cells for a RecyclerView, with at most one entry per id, and
 * reports each insert, replacement, removal or move to the view. Tapping an item stores a clone of
 * it as the pending crop target and then calls the click listener. A later updateData(path) finds
 * the entry with that id, swaps in a clone carrying the new path and clears the target. Drag and
 * swipe callbacks from the touch-helper interface reorder or remove entries and forward the
 * positions to optional listeners. init must run before any view holder is created, because it
 * sets the inflater that onCreateViewHolder uses.
 */
package me.torrenor.mobilecg.adapter;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.adapter.interfaces.ItemTouchHelperAdapter;
import me.torrenor.mobilecg.adapter.viewholder.SelectedImageViewHolder;
import me.torrenor.mobilecg.model.ImageCell;

public class SelectedImageAdapter extends RecyclerView.Adapter<SelectedImageViewHolder> implements ItemTouchHelperAdapter {

    // 上下文
    Context context;

    // RecyclerView对象
    RecyclerView recyclerView;

    // 数据集
    List<ImageCell> datas = new ArrayList<>();

    // 创建界面的对象
    LayoutInflater inflater;

    // 等待裁切的图片
    ImageCell cropImage;

    // 监听器
    OnItemClickListener onItemClickListener;
    /**
     * These listeners are optional: every call site checks for null, so leaving one unset just
     * skips that notification.
     */
    OnItemMoveListener onItemMoveListener;
    OnItemDismissListener onItemDismissListener;
    OnItemAnimationListener onItemAnimationListener;

    /**
     * 创建实例
     * @param context 上下文
     * @return 对象实例
     */
    public static SelectedImageAdapter getInstance_(Context context) {
        return new SelectedImageAdapter(context);
    }

    /**
     * 私有构造函数，通过getInstance_(Context context)创建实例
     * @param context 上下文
     */
    private SelectedImageAdapter(Context context) {
        this.context = context;
    }

    /**
     * 初始化适配器
     * @param recyclerView 列表控件
     * @param onItemClickListener 项点击监听器
     */
    public void init(RecyclerView recyclerView, final OnItemClickListener onItemClickListener) {
        // 创建LayoutInflater
        inflater = LayoutInflater.from(context);
        // 记录监听器
        this.onItemClickListener = onItemClickListener;
        // 创建列表项切换时的动画对象
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator() {
            // The item animator calls this once for each view holder whose animation ends, so one
            // list change can notify the listener several times.
            @Override
            public void onAnimationFinished(RecyclerView.ViewHolder item) {
                // 项移动、删除或添加动画完成后处理方法
                super.onAnimationFinished(item);
                if (onItemAnimationListener != null) {
                    onItemAnimationListener.onItemAnimationEnd();
                }
            }
        };
        // 设置列表项切换时的动画对象
        recyclerView.setItemAnimator(itemAnimator);
        // 记录RecyclerView的实例
        this.recyclerView = recyclerView;
        // 强制更新界面数据
        notifyDataSetChanged();
    }

    /**
     * 创建项界面视图体
     * @param parent 父容器对象
     * @param viewType 视图类型
     * @return 项界面视图体
     */
    @Override
    public SelectedImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent means the root layout parameters in the item XML are not
        // applied.
        View view = inflater.inflate(R.layout.solrofen_item_selected_image, null);
        return new SelectedImageViewHolder(view);
    }

    /**
     * 绑定项数据到项界面
     */
    @Override
    public void onBindViewHolder(SelectedImageViewHolder viewHolder, int position) {
        // The clicked item is cloned, so the pending crop target keeps the id it had at click time
        // even if the list entry is replaced later. If cloning fails, the click listener is not
        // called and the previous target stays.
        viewHolder.bind(datas.get(position), data -> {
            try {
                cropImage = (ImageCell)data.clone();
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClicked(data);
                }
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 返回数据集元素的个数
     * @return 数据集元素的个数
     */
    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * 添加数据，已有相同id的项时替换该项，否则添加到列表末尾
     * @param data 数据
     */
    public void addData(ImageCell data) {
        // An entry equal to data by ImageCell.equals is skipped before the id check, so no
        // notification is sent.
        if (data == null || datas.contains(data)) {
            return;
        }
        // An entry with the same id is replaced at its own index. For example, with ids [3, 7],
        // adding id 7 overwrites index 1 and calls notifyItemChanged(1).
        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(i).getId()==data.getId()) {
                datas.remove(i);
                datas.add(i, data);
                notifyItemChanged(i);
                return;
            }
        }
        datas.add(data);
        // The new item is at the last index. For example, growing from 2 to 3 entries notifies
        // position 2.
        notifyItemInserted(datas.size()-1);
    }

    /**
     * 从列表中删除数据
     * @param data 数据
     */
    public void deleteData(ImageCell data) {
        // Only the first entry whose id matches is removed, and nothing happens if none matches.
        // data must not be null because getId is called on it.
        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(i).getId()==data.getId()) {
                datas.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    /**
     * 获取图像项被点击时的事件处理方法
     * @return 处理方法
     */
    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    /**
     * 设置图像项被点击时的事件处理方法
     * @param onItemClickListener 处理方法
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * 根据裁切的保存结果更新待裁切图像及界面
     * @param path 待裁切图像在硬盘上的路径
     */
    public void updateData(String path) {
        // 待裁切图像为空则直接返回
        if (cropImage == null) {
            return;
        }
        // The entry is matched by the crop target's id, not by identity. A clone with the new path
        // replaces it, so the old object is never modified. The target is cleared only when the
        // clone succeeds. If no id matches, it stays set.
        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(i).getId() == cropImage.getId()) {
                try {
                    ImageCell temp = (ImageCell)datas.get(i).clone();
                    temp.setPath(path);
                    datas.remove(i);
                    datas.add(i, temp);
                    notifyItemChanged(i);
                    cropImage = null;
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                return;
            }
        }
    }

    /**
     * Collections.swap exchanges two entries. For a drag step of one position this equals a move,
     * which is the change notifyItemMoved describes. Both positions must be in range, or the swap
     * throws.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // 交换数据集元素
        Collections.swap(datas, fromPosition, toPosition);
        // 调用图像位置移动事件处理方法
        if (onItemMoveListener != null) {
            onItemMoveListener.onItemMove(fromPosition, toPosition);
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * The listener receives the index the item had before removal.
     */
    @Override
    public void onItemDismiss(int position) {
        // 删除数据
        datas.remove(position);
        // 调用图像删除事件处理方法
        if (onItemDismissListener != null) {
            onItemDismissListener.onItemDismiss(position);
        }
        //刷新界面项目
        notifyItemRemoved(position);
    }

    /**
     * 返回本地图片列表
     * @return 本地图片列表
     */
    public List<String> getAllChoosedImage() {
        // Entries with an empty path are left out and the list order is kept. getPath must not
        // return null, because equals is called on it.
        List<String> result = new ArrayList<>();
        for (ImageCell data : datas) {
            if (!data.getPath().equals("")) {
                result.add(data.getPath());
            }
        }
        return result;
    }

    /**
     * 获取图像项被移动时的事件处理方法
     * @return 处理方法
     */
    public OnItemMoveListener getOnItemMoveListener() {
        return onItemMoveListener;
    }

    /**
     * 设置图像项被移动时的事件处理方法
     * @param onItemMoveListener 处理方法
     */
    public void setOnItemMoveListener(OnItemMoveListener onItemMoveListener) {
        this.onItemMoveListener = onItemMoveListener;
    }

    /**
     * 获取图像项被删除时的事件处理方法
     * @return 处理方法
     */
    public OnItemDismissListener getOnItemDismissListener() {
        return onItemDismissListener;
    }

    /**
     * 设置图像项被删除时的事件处理方法
     * @param onItemDismissListener 处理方法
     */
    public void setOnItemDismissListener(OnItemDismissListener onItemDismissListener) {
        this.onItemDismissListener = onItemDismissListener;
    }

    /**
     * 获取图像项动画播放完毕时的事件处理方法
     * @return 处理方法
     */
    public OnItemAnimationListener getOnItemAnimationListener() {
        return onItemAnimationListener;
    }

    /**
     * 设置图像项动画播放完毕时的事件处理方法
     * @param onItemAnimationListener 处理方法
     */
    public void setOnItemAnimationListener(OnItemAnimationListener onItemAnimationListener) {
        this.onItemAnimationListener = onItemAnimationListener;
    }

    /**
     * Returns null when no item has been tapped or after updateData has applied a crop.
     */
    public ImageCell getCropImage() {
        return cropImage;
    }

    public void setCropImage(ImageCell cropImage) {
        this.cropImage = cropImage;
    }

    /**
     * 图像项被点击时的动作接口
     */
    public interface OnItemClickListener {
        /**
         * Receives the list entry itself, not the cloned crop target.
         */
        void onItemClicked(ImageCell data);
    }

    /**
     * 图像项被移动时的动作接口
     */
    public interface OnItemMoveListener {
        void onItemMove(int fromPosition, int toPosition);
    }

    /**
     * 图像项被删除时的动作接口
     */
    public interface OnItemDismissListener {
        void onItemDismiss(int position);
    }

    /**
     * 图像项动画播放完毕动作接口
     */
    public interface OnItemAnimationListener {
        void onItemAnimationEnd();
    }
}
