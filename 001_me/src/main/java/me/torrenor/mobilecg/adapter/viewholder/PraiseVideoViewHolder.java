/*
 * Shows a praise message in a single text view: bind parses the message's raw JSON into a
 * PraiseVideoExtra, renders its content with face images, and chooses a background from its action
 * code. The constructor looks up the text view and the helper singletons once, so each bind only
 * parses and sets.
 */
package me.torrenor.mobilecg.adapter.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galvanix.proxy.JsonProxy;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.model.PraiseVideoExtra;
import me.torrenor.mobilecg.util.FaceUtils;
import me.torrenor.mobilecg.util.interfaces.IFaceUtils;

public class PraiseVideoViewHolder extends RecyclerView.ViewHolder {

    Context context;

    TextView txtTime;

    IDBHandler dbHandler;
    IFaceUtils faceUtils;

    public PraiseVideoViewHolder(View viewItem) {
        super(viewItem);
        init_(viewItem);
    }

    private void init_(View view) {
        txtTime = (TextView) view.findViewById(R.id.txt_time);

        context = view.getContext();
        faceUtils = FaceUtils.getInstance_(context);
        dbHandler = DBHandler.getInstance_(context);
    }

    public void bind(DuduMessage data) {
        PraiseVideoExtra praiseVideoExtra = JsonProxy.fromJson(data.getMsgRaw(), PraiseVideoExtra.class);
        // If the raw text does not parse, bind returns at once and the view keeps the text and
        // background left by whatever row it showed before.
        if (praiseVideoExtra == null) return;
        String content = praiseVideoExtra.getContent();
        txtTime.setText(faceUtils.getFaceTextImage(content, txtTime));
        setTxtBackground(praiseVideoExtra.getAction());
    }

    private void setTxtBackground(int action) {
        // Action 1 picks the like background and 2 the dislike one. Any other value leaves the
        // current background as it is.
        switch (action) {
            case 1:
                txtTime.setBackgroundResource(R.drawable.solrofen_shape_bg_system_like);
                break;
            case 2:
                txtTime.setBackgroundResource(R.drawable.solrofen_shape_bg_system_dislike);
                break;
        }
    }
}
