/*
 * Sizes and fills one selected-image thumbnail so it looks like the phone's video preview. bind
 * first sizes the panel to the screen's aspect ratio at a fixed dimension-resource height. It then
 * scales the preview's top and bottom blank bands to that panel height and applies them as margins
 * to both the image and its border overlay. Next it loads the image at three times the space left
 * between the bands and routes clicks to the listener. setDrag lifts and enlarges the item while
 * it is dragged.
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
    RelativeLayout rootLayout;

    /**
     * 用来显示选中的图片
     */
    CGImageView imageViewSelected;

    /**
     * 添加在图片的上下显示白边
     */
    ImageView imageBorder;

    /**
     * 用来模拟手机视频预览界面的大小
     */
    RelativeLayout panelLayout;

    IConfig config;
    IUtils utils;
    Context context;
    MainApp app;

    public SelectedImageViewHolder(View viewItem) {
        super(viewItem);
        init_(viewItem);
    }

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

    public void bind(final ImageCell data, final SelectedImageAdapter.OnItemClickListener onItemClickListener) {
        initPanel();
        initImageBorder(data, onItemClickListener);
    }

    /**
     * 绑定数据时，初始化上下的白边
     */
    private void initImageBorder(final ImageCell data, final SelectedImageAdapter.OnItemClickListener onItemClickListener) {

        // This must run after initPanel, because calculateImageBorderHeight reads the panel height
        // that initPanel has just written.
        Point param = calculateImageBorderHeight();
        initView(imageViewSelected, param);
        initView(imageBorder, param);

        CGImageView.OptionParams optionParams = new CGImageView.OptionParams();
        optionParams.autoPlayAnimation = false;

        //cache图片的尺寸为使用尺寸的3倍
        ViewGroup.LayoutParams panelParams = panelLayout.getLayoutParams();
        // For example, a 360 by 640 panel with a top band of 80 and a bottom band of 53 requests a
        // decode of 1080 by 1521.
        imageViewSelected.load(data.getPath(), new ResizeOptions(panelParams.width * 3, (panelParams.height - param.x - param.y) * 3), optionParams);

        this.imageViewSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, clicks are consumed and do nothing.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClicked(data);
                }
            }
        });
    }


    /**
     * The Point is used as a pair, with x as the top margin and y as the bottom margin. Views
     * whose layout params are not RelativeLayout params keep their margins unchanged.
     */
    private void initView(View view, Point param){
        ViewGroup.LayoutParams imageParams = view.getLayoutParams();

        if (imageParams instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) imageParams).topMargin = param.x;
            ((RelativeLayout.LayoutParams) imageParams).bottomMargin = param.y;
        }
    }

    /**
     * 步骤3：初始化呈现布局的实际高度和宽度
     */
    private void initPanel() {
        Point panelWH = calculatePanelHeight();

        ViewGroup.LayoutParams panelParams = panelLayout.getLayoutParams();
        panelParams.height = panelWH.y;
        panelParams.width = panelWH.x;
    }

    /**
     * 步骤1:计算与手机大小比例下显示的容器大小
     */
    private Point calculatePanelHeight() {
        //手机大小
        int screenWidth = config.getScreenWidth();
        // Both size calculations divide by this integer height, so a value of zero would throw
        // ArithmeticException.
        int screenHeight = config.getScreenHeight();

        //规定的呈现容器高度
        int panelHeight = app.getPxFromDp(R.dimen.solrofen_img_selected_height);

        //呈现容器宽度:使用比例计算
        int panelWidth = screenWidth * panelHeight / screenHeight;
        // The multiplication comes before the division so integer truncation happens only once.
        // For example, a 1080 by 1920 screen with a 640 px panel height gives a width of
        // 1080*640/1920 = 360.
        return new Point(panelWidth, panelHeight);
    }

    /**
     * 步骤2:模拟手机录制时出现的上下白边
     */
    private Point calculateImageBorderHeight() {
        //呈现容器中底部（无效录制区域高度）
        int bottomHeight = app.getPxFromDp(R.dimen.solrofen_ppt_bottom_height);
        //呈现容器高度
        int panelHeight = panelLayout.getLayoutParams().height;

        //手机屏幕高度
        int screenHeight = config.getScreenHeight();

        // These values map screen-pixel heights onto the panel. For example, a 240 px preview band
        // on a 1920 px screen with a 640 px panel gives a top of 80. A 160 px bottom area gives
        // 160*640/1920 = 53, truncated.
        int top = utils.getVideoPreviewHeight() * panelHeight / screenHeight;
        int bottom = bottomHeight * panelHeight / screenHeight;

        return new Point(top, bottom);
    }

    @Override
    public void setDrag(boolean dragging) {
        // While dragging, elevation is four times one dp and the root is scaled to 105%. Otherwise
        // both go back to 0 and 1.
        ViewCompat.setElevation(panelLayout, dragging ? app.getPxFromDp(R.dimen.one_dp) * 4 : 0);
        rootLayout.setScaleX(dragging ? 1.05f : 1);
        rootLayout.setScaleY(dragging ? 1.05f : 1);
    }

}
