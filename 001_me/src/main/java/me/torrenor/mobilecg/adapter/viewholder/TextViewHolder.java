/*
 * Binds a plain text chat message on top of the avatar row set up by the parent holder. It fills
 * in the time and the text, picks a bubble background by sender and layout direction, chooses the
 * text gravity by measuring the bubble, and attaches long-press handling. For messages sent by the
 * current user it also shows the send status with the loading and fail views. Subclasses can
 * change the long-press menu title through getPopMenuTitle and processLongClick.
 */
package me.torrenor.mobilecg.adapter.viewholder;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.listener.NormalCallback;
import me.torrenor.mobilecg.model.TextMessageData;
import me.torrenor.mobilecg.util.Utils;

public class TextViewHolder extends AvatarViewHolder {

  TextView txtTime;
  TextView txtContent;
  ImageView imgFail;
  ProgressBar imgLoading;
  protected NormalCallback callback;
  private int minW;//min width.
  public TextViewHolder(View viewItem) {
    super(viewItem);

    //TextViewHolder: 时间的TextView,发送消息的loading、fail按钮,文本的TextView
    txtTime = (TextView) viewItem.findViewById(R.id.txt_time);
    imgLoading = (ProgressBar) viewItem.findViewById(R.id.img_loading);
    imgFail = (ImageView) viewItem.findViewById(R.id.img_fail);
    txtContent = (TextView) viewItem.findViewById(R.id.txt_content);

    // Read once per holder; needCenter compares the measured bubble width against this pixel size.
    minW = context.getResources().getDimensionPixelSize(R.dimen.solrofen_item_chat_txt_min_w);
  }

  @Override
  public void bind(final DuduMessage data) {
    super.bind(data);
    // Both status views are hidden at the start of every bind because a recycled holder may still
    // show the state of an earlier message. The null checks allow layouts that lack these views.
    if(imgFail != null) {
      imgFail.setVisibility(View.GONE);
    }
    if(imgLoading != null) {
      imgLoading.setVisibility(View.GONE);
    }

    chatListAdapterUtils.setTimeText(txtTime, data);

    boolean isMine = data.getSender().equals(config.getUid());

    TextMessageData txtMessageData = data.getMessageObject(TextMessageData.class);
    // Falls back to the raw message when it does not yield TextMessageData; null or empty text
    // becomes an empty string.
    String text = txtMessageData == null ? data.getMsgRaw() : txtMessageData.getText();
    text = TextUtils.isEmpty(text)?"":text;
    chatListAdapterUtils.setTextViewText(txtContent, text, false, true);
    txtContent.setBackgroundResource(getLayoutbackground(isMine));

    if(needCenter(txtContent)){
      txtContent.setGravity(Gravity.CENTER);
    }else{
      txtContent.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    processLongClick(txtContent, text, data);

    boolean mine = data.getSender().equals(config.getUid());

    if(!mine){
      return;
    }
    // Clears any resend click a recycled holder left on the bubble; only status 4 sets it again
    // below.
    txtContent.setOnClickListener(null);

    switch (data.getMsgStatus()){
      case -1:
        chatListAdapterUtils.changeTxtMsgUI(imgFail, imgLoading, -1);
        break;
      case 1:
        chatListAdapterUtils.changeTxtMsgUI(imgFail, imgLoading, 1);
        break;
      case 4:
        chatListAdapterUtils.changeTxtMsgUI(imgFail, imgLoading, 4);
        chatListAdapterUtils.clickToReSend(imgFail, data);
        chatListAdapterUtils.clickToReSend(txtContent, data);
        break;
      default:
        break;
    }
  }

  private int getLayoutbackground(boolean isMine) {
    try{
      // Any exception during the direction check falls back to the left-to-right backgrounds.
      if (Utils.getLayoutDirectionisRTL(avatarView)){
        if (isMine){
          return R.drawable.solrofen_selector_bg_chat_rtl_my;
        }else{
          return R.drawable.solrofen_selector_bg_chat_rtl_other;
        }
      }else{
        if (isMine){
          return R.drawable.solrofen_selector_bg_chat_my;
        }else{
          return R.drawable.solrofen_selector_bg_chat_other;
        }
      }
    }catch (Exception e){
      if (isMine){
        return R.drawable.solrofen_selector_bg_chat_my;
      }else{
        return R.drawable.solrofen_selector_bg_chat_other;
      }
    }
  }

  protected boolean needCenter(TextView textView){
    // Passing 0 for both specs measures without limits, so the width is the text's natural width;
    // the text is centered only when that width exactly equals minW.
    textView.measure(0, 0);
    int width = textView.getMeasuredWidth();

    return width == minW;
  }

  protected void processLongClick(View view, String text, DuduMessage data){
    chatListAdapterUtils.txtLongClick(view, text, data, getPopMenuTitle(data));
  }

  protected String getPopMenuTitle(DuduMessage message){
    return null;
  }
}
