/*
 * Feeds a RecyclerView with a row of FaceSwitch tabs, each shown either as an icon loaded from a
 * path or as a drawable resource, with the selected tab drawn on a highlight background. The
 * adapter is created through getInstance_ and then init, which creates the backing list and stores
 * the click listener. setDatas, getItemCount and the selection methods all read that list, so init
 * must come first. Clicks go to the AdapterView-style listener, and changeSelected moves the
 * single selected flag and then redraws every row.
 */
package me.torrenor.mobilecg.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.model.FaceSwitch;
import me.torrenor.mobilecg.sdk.EmoticonHandler;
import me.torrenor.mobilecg.views.CGImageView;

public class FaceSwitchAdapter extends RecyclerView.Adapter<FaceSwitchAdapter.FaceSwitchViewHolder> {

    Context context;
    private ArrayList<FaceSwitch> datas;
    private AdapterView.OnItemClickListener itemClickListener;

    private FaceSwitchAdapter(Context context) {
        this.context = context;
    }

    public static FaceSwitchAdapter getInstance_(Context context) {
        return new FaceSwitchAdapter(context);
    }

    /**
     * Must run before setDatas or any binding, because datas stays null until this point.
     */
    public void init(AdapterView.OnItemClickListener listener) {
        this.datas = new ArrayList<>();
        this.itemClickListener = listener;
    }

    /**
     * Copies the given items into the adapter's own list instead of keeping the caller's list,
     * then redraws all rows.
     */
    public void setDatas(ArrayList<FaceSwitch> temps) {
        datas.clear();
        datas.addAll(temps);
        notifyDataSetChanged();
    }

    public FaceSwitch getItem(int position) {
        return datas.get(position);
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    @Override
    public void onBindViewHolder(FaceSwitchViewHolder holder, int position) {
        FaceSwitch data = datas.get(position);

        int resId = data.isSelect() ? R.drawable.solrofen_btn_face_switch_click : R.drawable.solrofen_shape_transparent;
        holder.relative_face.setBackgroundResource(resId);

        EmoticonHandler.EmoticonTab<? extends EmoticonHandler.EmoticonData> tab = data.getTab();
        // Both image views are hidden first because holders are reused. A tab with an icon path
        // shows the loaded image, a tab with only a non-zero resource id shows the drawable, and
        // any other tab leaves both views hidden.
        holder.img_switch.setVisibility(View.GONE);
        holder.imgSwitchCGImage.setVisibility(View.GONE);
        if (tab != null) {
            if (tab.getTabIconPath() != null) {
                holder.imgSwitchCGImage.setVisibility(View.VISIBLE);
                holder.imgSwitchCGImage.load(tab.getTabIconPath());
            } else if (tab.getTabIconResId() != 0) {
                holder.img_switch.setVisibility(View.VISIBLE);
                holder.img_switch.setBackgroundResource(tab.getTabIconResId());
            }
        }

        holder.relative_face.setOnClickListener(v -> {
            if (null != itemClickListener) {
                // The position is read when the click happens, not captured at bind time, so it
                // stays correct if rows have moved since binding. It is passed as both position
                // and id, with no parent view.
                int adapterPosition = holder.getAdapterPosition();
                itemClickListener.onItemClick(null, v, adapterPosition, adapterPosition);
            }
        });

    }

    @Override
    public FaceSwitchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.solrofen_item_face_switch, parent, false);
        return new FaceSwitchViewHolder(v);
    }

    public class FaceSwitchViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout relative_face;
        ImageView img_switch;
        CGImageView imgSwitchCGImage;
        public FaceSwitchViewHolder(View view) {
            super(view);
            relative_face = (RelativeLayout) view.findViewById(R.id.relative_face);
            img_switch = (ImageView) view.findViewById(R.id.img_switch);
            imgSwitchCGImage = (CGImageView) view.findViewById(R.id.img_switch_cgimage);
        }
    }

    public void changeSelected(int position) {
        // When no item is selected, getSelectedPosition gives 0, so row 0 is treated as the old
        // selection.
        int oldPosition = getSelectedPosition();
        if (position == oldPosition)
            return;
        datas.get(oldPosition).setSelect(false);
        datas.get(position).setSelect(true);
        notifyDataSetChanged();
    }

    /**
     * Returns the index of the first selected item, or 0 when none is selected or the list is
     * empty.
     */
    public int getSelectedPosition() {
        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(i).isSelect())
                return i;
        }
        return 0;
    }
}
