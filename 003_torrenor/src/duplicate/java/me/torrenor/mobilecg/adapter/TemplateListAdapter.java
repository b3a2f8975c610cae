/*
 * Shows template rows in a RecyclerView and keeps exactly one row marked as selected when a row is
 * clicked. init must run before any other call, since it creates the backing list. Rows are looked
 * up either by list position or by each template's own index value. Each lookup has a fixed
 * fallback when nothing matches.
 */
package me.torrenor.mobilecg.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.adapter.viewholder.TemplateViewHolder;
import me.torrenor.mobilecg.model.TemplateData;

public class TemplateListAdapter extends RecyclerView.Adapter<TemplateViewHolder> {
    private Context context;
    private List<TemplateData> datas;
    private AdapterView.OnItemClickListener listener;

    private TemplateListAdapter(Context context) {
        this.context = context;
    }

    public static TemplateListAdapter getInstance_(Context context) {
        return new TemplateListAdapter(context);
    }

    public void init(AdapterView.OnItemClickListener listener) {
        this.datas = new ArrayList<>();
        this.listener = listener;
    }

    /**
     * Replaces the whole content rather than appending, then redraws every row.
     */
    public void addAll(List<TemplateData> datas) {
        this.datas.clear();
        this.datas.addAll(datas);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    @Override
    public void onBindViewHolder(TemplateViewHolder vh, final int position) {
        // position is captured at bind time. The click marks that row as the only selected one,
        // then forwards to the AdapterView listener with a null parent and id 0.
        vh.bind(datas.get(position), () -> {
            selectOne(position);
            if (null != listener) {
                listener.onItemClick(null, vh.itemView, position, 0);
            }
        });
    }

    public void setTemplateEnable(boolean enable) {
        datas.size();
        for (TemplateData data : datas) {
            data.setEnable(enable);
        }
        notifyDataSetChanged();
    }

    public TemplateData getOneData(int position) {
        return datas.get(position);
    }

    /**
     * With no matching index the first row is returned; on an empty list datas.get(0) throws.
     */
    public TemplateData getOneDataByIndex(int TIndex) {
        for (TemplateData data : datas) {
            if (data.getIndex() == TIndex) {
                return data;
            }
        }
        return datas.get(0);
    }

    /**
     * Returns 0 when no row matches, which looks the same as a match at position 0.
     */
    public int getPositionByTemplateIndex(int TIndex) {
        for (int i = 0; i < datas.size(); i++) {
            TemplateData data = datas.get(i);
            if (data.getIndex() == TIndex) {
                return i;
            }
        }
        return 0;
    }

    public void selectOne(int position) {
        for (int i = 0; i < datas.size(); i++) {
            datas.get(i).setSelect(i == position);
        }

        notifyDataSetChanged();
    }

    /**
     * Only changes the flags; it does not notify, so visible rows show the change on their next
     * bind.
     */
    public void selectOneByIndex(int index) {
        for (int i = 0; i < datas.size(); i++) {
            TemplateData data = datas.get(i);
            datas.get(i).setSelect(data.getIndex() == index);
        }
    }

    public void changeTemplateStrength(int index, int strength) {
        // If no row has this index, p stays 0 and the first row's strength is changed.
        int p = 0;
        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(i).getIndex() == index) {
                p = i;
                break;
            }
        }
        datas.get(p).setStrength(strength);
    }

    public int getSelectIndex() {
        for (TemplateData data : datas) {
            if (data.isSelect()) {
                return data.getIndex();
            };
        }
        // Returns 1 when no row is selected.
        return 1;
    }

    @SuppressLint("InflateParams")
    @Override
    public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.solrofen_item_beauty_template,
        null);
        return new TemplateViewHolder(view);
    }
}
