/*
 * Built in code through build(), which calls onFinishInflate itself to inflate the layout and find
 * the children. alreadyInflated_ keeps any later call from inflating a second time. bind then
 * picks the image URL, shows or hides the name, and stores the data as the tag.
 */
package me.torrenor.mobilecg.adapter.item;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.sdk.EmoticonHandler;
import me.torrenor.mobilecg.views.CGImageView;

/**
 * One cell of the GIF faces grid: the face's thumbnail and its name. The cell's tag is the face
 * data, read by whoever handles the tap.
 */
public class GifFaceGridItem extends RelativeLayout {

    CGImageView imgGifFace;
    TextView txtGifName;

    private boolean alreadyInflated_ = false;

    public GifFaceGridItem(Context context) {
        super(context);
    }

    public static GifFaceGridItem build(Context context) {
        GifFaceGridItem instance = new GifFaceGridItem(context);
        // Views made in code never get onFinishInflate from an inflater, so build calls it to set
        // up the children.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.solrofen_item_gif_face, this);
            imgGifFace = (CGImageView) findViewById(R.id.img_gif_face);
            txtGifName = (TextView) findViewById(R.id.txt_gif_name);
        }
        super.onFinishInflate();
    }

    public void bind(EmoticonHandler.GifEmotionData data) {
        // The thumbnail is shown when there is one, else the GIF itself.
        String url = data.getThumbUrl();
        // An empty thumbnail URL counts as missing, just like null, so the full GIF is used
        // instead.
        if (url == null || url.length() == 0) {
            url = data.getUrl();
        }
        imgGifFace.load(url);
        // The name view may be absent from the layout; then only the image and the tag are set.
        if (txtGifName != null) {
            txtGifName.setText(data.getName());
            // Only a null name hides the view; an empty name keeps it visible but blank.
            txtGifName.setVisibility(data.getName() == null ? View.GONE : View.VISIBLE);
        }
        setTag(data);
    }
}
