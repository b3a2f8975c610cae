/*
 * Keeps normal link handling but treats a touch held longer than 200 ms as unhandled, so releasing
 * after a long press does not open the link.
 */
package me.torrenor.mobilecg.views;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class LongClickLinkMovementMethod extends LinkMovementMethod {

    private long downTime = 0;

    public static MovementMethod getInstance() {
        return new LongClickLinkMovementMethod();
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downTime = System.currentTimeMillis();
        }
        // Example: down at 1000 ms and up at 1250 ms gives 250 > 200, so false is returned and
        // super never sees the up event.
        if (event.getAction() == MotionEvent.ACTION_UP && System.currentTimeMillis() - downTime > 200)
            return false;
        try {
            return super.onTouchEvent(widget, buffer, event);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

}
