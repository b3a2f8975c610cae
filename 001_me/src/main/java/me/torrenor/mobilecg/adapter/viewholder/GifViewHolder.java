/*
 * bind runs the parent's bind, parses the raw message JSON into a GifMsgBody and loads its URL
 * with tap-to-retry on. It then sets the sending and failed views and wires the long press, whose
 * menu title comes from getPopMenuTitle. The group and single chat subclasses override that method
 * to give the title.
 */
package me.torrenor.mobilecg.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galvanix.proxy.JsonProxy;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.model.GifMsgBody;
import me.torrenor.mobilecg.views.CGImageView;

/**
 * Chat row for a GIF face message (type "gif", a GifMsgBody): the animated face from its url, and
 * for own messages the sending / failed state.
 */
public class GifViewHolder extends AvatarViewHolder {
    CGImageView imgGif;
    ImageView imgFail;
    ProgressBar imgLoading;

    public GifViewHolder(View itemView) {
        super(itemView);
        imgGif = (CGImageView) itemView.findViewById(R.id.img_picture);
        imgFail = (ImageView) itemView.findViewById(R.id.img_fail);
        imgLoading = (ProgressBar) itemView.findViewById(R.id.img_loading);
    }

    @Override
    public void bind(DuduMessage data) {
        super.bind(data);
        // If parsing yields null, no image is loaded, but the status views and the long press are
        // still set up.
        GifMsgBody body = JsonProxy.fromJson(data.getMsgRaw(), GifMsgBody.class);
        if (body != null) {
            CGImageView.OptionParams params = new CGImageView.OptionParams();
            params.tapToRetry = true;
            imgGif.load(body.getUrl(), null, params);
        }
        // Every row first gets state 1. Only rows whose sender equals config.getUid() then get
        // their own msgStatus, so received messages always show state 1.
        chatListAdapterUtils.changeTxtMsgUI(imgFail, imgLoading, 1);
        // getSender() must be non-null, because equals is called on it.
        if (data.getSender().equals(config.getUid())) {
            chatListAdapterUtils.changeTxtMsgUI(imgFail, imgLoading, data.getMsgStatus());
        }
        // The title is read during bind, so anything it depends on has to be set before bind runs.
        chatListAdapterUtils.mediaLongClick(imgGif, data, getPopMenuTitle(data));
    }

    /**
     * Subclasses title the long-press menu; null here.
     */
    protected String getPopMenuTitle(DuduMessage message) {
        return null;
    }
}
