/*
 * Binds one template tile in a horizontal list: bind spaces the root layout so four tiles share
 * the screen width, shows the name and an icon-font glyph looked up by resource name, and styles
 * the tile by its selected and enabled state. init_ fetches the views, app and config when the
 * holder is built. The margin is worked out lazily on the first bind and reused by later binds of
 * the same holder.
 */
package me.torrenor.mobilecg.adapter.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.listener.NormalCallback;
import me.torrenor.mobilecg.model.TemplateData;
import me.torrenor.mobilecg.views.IconFontTextView;

public class TemplateViewHolder extends RecyclerView.ViewHolder{
    MainApp app;
    Context context;
    RelativeLayout rlRoot;
    ImageView imgTemplate;
    ImageView imgTemplateCover;
    IconFontTextView imgTemplateContent;
    ImageView imgTemplateBorder;
    TextView txtName;
    IConfig config;
    /**
     * Number of tiles that fit across one screen width; each tile gets an equal share of the
     * leftover width, split into a left and a right margin.
     */
    private final int NUMBER_PER_PAGE = 4;
    private int screenWidth;
    private float itemWidth;
    private int itemMargin = 0;

    public TemplateViewHolder(View viewItem)
    {
        super(viewItem);
        init_(viewItem);
    }

    private void init_(View view) {
        imgTemplate = (ImageView) view.findViewById(R.id.img_template);
        imgTemplateCover = (ImageView) view.findViewById(R.id.img_template_cover);
        imgTemplateBorder = (ImageView) view.findViewById(R.id.img_border);
        txtName = (TextView) view.findViewById(R.id.txt_name);
        rlRoot = (RelativeLayout) view.findViewById(R.id.rl_root);
        imgTemplateContent = (IconFontTextView) view.findViewById(R.id.img_template_content);
        context = view.getContext();
        app = MainApp.getInstance();
        config = ConfigHandler.getInstance_(context);
    }

    public void bind(TemplateData data, final NormalCallback callback){
        // Zero also marks the margin as not yet computed, so a margin that clamps to zero is
        // recomputed on every bind. Example: a 1080 px screen and a 200 px image give (1080 - 800)
        // / 8 = 35 px on each side, while a 300 px image gives -15, which is clamped to 0.
        if (itemMargin == 0){
            screenWidth = config.getScreenWidth();
            itemWidth = app.getPxFromDp(R.dimen.solrofen_main_beauty_template_item_img_w);
            itemMargin = (int) ((screenWidth - NUMBER_PER_PAGE * itemWidth) / (NUMBER_PER_PAGE * 2));
            if(itemMargin < 0)
            {
                itemMargin = 0;
            }
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = itemMargin;
        params.rightMargin = itemMargin;
        rlRoot.setLayoutParams(params);

        txtName.setText(data.getName());

        // The glyph string is found by name at runtime among the string resources of the app's own
        // package.
        int resId = context.getResources().getIdentifier(data.getResName(), "string",context.getPackageName());
        if(data.isSelect() && data.isShowBorder()) {
            imgTemplateBorder.setVisibility(View.VISIBLE);
        }
        else {
            imgTemplateBorder.setVisibility(View.GONE);
        }

        int colorDisabled = app.getColorInt(R.color.solrofen_template_disabled);
        imgTemplateContent.setText(resId);
        imgTemplate.setBackgroundColor(data.isEnable()? data.getColor() : colorDisabled);
        rlRoot.setAlpha(data.isEnable()? 1.0f:0.3f);
        // A disabled tile gets the disabled color, 30% opacity and a disabled cover. Android does
        // not call click listeners on a disabled view, so the callback below fires only for
        // enabled templates.
        imgTemplateCover.setEnabled(data.isEnable());

        imgTemplateCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(null != callback) {
                    callback.onCallback();
                }
            }
        });
    }
}
