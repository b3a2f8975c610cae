/*
 * Built through build(), which inflates the option layout once. setStyle decides the background,
 * but that background is only applied in bind, so the style has to be set before binding. bind
 * takes the text and color for one index of the parallel arrays.
 */
package me.torrenor.mobilecg.adapter.item;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.util.interfaces.IMessagePannel;

/**
 * One choice of the message panel (action sheet): its text in its color, on the white or black
 * background of the panel's style.
 */
public class MessagePanelItem extends RelativeLayout {

    TextView txtOption;
    /**
     * White is both the default and what a null style falls back to.
     */
    private IMessagePannel.Style style = IMessagePannel.Style.White;

    private boolean alreadyInflated_ = false;

    public MessagePanelItem(Context context) {
        super(context);
    }

    public static MessagePanelItem build(Context context) {
        MessagePanelItem instance = new MessagePanelItem(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.solrofen_item_message_pannel, this);
            txtOption = (TextView) findViewById(R.id.txt_option);
        }
        super.onFinishInflate();
    }

    public void setStyle(IMessagePannel.Style style) {
        this.style = style == null ? IMessagePannel.Style.White : style;
    }

    /**
     * colors holds color values (not resource ids), one per message.
     */
    public void bind(String[] msgs, int[] colors, int position) {
        // position must be a valid index into msgs; only colors is checked against its length.
        txtOption.setText(msgs[position]);
        if (colors != null && position < colors.length) {
            // When colors is null or too short, the text color is left as it was: the layout's own
            // color, or one set by an earlier bind of this view.
            txtOption.setTextColor(colors[position]);
        }
        txtOption.setBackgroundResource(style == IMessagePannel.Style.Black
                ? R.drawable.solrofen_selector_message_pannel_black
                : R.drawable.solrofen_selector_message_pannel);
    }
}
