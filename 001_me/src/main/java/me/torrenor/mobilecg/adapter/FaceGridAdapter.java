/*
 * Supplies one page of an emoticon grid in one of two modes fixed by init. In static mode it
 * always reports 21 cells and binds FaceGridItem views, and cells beyond the loaded faces receive
 * their Integer position. In GIF mode it reports exactly the loaded faces and binds
 * GifFaceGridItem views. init must run before addAll or removeAll, because it creates the list.
 */
package me.torrenor.mobilecg.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import me.torrenor.mobilecg.adapter.item.FaceGridItem;
import me.torrenor.mobilecg.adapter.item.GifFaceGridItem;
import me.torrenor.mobilecg.sdk.EmoticonHandler;

/**
 * 描述：表情 GridAdapter
 */
public class FaceGridAdapter extends BaseAdapter {

    public static final int MAX_STATIC_EMOJI_SIZE = 21;
    Context context;
    private List<EmoticonHandler.EmoticonData> faces;
    private boolean isStatic = true;

    private FaceGridAdapter(Context context) {
        this.context = context;
    }

    public static FaceGridAdapter getInstance_(Context context) {
        return new FaceGridAdapter(context);
    }

    public void init(boolean isStatic) {
        this.isStatic = isStatic;
        faces = new ArrayList<EmoticonHandler.EmoticonData>();
    }

    public void addAll(List<EmoticonHandler.EmoticonData> datas) {
        faces.addAll(datas);
        notifyDataSetChanged();
    }

    public void removeAll() {
        faces.clear();
        notifyDataSetChanged();
    }

    public List<EmoticonHandler.EmoticonData> getAllDatas() {
        return faces;
    }

    @Override
    public int getCount() {
        // Static mode reports a fixed 21 cells whatever the number of loaded faces; GIF mode
        // reports the loaded count.
        if (isStatic) {
            return MAX_STATIC_EMOJI_SIZE;
        } else {
            return faces.size();
        }
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return the position itself as an Integer instead of throwing; in
        // static mode with 15 faces, cells 15 to 20 pass Integer 15 to 20 to FaceGridItem.bind.
        if (position < 0 || position >= faces.size()) {
            return position;
        }
        return faces.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (isStatic) {
            FaceGridItem item;
            if (view == null) {
                item = FaceGridItem.build(context);
            } else {
                item = (FaceGridItem) view;
            }
            item.bind(getItem(position));
            return item;
        } else {
            GifFaceGridItem item;
            if (view == null) {
                item = GifFaceGridItem.build(context);
            } else {
                item = (GifFaceGridItem) view;
            }
            Object data = getItem(position);
            // Only GIF emoticon data is bound; any other element leaves the recycled view showing
            // what it last displayed.
            if (data instanceof EmoticonHandler.GifEmotionData) {
                item.bind((EmoticonHandler.GifEmotionData) data);
            }
            return item;
        }
    }

}
