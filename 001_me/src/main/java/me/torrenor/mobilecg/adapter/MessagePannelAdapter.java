/*
 * Shows an array of message strings, each paired with a color from a parallel array. Every row is
 * a MessagePanelItem that gets the panel style, both whole arrays and its own position. A null
 * message array makes the list empty.
 */
package me.torrenor.mobilecg.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import me.torrenor.mobilecg.adapter.item.MessagePanelItem;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.interfaces.IImageUtils;
import me.torrenor.mobilecg.util.interfaces.IMessagePannel;

public class MessagePannelAdapter extends BaseAdapter{

    Context mContext;

    private IMessagePannel.Style style;
    private String[] datas;
    private int[] colors;


    IImageUtils imageUtils;

    private MessagePannelAdapter(Context context) {
        mContext = context;
        imageUtils = ImageUtils.getInstance_(mContext);
    }

    public static MessagePannelAdapter getInstance_(Context context) {
        return new MessagePannelAdapter(context);
    }

    public void init( IMessagePannel.Style style ){
        this.style = style;
    }

    /**
     * Stores the arrays as given and does not refresh; the caller triggers any redraw.
     */
    public void setData(String[] msgs, int[] colors ) {
        this.datas = msgs;
        this.colors = colors;
    }

    @Override
    public int getCount() {
        // No data yet means zero rows, so getView's null return is not reached by normal list
        // layout.
        return datas == null ? 0 : datas.length;
    }

    @Override
    public Object getItem(int position) {
        return datas == null ? null : datas[position];
    }

    @Override
    public long getItemId(int position) {
        return datas == null ? -1 : position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if( datas == null ){
            return null;
        }

        MessagePanelItem item;
        // A recycled view is cast back to MessagePanelItem and rebound with the current style and
        // position.
        if (view == null) {
            item = MessagePanelItem.build(mContext);
        } else {
            item = (MessagePanelItem) view;
        }
        item.setStyle(style);
        item.bind(datas, colors, position);
        return item;
    }
}
