/*
 * Made through getInstance_, and init() must run before addAll or clearAll because datas is null
 * until then. getCount treats a null list as empty. getView fills each folder row with a label
 * taken from the path, the image count, and the first entry of the thumbs string as its thumbnail.
 */
package me.torrenor.mobilecg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.imagepipeline.common.ResizeOptions;

import java.util.ArrayList;
import java.util.List;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.constant.Constant;
import me.torrenor.mobilecg.model.ImageCell;
import me.torrenor.mobilecg.views.CGImageView;

/**
 * The image folders of the picker: one row per folder (ImageCell of type FOLDER) with its newest
 * image, its name and how many images it holds. The Constant.SD_CARD entry is "all images".
 */
public class ImageListAdapter extends BaseAdapter {

    Context context;
    private List<ImageCell> datas;

    private ImageListAdapter(Context context) {
        this.context = context;
    }

    public static ImageListAdapter getInstance_(Context context) {
        return new ImageListAdapter(context);
    }

    public void init() {
        // A second call replaces the list without notifying, so any rows on screen stay stale
        // until the next change.
        datas = new ArrayList<ImageCell>();
    }

    public void addAll(List<ImageCell> folders) {
        // A null list adds nothing but still triggers a redraw.
        if (folders != null) {
            datas.addAll(folders);
        }
        notifyDataSetChanged();
    }

    public void clearAll() {
        datas.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public ImageCell getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Passing the parent with false applies its layout params without attaching the view,
            // which the ListView does itself.
            view = LayoutInflater.from(context).inflate(R.layout.solrofen_item_image_folder, parent, false);
        }
        ImageCell folder = getItem(position);
        CGImageView imgThumb = (CGImageView) view.findViewById(R.id.img_folder_thumb);
        TextView txtName = (TextView) view.findViewById(R.id.txt_folder_name);
        TextView txtCount = (TextView) view.findViewById(R.id.txt_folder_count);

        String path = folder.getPath();
        // The SD_CARD entry gets the fixed "all" label instead of a path segment.
        if (Constant.SD_CARD.equals(path)) {
            txtName.setText(R.string.solrofen_image_folder_all);
        } else {
            // Shows the last path segment: "/sdcard/DCIM/Camera" gives "Camera". With no '/',
            // lastIndexOf is -1, so the substring starts at 0 and the whole path shows; a trailing
            // '/' gives an empty name.
            txtName.setText(path == null ? "" : path.substring(path.lastIndexOf('/') + 1));
        }
        txtCount.setText(String.valueOf(folder.getCount()));

        // thumbs holds up to three paths, each followed by a comma; the first is the newest.
        String thumbs = folder.getThumbs();
        // "x.jpg,y.jpg," splits to {"x.jpg","y.jpg"}, so first is "x.jpg"; a null or empty string
        // passes null to load.
        String first = thumbs == null || thumbs.length() == 0 ? null : thumbs.split(",")[0];
        int w = context.getResources().getDimensionPixelSize(R.dimen.solrofen_image_choose_w);
        CGImageView.OptionParams optionParams = new CGImageView.OptionParams();
        // Folder thumbnails load with autoPlayAnimation turned off.
        optionParams.autoPlayAnimation = false;
        imgThumb.load(first, new ResizeOptions(w, w), optionParams);
        return view;
    }
}
