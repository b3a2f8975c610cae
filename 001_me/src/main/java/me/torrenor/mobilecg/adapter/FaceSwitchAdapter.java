/*
 * Shows a row of emoticon tab buttons in a RecyclerView. Each FaceSwitch entry supplies a tab icon
 * and a selected flag, and the selected entry gets a highlighted background. A tap is forwarded to
 * an AdapterView.OnItemClickListener. changeSelected moves the selected flag and redraws, using
 * getSelectedPosition to find the current entry by scanning. init must run before setDatas,
 * because it creates the list and stores the listener.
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

/**
 * 描述：表情TAB切换的 Adapter
 */
public class FaceSwitchAdapter extends RecyclerView.Adapter<FaceSwitchAdapter.FaceSwitchViewHolder> {

    private ArrayList<FaceSwitch> datas;
    Context context;
    private AdapterView.OnItemClickListener itemClickListener;

    private FaceSwitchAdapter(Context context) {
        this.context = context;
    }

    public static FaceSwitchAdapter getInstance_(Context context) {
        return new FaceSwitchAdapter(context);
    }

    public void init(AdapterView.OnItemClickListener listener) {
        datas = new ArrayList<FaceSwitch>();
        itemClickListener = listener;
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to temps are not seen.
     */
    public void setDatas(ArrayList<FaceSwitch> temps) {
        datas.clear();
        datas.addAll(temps);
        this.notifyDataSetChanged();
    }

    public FaceSwitch getItem(int position) {
        return datas.get(position);
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    @Override
    public void onBindViewHolder(final FaceSwitchViewHolder holder, int position) {
        FaceSwitch data = datas.get(position);
        int resId;
        if (data.isSelect()) {
            resId = R.drawable.solrofen_btn_face_switch_click;
        } else {
            resId = R.drawable.solrofen_shape_transparent;
        }
        holder.relative_face.setBackgroundResource(resId);
        EmoticonHandler.EmoticonTab<? extends EmoticonHandler.EmoticonData> tab = data.getTab();
        // Both icon views are hidden first so a recycled holder never keeps the previous tab's
        // icon. An icon path takes priority over a resource id, and a tab with neither shows no
        // icon.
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
                // The position is read when the tap happens instead of being captured at bind
                // time, so it stays correct after items move without a rebind; it can be
                // RecyclerView.NO_POSITION (-1) while an item is being removed. The listener gets
                // a null parent and the position again as the id.
                int adapterPosition = holder.getAdapterPosition();
                itemClickListener.onItemClick(null, v, adapterPosition, adapterPosition);
            }
        });
    }

    @Override
    public FaceSwitchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false keeps the item's layout parameters
        // but leaves adding the view to the RecyclerView.
        View v = LayoutInflater.from(context).inflate(R.layout.solrofen_item_face_switch, parent, false);
        return new FaceSwitchViewHolder(v);
    }

    public void changeSelected(int position) {
        // When no entry is selected, getSelectedPosition reports 0. So changeSelected(0) returns
        // early and leaves nothing selected, while changeSelected(3) clears entry 0 and selects
        // entry 3.
        int oldPosition = getSelectedPosition();
        if (position == oldPosition) {
            return;
        }
        datas.get(oldPosition).setSelect(false);
        datas.get(position).setSelect(true);
        this.notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(i).isSelect()) {
                return i;
            }
        }
        // Returns 0 both when the first entry is selected and when no entry is.
        return 0;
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
}
