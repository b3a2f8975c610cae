/*
 * A TextView that sets its typeface to the icon font from IconFontHandler on every constructor
 * path, so characters of that font show as icons.
 */
package me.torrenor.mobilecg.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import me.torrenor.mobilecg.handler.IconFontHandler;

/**
 * A TextView that draws its text with the SDK's icon font, so a glyph of the font shows as an
 * icon.
 */
public class IconFontTextView extends TextView {

    public IconFontTextView(Context context) {
        super(context);
        init();
    }

    public IconFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IconFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // In the layout editor the handler lookup is skipped, and the default typeface stays.
        if (isInEditMode()) {
            return;
        }
        setTypeface(IconFontHandler.getInstance_(getContext()).getIconFont());
    }
}
