/*
 * One cell of the image picker grid, showing either a single image or a folder with up to three
 * preview thumbnails. bind saves the picking flags and the click listener in fields and then
 * chooses the image or folder build by the cell type. The image build loads the picture from disk
 * or the web, marks selection and its order when several may be picked, and follows the load
 * result through a callback that getImageLoadState reads. Clicks go through PreviewOnClick, which
 * uses the listener saved by the last bind.
 */
package me.torrenor.mobilecg.adapter.item;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.imagepipeline.common.ResizeOptions;

import java.io.File;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.constant.ImageCellType;
import me.torrenor.mobilecg.model.ImageCell;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IImageUtils;
import me.torrenor.mobilecg.views.CGImageView;
import me.torrenor.mobilecg.views.ImageStateCallback;

public class ImageGridItem extends RelativeLayout {

    /**
     * Values for imageLoadState, which the image callback changes and getImageLoadState returns.
     */
    public static final int LOADING = 0;

    public static final int FAILED = 1;

    public static final int SUCCESS = 2;

    CGImageView imgPreviewSingle;
    CGImageView imgPreview;
    CGImageView imgPreview1;
    CGImageView imgPreview2;
    TextView txtFolder;
    ImageView imgCover;
    Button btnCount;
    IImageUtils imageUtils;

    /**
     * Set again on every bind and read by the image build and by PreviewOnClick, so they always
     * hold the values of the last bind.
     */
    private boolean isLocal;

    private boolean isShowSelectOrder;

    private boolean isActionMultiplePick;

    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * Starts as LOADING and becomes FAILED or SUCCESS from the image callback; it goes back to
     * LOADING when the image is released.
     */
    private int imageLoadState = LOADING;

    private boolean alreadyInflated_ = false;

    public ImageGridItem(Context context) {
        super(context);
        init_();
    }

    public static ImageGridItem build(Context context) {
        ImageGridItem instance = new ImageGridItem(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.solrofen_item_images, this);
            onViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        init();
    }

    public void onViewChanged(View hasViews) {
        imgPreview1 = (CGImageView) hasViews.findViewById(R.id.imgPreview1);
        imgPreview2 = (CGImageView) hasViews.findViewById(R.id.imgPreview2);
        txtFolder = (TextView) hasViews.findViewById(R.id.txt_folder);
        imgPreviewSingle = (CGImageView) hasViews.findViewById(R.id.imgPreviewSingle);
        imgPreview = (CGImageView) hasViews.findViewById(R.id.imgPreview);
        imgCover = (ImageView) hasViews.findViewById(R.id.imgCover);
        btnCount = (Button) hasViews.findViewById(R.id.btnCount);
    }


    void init() {
        imageUtils = ImageUtils.getInstance_(getContext());
    }

    public void bind(ImageCell data, int position, boolean isLocal, boolean isActionMultiplePick, boolean isShowSelectOrder, AdapterView.OnItemClickListener itemClickListener) {
        this.isLocal = isLocal;
        this.isActionMultiplePick = isActionMultiplePick;
        this.isShowSelectOrder = isShowSelectOrder;
        this.itemClickListener = itemClickListener;

        // Cells of type FOLDER get the folder preview; every other type is treated as a single
        // image.
        boolean isDir = data.getType().equals(ImageCellType.FOLDER);
        if (isDir) {
            buildFolderView(data);
        } else {
            buildImageView(position, data);
        }
    }

    /**
     * Hides all folder views so that a cell that showed a folder before now shows only the single
     * preview.
     */
    private void buildImageView(int position, final ImageCell data) {
        imgPreviewSingle.setVisibility(View.VISIBLE);
        txtFolder.setVisibility(View.GONE);
        imgPreview.setVisibility(View.GONE);
        imgPreview1.setVisibility(View.GONE);
        imgPreview2.setVisibility(View.GONE);
        try {

            // Local paths are decoded at a fixed square size; web URLs are loaded with no resize.
            if (isLocal) {
                loadImage(data.getPath(), imgPreviewSingle);
            } else {
                loadImageFromWeb(data.getPath(), imgPreviewSingle);
            }

            // The cover and count badge are shown only for selected cells. With select order on,
            // the badge shows the pick number, so the third image picked shows "3"; otherwise it
            // shows a plain check image. Taps on the image and on the badge go to the same
            // handler.
            if (isActionMultiplePick) {
                imgCover.setVisibility(data.isSeleted() ? View.VISIBLE : View.INVISIBLE);
                btnCount.setVisibility(data.isSeleted() ? View.VISIBLE : View.INVISIBLE);
                if (isShowSelectOrder) {
                    btnCount.setBackgroundResource(R.drawable.solrofen_ic_image_order_background);
                    btnCount.setText(data.isSeleted() ? data.getOrder() + "" : "");
                } else {
                    btnCount.setBackgroundResource(R.drawable.solrofen_ic_image_choosed);
                }
                imgPreviewSingle.setOnClickListener(new PreviewOnClick(position, data));
                btnCount.setOnClickListener(new PreviewOnClick(position, data));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.debug("ImageGridAdapter getView 2 : " + e.toString());
        }

        // Each bind attaches a new callback, which records the state of the image currently bound
        // to this cell.
        imgPreviewSingle.setImageStateCallback(new ImageStateCallback() {
            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onFailure() {
                imageLoadState = FAILED;
                Utils.debugFormat("Image : %s is load failure", data.getPath());
            }

            @Override
            public void onSuccess(int displayWidth, int displayHeight, int imageWidth, int imageHeight) {
                imageLoadState = SUCCESS;
            }

            @Override
            public void onRelease() {
                imageLoadState = LOADING;
            }
        });
    }

    /**
     * Shows the folder name and its preview thumbnails, and hides the single-image views and the
     * selection marks.
     */
    private void buildFolderView(final ImageCell data) {
        // 显示目录, 隐藏预览
        imgPreviewSingle.setVisibility(View.GONE);
        imgCover.setVisibility(View.GONE);
        btnCount.setVisibility(View.GONE);
        txtFolder.setVisibility(View.VISIBLE);
        // 设置目录名称
        String dirName = data.getPath();
        // Keeps the text after the last slash, so "/sdcard/DCIM/Camera" shows "Camera"; a path
        // without a slash is shown whole.
        txtFolder.setText(dirName.substring(dirName.lastIndexOf("/") + 1));
        String[] thumbs = data.getThumbs().split(",");
        data.getThumbIds().split(",");
        // 加载目录前三张图片作为预览
        // 3张预览图
        try {
            // Java's split drops trailing empty parts, so a string of only commas gives 0 entries,
            // while an empty string gives one empty entry and takes case 1. Four or more entries
            // change none of the previews.
            switch (thumbs.length) {
                case 0:
                    imgPreview.load(null);
                    imgPreview1.setVisibility(View.GONE);
                    imgPreview2.setVisibility(View.GONE);
                    break;
                case 1:
                    loadImage(thumbs[0], imgPreview);
                    imgPreview1.setVisibility(View.GONE);
                    imgPreview2.setVisibility(View.GONE);
                    break;
                case 2:
                    loadImage(thumbs[0], imgPreview);
                    loadImage(thumbs[1], imgPreview1);
                    imgPreview1.setVisibility(View.VISIBLE);
                    imgPreview2.setVisibility(View.GONE);
                    break;
                case 3:
                    loadImage(thumbs[0], imgPreview);
                    loadImage(thumbs[1], imgPreview1);
                    loadImage(thumbs[2], imgPreview2);
                    imgPreview1.setVisibility(View.VISIBLE);
                    imgPreview2.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.debug("ImageGridAdapter getView : " + e.toString());
        }
    }

    /**
     * Click handler for one image cell. It holds the position and data captured at bind time, not
     * the values read when the click happens.
     */
    private class PreviewOnClick implements OnClickListener {

        private int position = 0;
        private ImageCell data;

        public PreviewOnClick(int position, ImageCell data) {
            this.position = position;
            this.data = data;
        }

        @Override
        public void onClick(View v) {
            String path = data.getPath();
            File f = new File(path);
            if (!f.exists() || f.length() < 1) {
                return;
            }
            if (null == itemClickListener)
                return;
            itemClickListener.onItemClick(null, v, position, 0);
        }

    }

    /**
     * Local images are decoded at a square of the solrofen_image_choose_w size, with animation
     * autoplay off.
     */
    private void loadImage(String path, CGImageView img) {
        // getDimensionPixelSize rounds the dimension to whole pixels; the same value is used for
        // both width and height of the decode target.
        int w = getContext().getResources().getDimensionPixelSize(R.dimen.solrofen_image_choose_w);
        CGImageView.OptionParams optionParams = new CGImageView.OptionParams();
        optionParams.autoPlayAnimation = false;
        img.load(path, new ResizeOptions(w, w), optionParams);
    }

    private void loadImageFromWeb(String url, CGImageView img) {
        img.load(url);
    }

    /**
     * Returns LOADING until the current image reports success or failure.
     */
    public int getImageLoadState() {
        return imageLoadState;
    }
}
