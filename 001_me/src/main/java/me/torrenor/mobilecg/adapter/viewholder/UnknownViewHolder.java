/*
 * Shows one fixed localized placeholder for a message type that has no dedicated holder, and keeps
 * the parent's avatar row and the time line. The placeholder passes through the face utility
 * before it is shown, and long-press handling gets an empty title.
 */
package me.torrenor.mobilecg.adapter.viewholder;

import android.view.View;
import android.widget.TextView;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.util.FaceUtils;
import me.torrenor.mobilecg.util.interfaces.IFaceUtils;

public class UnknownViewHolder extends AvatarViewHolder {
  TextView txtTime;
  TextView txtContent;
  IFaceUtils faceUtils;

  public UnknownViewHolder(View viewItem) {
    super(viewItem);

    //UnknownViewHolder: 时间的TextView,发送消息的txt
    txtContent = (TextView) viewItem.findViewById(R.id.txt_content);
    txtTime = (TextView) viewItem.findViewById(R.id.txt_time);
    faceUtils = FaceUtils.getInstance_(context);
  }

  @Override
  public void bind(DuduMessage data) {
    super.bind(data);
    chatListAdapterUtils.setTimeText(txtTime, data);

    // The message content is ignored; every message bound here shows the same text.
    String content = context.getString(R.string.solrofen_chat_unknow_tips);
    txtContent.setText(faceUtils.getFaceTextImage(content, txtContent));
    chatListAdapterUtils.viewLongClick(txtContent, data, "");
  }
}
