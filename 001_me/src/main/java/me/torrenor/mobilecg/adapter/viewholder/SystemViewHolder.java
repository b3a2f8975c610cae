/*
 * Shows a system message in the chat list as text plus a timestamp. bind shows the raw text for
 * six known system types and a generic "unknown message" string for any other type, then passes
 * the text through faceUtils to render emoji images before setting the time.
 */
package me.torrenor.mobilecg.adapter.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.sdk.ChatViewHolderHandler;
import me.torrenor.mobilecg.util.CommViewHolderUtils;
import me.torrenor.mobilecg.util.FaceUtils;
import me.torrenor.mobilecg.util.interfaces.IFaceUtils;

public class SystemViewHolder extends RecyclerView.ViewHolder implements ChatViewHolderHandler.ChatViewHolder {

    Context context;
    CommViewHolderUtils chatListAdapterUtils;
    IFaceUtils faceUtils;
    TextView txtTime;

    TextView txtContent;

    public SystemViewHolder(View viewItem) {
        super(viewItem);
        init_(viewItem);
    }

    /**
     * Looks up the views and gets the shared helpers from the item view's context.
     */
    private void init_(View view) {
        txtContent = (TextView) view.findViewById(R.id.txt_content);
        txtTime = (TextView) view.findViewById(R.id.txt_time);
        context = view.getContext();
        faceUtils = FaceUtils.getInstance_(context);
        chatListAdapterUtils = CommViewHolderUtils.getInstance_(context);
    }

    @Override
    public void bind(DuduMessage data) {
        String display = data.getMsgRaw();
        if (isUnknowMessage(data.getMsgType())) {
            display = context.getString(R.string.solrofen_chat_unknow_tips);
        }
        txtContent.setText(faceUtils.getFaceTextImage(display, txtContent));
        chatListAdapterUtils.setTimeText(txtTime, data);
    }

    /**
     * Returns true for any type not in the list, including null, because String.equals(null) is
     * false.
     */
    private boolean isUnknowMessage(String type) {
        String[] list = {
                "system_notify",
                "group_add",
                "group_del",
                "group_mem_add",
                "group_mem_exit",
                "group_msg"
        };
        for(String s : list) {
            if(s.equals(type)) return false;
        }

        return true;
    }
}
