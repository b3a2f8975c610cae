/*
 * Built in code through build(), which inflates the layout once and finds its only text view. The
 * color setters and bind all act on that view, so they must be called after build.
 */
package me.torrenor.mobilecg.adapter.item;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.model.LetterHeader;

/**
 * The letter row of the contact list (pinned at the top while its section scrolls).
 */
public class ItemIndicator extends RelativeLayout {

    TextView txtIndicator;

    private boolean alreadyInflated_ = false;

    public ItemIndicator(Context context) {
        super(context);
    }

    public static ItemIndicator build(Context context) {
        ItemIndicator instance = new ItemIndicator(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Passing this as the root attaches the layout's children to this RelativeLayout.
            inflate(getContext(), R.layout.solrofen_item_indicator, this);
            txtIndicator = (TextView) findViewById(R.id.txt_indicator);
        }
        super.onFinishInflate();
    }

    /**
     * A color resource id; 0 keeps the layout's background.
     */
    public void setIndicatorBackgroundColor(int color) {
        if (color != 0) {
            // The argument is looked up as a resource, so passing a raw color value here would
            // fail.
            txtIndicator.setBackgroundColor(getResources().getColor(color));
        }
    }

    /**
     * A color resource id; 0 keeps the layout's text color.
     */
    public void setTxtIndicatorTextColor(int color) {
        if (color != 0) {
            txtIndicator.setTextColor(getResources().getColor(color));
        }
    }

    public void bind(LetterHeader header) {
        txtIndicator.setText(header.getLetter());
    }
}
