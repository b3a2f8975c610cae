/*
 * Turns the semicolon-joined path extra into an array once in onCreate. That array backs both the
 * grid cells and the meaning of a tap: the tapped grid position is the same index into the list
 * the caller passed in. Both ways out, a tap or back, set a result before finishing, so the caller
 * can tell which one happened.
 */
package me.torrenor.mobilecg.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.facebook.imagepipeline.common.ResizeOptions;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.views.CGImageView;

/**
 * All images of a preview as a grid. Opened by ImagePreviewActivity with its paths in
 * ImagePreviewActivity.IMG_URLS_EXTRA ("a;b;"); a tap on an image returns RESULT_OK with its index
 * in ImagePreviewActivity.P_NOW_EXTRA, so the preview pages to it. Back returns RESULT_CANCELED.
 */
public class ImageAllActivity extends BaseActivity {

    /**
     * Stays empty until onCreate parses the extra, so a missing or empty extra gives an empty grid
     * instead of a null array.
     */
    private String[] paths = new String[0];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String urls = getIntent().getStringExtra(ImagePreviewActivity.IMG_URLS_EXTRA);
        if (urls != null && urls.length() > 0) {
            // String.split drops trailing empty strings, so "a;b;" gives {"a","b"}; "a;;b" still
            // keeps an empty middle entry.
            paths = urls.split(";");
        }
        setContentView(R.layout.solrofen_activity_image_all);

        View back = findViewById(R.id.txt_icon_back);
        if (back != null) {
            // The back icon is optional in the layout. Sending it through onBackPressed gives it
            // the same RESULT_CANCELED as the hardware back key.
            back.setOnClickListener(v -> onBackPressed());
        }
        GridView grid = (GridView) findViewById(R.id.grid_images);
        grid.setAdapter(new ImagesAdapter());
        grid.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = new Intent();
            // position indexes paths, which keeps the extra's order, so it points at the same
            // image in the caller's list.
            data.putExtra(ImagePreviewActivity.P_NOW_EXTRA, position);
            setResult(RESULT_OK, data);
            finish();
        });
    }

    @Override
    public void onBackPressed() {
        // This must run before super.onBackPressed, which finishes the activity; a result set
        // after finishing does not reach the caller.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected boolean needCamera() {
        return false;
    }

    private class ImagesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return paths.length;
        }

        @Override
        public String getItem(int position) {
            return paths[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Square cells, one column's width each.
            int w = getResources().getDimensionPixelSize(R.dimen.solrofen_image_choose_w);
            // Recycled cells are always CGImageViews made below, so the cast holds. A new cell
            // gets width MATCH_PARENT and height w, and keeps those layout params when reused.
            CGImageView img = (CGImageView) view;
            if (img == null) {
                img = new CGImageView(ImageAllActivity.this);
                img.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, w));
            }
            // ResizeOptions(w, w) has the pipeline decode the image near cell size instead of at
            // full resolution.
            img.load(getItem(position), new ResizeOptions(w, w));
            return img;
        }
    }
}
