/*
 * Renders a call-record chat message on top of the avatar header from AvatarViewHolder. bind
 * parses the raw JSON for talk time and reason, then picks the text, colour and bubble background
 * from whether the call failed and who sent it. Taps go to the chat event proxy and long presses
 * to the shared popup menu. bind then lays out a strip of small icons from the call's activity
 * results and shows a "connected" tip only when no icon was added. The constructor uses the
 * context field, which the parent constructor has already set.
 */
package me.torrenor.mobilecg.adapter.viewholder;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.activity.view.interfaces.IChatEvent;
import me.torrenor.mobilecg.constant.Scheme;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.model.ActivityResult;
import me.torrenor.mobilecg.model.CallMessageRaw;
import me.torrenor.mobilecg.util.CallUtils;
import me.torrenor.mobilecg.util.DialogHandle;
import me.torrenor.mobilecg.util.FaceUtils;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.JsonUtils;
import me.torrenor.mobilecg.util.ReflectInterfaceProxy;
import me.torrenor.mobilecg.util.TimeUtils;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.ICallUtils;
import me.torrenor.mobilecg.util.interfaces.IDialogHandle;
import me.torrenor.mobilecg.util.interfaces.IFaceUtils;
import me.torrenor.mobilecg.util.interfaces.IImageUtils;
import me.torrenor.mobilecg.util.interfaces.IJsonUtils;
import me.torrenor.mobilecg.util.interfaces.ITimeUtils;
import me.torrenor.mobilecg.views.ChatActivityRecordView;

import org.json.JSONObject;

public class CallViewHolder extends AvatarViewHolder {
    TextView txt_call;
    /**
     * This field hides AvatarViewHolder's txt_time. Both are looked up with R.id.txt_time, so they
     * refer to the same view.
     */
    TextView txt_time;
    ViewGroup layoutCall;
    RelativeLayout layoutActivities;
    TextView imgTxtCall;
    TextView txt_call_tips_msg;
    IChatEvent chatEvent;
    IImageUtils imageUtils;
    IJsonUtils jsonUtils;
    IFaceUtils faceUtils;
    IDBHandler dbHandler;
    ITimeUtils timeUtils;
    IDialogHandle dialogHandle;
    ICallUtils callUtils;
    IEventSender eventSender;

    public CallViewHolder(View viewItem) {
        super(viewItem);
        layoutCall = (ViewGroup) viewItem.findViewById(R.id.linear_call);
        imgTxtCall = (TextView) viewItem.findViewById(R.id.img_txt_call);
        txt_time = (TextView) viewItem.findViewById(R.id.txt_time);
        txt_call_tips_msg = (TextView) viewItem.findViewById(R.id.txt_call_tips_msg);
        txt_call = (TextView) viewItem.findViewById(R.id.txt_call);
        layoutActivities = (RelativeLayout) viewItem.findViewById(R.id.layout_activities);

        jsonUtils = JsonUtils.getInstance_();
        timeUtils = TimeUtils.getInstance_(context);
        eventSender = EventSender.getInstance_();
        imageUtils = ImageUtils.getInstance_(context);
        faceUtils = FaceUtils.getInstance_(context);
        callUtils = CallUtils.getInstance_(context);
        dialogHandle = DialogHandle.getInstance_();
        dbHandler = DBHandler.getInstance_(context);
        chatEvent = (IChatEvent) ReflectInterfaceProxy.newInstance(IChatEvent.class, viewItem.getContext());
    }

    @Override
    public void bind(DuduMessage data) {
        super.bind(data);
        // Sets the time again through this class's own txt_time field, which super.bind does not
        // use.
        this.chatListAdapterUtils.setTimeText(this.txt_time, data);

        String type = data.getMsgType();
        String callStr = data.getMsgRaw();
        boolean isMe = data.getSender().equals(config.getUid());
        // setCallText also returns whether the call counts as failed, and that result drives the
        // colours and background below.
        boolean isFail = setCallText(this, callStr, isMe);
        // The tip is hidden here and shown again by showActivities when no activity icon is drawn,
        // so a recycled row starts from a known state.
        txt_call_tips_msg.setVisibility(View.GONE);
        layoutCall.setBackgroundResource(getLayoutBackground(isFail, isMe));

        if (type.equals("video_call") || type.equals("video_call_out")) {
            // The user's own calls always get the normal colour and background. Only incoming
            // calls switch to the missed-call styling when the call failed.
            if (isMe) {
                txt_call.setTextColor(context.getResources().getColor(R.color.solrofen_txt_chat_call_yes));
                imgTxtCall.setBackgroundResource(R.drawable.solrofen_shape_bg_call);
            } else {
                int color = isFail ? R.color.solrofen_txt_chat_call_no : R.color.solrofen_txt_chat_call_yes;
                txt_call.setTextColor(context.getResources().getColor(color));
                int bgImg = isFail ? R.drawable.solrofen_shape_bg_misscall : R.drawable.solrofen_shape_bg_call;
                imgTxtCall.setBackgroundResource(bgImg);
            }
        } else if (type.equals("audio_call") || type.equals("audio_call_out")) {
        }

        // A tap passes the message to the chat event handler and then asks for the text send
        // button to be shown.
        layoutCall.setOnClickListener(view -> {
            chatEvent.callClick(data);
            eventSender.sendShowTextSendButtonEvent(true);
        });
        processLongClick(layoutCall, data);

        showActivities(data);
    }

    private int getLayoutBackground(boolean isFail, boolean isMe) {
        try {
            // In right-to-left layouts the bubbles sit on the opposite side, so the left and right
            // selectors are swapped. The user's own calls never get a missed-call selector.
            if (Utils.getLayoutDirectionisRTL(layoutCall)) {
                if (isMe) {
                    return R.drawable.solrofen_selector_bg_chat_call_left;
                } else {
                    return !isFail ? R.drawable.solrofen_selector_bg_chat_call_right : R.drawable.solrofen_selector_bg_chat_misscall_right;
                }
            } else {
                if (isMe) {
                    return R.drawable.solrofen_selector_bg_chat_call_right;
                } else {
                    return !isFail ? R.drawable.solrofen_selector_bg_chat_call_left : R.drawable.solrofen_selector_bg_chat_misscall_left;
                }
            }
        }catch (Exception e){
            //未能获取该布局的正确方向的排列（从左到右 or 从右到左）
            if (isMe) {
                // Uses the same drawables as the left-to-right branch.
                return R.drawable.solrofen_selector_bg_chat_call_right;
            } else {
                return !isFail ? R.drawable.solrofen_selector_bg_chat_call_left : R.drawable.solrofen_selector_bg_chat_misscall_left;
            }
        }
    }

    private void showActivities(DuduMessage data) {
        CallMessageRaw callMessage = data.getCallMessageRaw();
        int totalWidth, activitySize, padding, marginRight;
        // A null result list counts as zero activities.
        int activityCount = callMessage.getActivityResults() == null ? 0 : callMessage.getActivityResults().size();
        boolean isMe = this.config.getUid().equals(data.getSender());
        boolean hasActivity = false;

        activitySize = context.getResources().getDimensionPixelSize(R.dimen.solrofen_dimen_17);
        padding = context.getResources().getDimensionPixelOffset(R.dimen.solrofen_dimen_10);
        marginRight = context.getResources().getDimensionPixelOffset(R.dimen.solrofen_dimen_10);
        // With no results the strip is hidden and emptied, so icons from a previously bound
        // message do not remain.
        if (activityCount == 0) {
            layoutActivities.setVisibility(View.GONE);
            layoutActivities.removeAllViews();
        } else if (callMessage.getActivityResults() != null) {
            layoutActivities.setVisibility(View.VISIBLE);
            layoutActivities.removeAllViews();
            ViewGroup.LayoutParams layoutParams = layoutActivities.getLayoutParams();
            // The width reserves one icon plus padding for every result, plus a right margin. For
            // example, if the dimensions resolve to 20, 10 and 10 pixels, three results give 3 ×
            // (20 + 10) + 10 = 100.
            totalWidth = ((activityCount * (activitySize + padding)) + marginRight);
            layoutParams.width = totalWidth;
            layoutActivities.requestLayout();
            int currActiivtyLeftMargin = padding;
            for (ActivityResult activityResult : callMessage.getActivityResults()) {
                // Only results whose id is "-1" get an icon, the shared-image drawable addressed
                // as a resource URL. Other results take up width but draw nothing.
                if (!TextUtils.isEmpty(activityResult.getId()) && "-1".equals(activityResult.getId())) {
                    hasActivity = true;
                    addNewActivity(Scheme.RES.toString() + "/" + R.drawable.solrofen_ic_image_share, currActiivtyLeftMargin, activitySize, isMe);
                    // Each icon's left margin moves on by one icon plus padding. With size 20 and
                    // padding 10, the icons start at 10, 40 and 70.
                    currActiivtyLeftMargin += activitySize + padding;
                }
            }
        }
        // The tip shows for any message without a "-1" result, including one whose strip is
        // visible because it has other results.
        if (!hasActivity) {
            txt_call_tips_msg.setVisibility(View.VISIBLE);
            txt_call_tips_msg.setText(R.string.solrofen_call_tip_connected);
        }
    }

    private void addNewActivity(String resUrl, int leftMargin, int size, boolean isMe) {
        // The view is added to the strip before its image URL is loaded.
        ChatActivityRecordView chatActivityRecordView = ChatActivityRecordView.build(layoutActivities.getContext());
        addNewActivityView(chatActivityRecordView, leftMargin, size, isMe);
        chatActivityRecordView.loadUrl(resUrl);
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void addNewActivityView(View activityView, int leftMargin, int size, boolean isMe) {
        // Icons are square (size by size) and are placed in the RelativeLayout only by their left
        // margin, so they line up in one row from the start edge.
        RelativeLayout.LayoutParams lpParams = new RelativeLayout.LayoutParams(size, size);
        lpParams.leftMargin = leftMargin;
        // setMarginStart exists only from API 17; older devices use leftMargin alone, and the
        // TargetApi annotation covers the call for lint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lpParams.setMarginStart(leftMargin);
        }
        lpParams.topMargin = 0;
        layoutActivities.addView(activityView, lpParams);
    }

    protected void processLongClick(View view, DuduMessage data) {
        this.chatListAdapterUtils.viewLongClick(view, data, getPopMenuTitle(data));
    }

    /**
     * Returns null here. Because the method is protected, a subclass can supply a menu title for
     * processLongClick.
     */
    protected String getPopMenuTitle(DuduMessage data) {
        return null;
    }

    private boolean setCallText(CallViewHolder h, String msgRaw, boolean isMe) {
        long time = 0;
        String tips = null;
        JSONObject json = null;
        try {
            // Parsing errors are caught and logged. In that case time stays 0 and tips may stay
            // null, so the row is treated as failed.
            json = new JSONObject(msgRaw);
            time = jsonUtils.getLong(json, "talkTime");
            tips = jsonUtils.getString(json, "reason");
            // A call with no talk time and no reason is labelled as missed; a reason that is
            // present is shown as it is.
            if (TextUtils.isEmpty(tips) && time == 0) {
                tips = context.getString(R.string.solrofen_conv_missed_call);
            }
        } catch (Exception e) {
            Utils.debugFormat("setCallText error : %s", e.getMessage());
            e.printStackTrace();
        }

        // Any call with zero talk time counts as failed, and its label is the reason text instead
        // of a duration from getCallingTime.
        boolean isFail = time == 0;
        h.txt_call.setText(isFail ? tips : timeUtils.getCallingTime(time, false));
        return isFail;
    }
}
