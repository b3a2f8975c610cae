/*
 * Shows a list of options with a cancel button and an optional extra button inside a
 * caller-supplied root layout, fading the root in as a mask when it holds nothing else. One
 * inflated panel view is kept per instance and reused; each show rebuilds the adapter data and
 * listeners and re-adds the view on top. cancelMessagePannel removes it and fades the mask out,
 * hiding the root once it is empty. Both fades depend on the ifHasChild value set by the last
 * show.
 */
package me.torrenor.mobilecg.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.adapter.MessagePannelAdapter;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IMessagePannel;

public class MessagePannel implements IMessagePannel {

    /**
     * Created once in init_ and reused across shows, with style and data reset on each one.
     */
    MessagePannelAdapter adapter;

    private View wholeView = null; // 消息列表的背景
    private ViewGroup rootLayout;
    /**
     * When true, neither mask fade runs, so the root's visibility and alpha are left as they are.
     */
    private boolean ifHasChild = false;

    private Context context_;

    private MessagePannel(Context context) {
        context_ = context;

        init_();
    }

    /**
     * Returns a new panel on every call, so the inflated view and state are not shared between
     * callers.
     */
    public static MessagePannel getInstance_(Context context) {
        return new MessagePannel(context);
    }

    private void init_() {
        adapter = MessagePannelAdapter.getInstance_(context_);
    }

    @SuppressLint("InflateParams")
    @Override
    public void showMessagePannel(ViewGroup rootLayout, String[] msgs, int[] colors, AdapterView.OnItemClickListener itemCallback, View.OnClickListener cancelCallback) {
        showMessagePannel(rootLayout, msgs, colors, itemCallback, cancelCallback, null, null, Style.White, false);
    }

    @Override
    public void showMessagePannel(final ViewGroup rootLayout, String[] msgs, int[] colors, AdapterView.OnItemClickListener itemCallback,
                                  View.OnClickListener cancelCallback, String specialTitle, View.OnClickListener specialClickCallback, Style style, boolean isGamePk) {
        // ifHasChild is recomputed on each show, not counting this panel's own view, so the mask
        // fade is skipped only while the root holds other children.
        int otherChildren = rootLayout.getChildCount();
        // Example: a root holding only this panel from an earlier show counts 0 others, so the
        // mask fades in again; one other child makes it 1 and the fade is skipped.
        if (wholeView != null && wholeView.getParent() == rootLayout) {
            otherChildren--;
        }
        ifHasChild = otherChildren != 0;
        this.rootLayout = rootLayout;

        showMaskShade(rootLayout);

        LayoutInflater mLayoutInflater = LayoutInflater.from(context_);
        // Inflated without a parent so it can be attached with the RelativeLayout params built
        // below.
        if (wholeView == null)
            wholeView = mLayoutInflater.inflate(R.layout.solrofen_layout_message_pannel, null);

        @SuppressWarnings("deprecation")
        ListView lvOptionToSend = (ListView) wholeView.findViewById(R.id.lv_options_to_send);
        // Example: three messages with null colors or two colors get three copies of the default
        // alert color; a length-matched array is used as given. msgs must not be null, since its
        // length is read.
        if (null == colors || colors.length != msgs.length) {
            colors = new int[msgs.length];
            for (int i = 0; i < msgs.length; i++) {
                colors[i] = context_.getResources().getColor(R.color.solrofen_txt_pannel_alert);
            }
        }

        adapter.init(style);
        adapter.setData(msgs, colors);
        lvOptionToSend.setAdapter(adapter);
        lvOptionToSend.setOnItemClickListener(itemCallback);

        TextView cancelBtn = (TextView) wholeView.findViewById(R.id.btn_cancel_send);
        cancelBtn.setOnClickListener(cancelCallback);

        TextView specialBtn = (TextView) wholeView.findViewById(R.id.btn_special);
        specialBtn.setOnClickListener(specialClickCallback);

        // Only the Black style changes the list divider; other styles set just the cancel button's
        // background and text color.
        if (style == Style.Black) {
            cancelBtn.setBackgroundResource(R.drawable.solrofen_selector_message_pannel_black);
            cancelBtn.setTextColor(cancelBtn.getResources().getColor(android.R.color.white));
            lvOptionToSend.setDivider(lvOptionToSend.getResources().getDrawable(R.drawable.solrofen_shape_transparent));
        } else {
            cancelBtn.setBackgroundResource(R.drawable.solrofen_selector_message_pannel);
            cancelBtn.setTextColor(cancelBtn.getResources().getColor(R.color.solrofen_txt_pannel_cancel));
        }

        // The extra button shows only when Utils.isNotNull accepts the title; otherwise it is
        // gone, though its click listener is still set.
        if (Utils.isNotNull(specialTitle)) {
            specialBtn.setText(specialTitle);
            specialBtn.setVisibility(View.VISIBLE);
        } else {
            specialBtn.setVisibility(View.GONE);
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // -1 equals RelativeLayout.TRUE, which turns horizontal centering on.
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        // Removing first keeps a reused panel from being added twice and moves it to the top of
        // the root's children.
        rootLayout.removeView(wholeView);
        rootLayout.addView(wholeView, lp);
    }

    @Override
    public void cancelMessagePannel() {
        // Does nothing if no panel has been shown yet.
        if (rootLayout != null && wholeView != null) {
            rootLayout.removeView(wholeView);
            cancelMaskShade(rootLayout);
        }
    }

    /**
     * 显示遮罩（带效果）
     *
     * @param rlMask 需要显示的遮罩
     */
    public void showMaskShade(ViewGroup rlMask) {
        if (ifHasChild)
            return;
        rlMask.setVisibility(View.VISIBLE);
        ObjectAnimator anim = ObjectAnimator.ofFloat(rlMask, "alpha", 0f, 1f);
        anim.setDuration(300);
        anim.start();
    }

    /**
     * 取消遮罩（带效果）
     *
     * @param rlMask 需要取消的遮罩
     */
    public void cancelMaskShade(final ViewGroup rlMask) {
        if (ifHasChild)
            return;
        ObjectAnimator anim = ObjectAnimator.ofFloat(rlMask, "alpha", 1f, 0f);
        anim.setDuration(300);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The root is hidden only if no children remain when the fade ends; otherwise it
                // stays visible at alpha 0.
                if (rlMask.getChildCount() == 0)
                    rlMask.setVisibility(View.GONE);
            }
        });
        anim.start();
    }
}
