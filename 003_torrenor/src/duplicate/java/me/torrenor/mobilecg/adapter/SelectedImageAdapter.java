/*
 * Keeps the ordered list of picked images behind a RecyclerView and lets rows be added, replaced,
 * reordered, swiped away or given a new file path. A row click stores a copy of that cell in
 * cropImage before telling the click listener. A later updateData(path) uses that copy's id to
 * find the row and swap in a copy that carries the new path. Swaps and dismissals from
 * ItemTouchHelperAdapter change datas first and then tell the optional move or dismiss listener.
 * init must run before rows are created, because it sets the inflater.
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

/**
 * Each getInstance_ call builds a new adapter; the private constructor only stores the context.
 */
public class SelectedImageAdapter extends RecyclerView.Adapter<SelectedImageViewHolder>
        implements ItemTouchHelperAdapter {
    Context context;
    LayoutInflater inflater;
    List<ImageCell> datas = new ArrayList<>();
    RecyclerView recyclerView;
    OnItemClickListener onItemClickListener;
    OnItemMoveListener onItemMoveListener;
    OnItemDismissListener onItemDismissListener;
    OnItemAnimationListener onItemAnimationListener;
    /**
     * Copy of the last clicked cell, kept until updateData finds its id; null means no pending
     * path change.
     */
    ImageCell cropImage;

    private SelectedImageAdapter(Context context) {
        this.context = context;
    }

    public static SelectedImageAdapter getInstance_(Context context) {
        return new SelectedImageAdapter(context);
    }

    public void init(RecyclerView recyclerView, OnItemClickListener onItemClickListener) {
        this.inflater = LayoutInflater.from(context);
        this.onItemClickListener = onItemClickListener;
        // Calls onItemAnimationEnd after each item animation ends, not once per batch, so the
        // listener may fire several times for one change.
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator() {
            @Override
            public void onAnimationFinished(RecyclerView.ViewHolder item) {
                super.onAnimationFinished(item);
                if (onItemAnimationListener != null) {
                    onItemAnimationListener.onItemAnimationEnd();
                }
            }
        };
        recyclerView.setItemAnimator(itemAnimator);
        this.recyclerView = recyclerView;
        notifyDataSetChanged();
    }

    @Override
    public SelectedImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with no parent means the item's layout params from the XML root are not
        // applied.
        View view = inflater.inflate(R.layout.solrofen_item_selected_image, null);
        return new SelectedImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SelectedImageViewHolder holder, int position) {
        // The click copies the cell before the listener runs, so updateData can still find it by
        // id even if the listener changes the original. If clone throws, the listener is not
        // called and cropImage keeps its old value.
        holder.bind(datas.get(position), data -> {
            try {
                cropImage = (ImageCell) data.clone();
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClicked(data);
                }
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    public void addData(ImageCell data) {
        // Null and equal cells are ignored. A cell with the same id but unequal contents replaces
        // the old one in place, e.g. id 7 at index 2 stays at index 2; a new id is appended.
        if (data != null && !datas.contains(data)) {
            for (int i = 0; i < datas.size(); i++) {
                if (datas.get(i).getId() == data.getId()) {
                    datas.remove(i);
                    datas.add(i, data);
                    notifyItemChanged(i);
                    return;
                }
            }
            datas.add(data);
            notifyItemInserted(datas.size()-1);
            return;
        }

    }

    /**
     * Removes only the first row whose id matches; if none match, nothing happens.
     */
    public void deleteData(ImageCell data) {
        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(i).getId() == data.getId()) {
                datas.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Does nothing without a stored cropImage. If clone fails, the method returns and cropImage
     * stays set; if no id matches, cropImage also stays set for a later call.
     */
    public void updateData(String path) {
        if (cropImage == null) {
            return;
        }
        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(i).getId() == cropImage.getId()) {
                try {
                    // Replaces the row with a modified copy rather than changing the shared
                    // instance, so an ImageCell held elsewhere keeps its old path.
                    ImageCell nd = (ImageCell) datas.get(i).clone();
                    nd.setPath(path);
                    datas.remove(i);
                    datas.add(i, nd);
                    notifyItemChanged(i);
                    cropImage = null;
                    return;
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                return;
            }
        }
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Collections.swap exchanges only the two slots, so it matches notifyItemMoved when the
        // positions are next to each other, e.g. 2 to 3.
        Collections.swap(datas, fromPosition, toPosition);
        if (onItemMoveListener != null) {
            onItemMoveListener.onItemMove(fromPosition, toPosition);
        }
        notifyItemMoved(fromPosition, toPosition);

    }

    @Override
    public void onItemDismiss(int position) {
        // The list is changed before the listener and the notify call run, so both see the new
        // size.
        datas.remove(position);
        if (onItemDismissListener != null) {
            onItemDismissListener.onItemDismiss(position);
        }
        notifyItemRemoved(position);
    }

    public List<String> getAllChoosedImage() {
        List<String> paths = new ArrayList<>();
        for (ImageCell data : datas) {
            // Rows whose path is the empty string are left out of the result; order follows the
            // list.
            if (!data.getPath().equals("")) {
                paths.add(data.getPath());
            }
        }
        return paths;
    }

    public OnItemMoveListener getOnItemMoveListener() {
        return onItemMoveListener;
    }

    public void setOnItemMoveListener(OnItemMoveListener onItemMoveListener) {
        this.onItemMoveListener = onItemMoveListener;
    }

    public OnItemDismissListener getOnItemDismissListener() {
        return onItemDismissListener;
    }

    public void setOnItemDismissListener(OnItemDismissListener onItemDismissListener) {
        this.onItemDismissListener = onItemDismissListener;
    }

    public OnItemAnimationListener getOnItemAnimationListener() {
        return onItemAnimationListener;
    }

    public void setOnItemAnimationListener(OnItemAnimationListener onItemAnimationListener) {
        this.onItemAnimationListener = onItemAnimationListener;
    }

    public ImageCell getCropImage() {
        return cropImage;
    }

    public void setCropImage(ImageCell cropImage) {
        this.cropImage = cropImage;
    }

    public interface OnItemClickListener {
        void onItemClicked(ImageCell imageCell);
    }

    public interface OnItemMoveListener {
        void onItemMove(int fromPosition, int toPosition);
    }

    public interface OnItemDismissListener {
        void onItemDismiss(int position);
    }

    public interface OnItemAnimationListener {
        void onItemAnimationEnd();
    }

}
