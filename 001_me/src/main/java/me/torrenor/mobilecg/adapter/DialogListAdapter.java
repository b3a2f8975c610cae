/*
 * Made through getInstance_, configured with init(needTitle), then filled through addAll. getView
 * reuses a recycled DialogListItem when there is one, and binds it with the row index and total
 * count so the item can pick its background.
 */
package me.torrenor.mobilecg.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.torrenor.mobilecg.adapter.item.DialogListItem;

/**
 * Rows of a list dialog: one DialogListItem per string, whose background depends on its place in
 * the list and on whether the dialog shows a title.
 */
public class DialogListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Only ever grows: addAll appends and nothing here removes, so adding the same strings twice
     * gives duplicate rows.
     */
    private final List<String> items = new ArrayList<String>();
    /**
     * False until init is called.
     */
    private boolean needTitle;

    private DialogListAdapter(Context context) {
        this.context = context;
    }

    public static DialogListAdapter getInstance_(Context context) {
        return new DialogListAdapter(context);
    }

    public void init(boolean needTitle) {
        this.needTitle = needTitle;
    }

    public void addAll(Collection<String> datas) {
        items.addAll(datas);
        // Without this, a ListView already showing the adapter would not redraw with the new rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // instanceof is false for null, so a missing convertView also leads to building a new
        // item.
        DialogListItem item = convertView instanceof DialogListItem
                ? (DialogListItem) convertView : DialogListItem.build(context);
        item.bind(items.get(position), position, items.size(), needTitle);
        return item;
    }
}
