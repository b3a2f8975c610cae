/*
 * Lays out one cell for a selected image. The panel gets a fixed pixel height and a width that
 * keeps the screen's aspect ratio. The image and its border are then inset top and bottom by
 * screen-height measures scaled down to the panel. bind runs initPanel before initImageBorder
 * because the inset math reads the panel height just set. The image loads without animation at
 * three times the visible area, a tap reports the cell to the listener, and drag state lifts and
 * enlarges the cell.
 */
package me.torrenor.mobilecg.adapter.viewholder;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.imagepipeline.common.ResizeOptions;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.adapter.SelectedImageAdapter;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.model.ImageCell;
import me.torrenor.mobilecg.util.UtilsImpl;
import me.torrenor.mobilecg.util.interfaces.IUtils;
import me.torrenor.mobilecg.views.CGImageView;

public class SelectedImageViewHolder extends BaseItemTouchViewHolder {

    CGImageView imageViewSelected;

    ImageView imageBorder;

    RelativeLayout panelLayout;

    RelativeLayout rootLayout;

    IConfig config;

    IUtils utils;

    Context context;

    MainApp app;

    public SelectedImageViewHolder(View itemView) {
        super(itemView);
        init_(itemView);
    }

    /**
     * Views and singletons are looked up once per holder and reused on every bind.
     */
    private void init_(View view) {
        rootLayout = (RelativeLayout) view.findViewById(R.id.rl_selected_image_root);
        imageViewSelected = (CGImageView) view.findViewById(R.id.img_selected);
        imageBorder = (ImageView) view.findViewById(R.id.img_selected_border);
        panelLayout = (RelativeLayout) view.findViewById(R.id.rl_selected_img);
        context = view.getContext();
        app = MainApp.getInstance();
        config = ConfigHandler.getInstance_(app);
        utils = UtilsImpl.getInstance_(context);
    }

    public void bind(final ImageCell data, final SelectedImageAdapter.OnItemClickListener onItemClickListener){

        //初始化面板尺寸
        initPanel();

        initImageBorder(data, onItemClickListener);
    }

    private void initImageBorder(ImageCell data, final SelectedImageAdapter.OnItemClickListener onItemClickListener)
    {
        Point param = calculateImageBorderHeight();

        initView(imageViewSelected, param);
        initView(imageBorder, param);

        CGImageView.OptionParams option = new CGImageView.OptionParams();
        option.autoPlayAnimation = false;
        ViewGroup.LayoutParams panelParams = panelLayout.getLayoutParams();
        // The decode size is three times the panel width by three times the height left after both
        // insets. Example: a 90x160 panel with insets 25 and 20 requests 270x345.
        imageViewSelected.load(data.getPath(), new ResizeOptions(panelParams.width * 3, (panelParams.height - param.x - param.y) * 3), option);

        imageViewSelected.setOnClickListener(v -> {
            if(onItemClickListener != null){
                onItemClickListener.onItemClicked(data);
            }
        });
    }

    private void initView(View view, Point param) {
        ViewGroup.LayoutParams imageParams = view.getLayoutParams();
        // Margins apply only when the parent is a RelativeLayout; for other parents the inset is
        // skipped.
        if(imageParams instanceof RelativeLayout.LayoutParams){
            ((RelativeLayout.LayoutParams) imageParams).topMargin = param.x;
            ((RelativeLayout.LayoutParams) imageParams).bottomMargin = param.y;
        }
    }

    private void initPanel() {
        Point panelWH = calculatePanelHeight();
        ViewGroup.LayoutParams panelParams = panelLayout.getLayoutParams();
        panelParams.height = panelWH.y;
        panelParams.width = panelWH.x;
    }

    private Point calculatePanelHeight()
    {
        int screenWidth = config.getScreenWidth();
        int screenHeight = config.getScreenHeight();

        int panelHeight = app.getPxFromDp(R.dimen.solrofen_img_selected_height);
        // The panel keeps the screen's aspect ratio, with integer division. Example: a 1080x1920
        // screen and 160 px height give a width of 1080*160/1920 = 90.
        int panelWidth = screenWidth * panelHeight / screenHeight;

        return new Point(panelWidth, panelHeight);
    }

    private Point calculateImageBorderHeight() {

        int maxHeight = app.getPxFromDp(R.dimen.solrofen_ppt_bottom_height);

        int realHeight = panelLayout.getLayoutParams().height;

        int realScreenHeight = config.getScreenHeight();

        // The returned Point holds the top inset in x and the bottom inset in y, not coordinates.
        // Example: preview height 300, panel 160 and screen 1920 give a top inset of 25; a 240 px
        // bottom dimension gives 20.
        int top = utils.getVideoPreviewHeight() * realHeight / realScreenHeight;
        int bottom = maxHeight * realHeight / realScreenHeight;

        return new Point(top, bottom);
    }

    @Override
    public void setDrag(boolean isDrag)
    {
        // While dragged, the cell gets a 4 dp elevation and a 5% scale; both return to 0 and 1
        // when the drag ends.
        ViewCompat.setElevation(panelLayout, isDrag ? app.getPxFromDp(R.dimen.one_dp) * 4 : 0);

        rootLayout.setScaleX(isDrag ? 1.05f : 1);
        rootLayout.setScaleY(isDrag ? 1.05f : 1);

    }
}
