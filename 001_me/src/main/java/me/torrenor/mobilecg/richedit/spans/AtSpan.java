/*
 * A ReplacementSpan that draws an at-mention tag's display text in place of the underlying
 * characters. The constructor parses the tag XML, takes its display content and removes the
 * backslash escapes that TagAt added. getSize ellipsizes that text to the view's inner width once
 * and caches the result. draw paints only that cached string, so nothing appears until getSize has
 * run.
 */
package me.torrenor.mobilecg.richedit.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.view.View;

import me.torrenor.mobilecg.richedit.RichEditTag;

public class AtSpan extends ReplacementSpan {

    private RichEditTag tagAt;
    private int displayMaxWidth;
    private String originDisplayContent;
    private String displayContent;

    public AtSpan(String xml, View view) {
        // The width is captured once, at construction. A view that has not been laid out reports
        // 0, and the text is then ellipsized against that zero or negative width.
        displayMaxWidth = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        tagAt = RichEditTag.parseXmlNode(xml);
        if (tagAt != null) {
            originDisplayContent = tagAt.getDisplayContent();

            StringBuilder sb = new StringBuilder();

            // A lone backslash is dropped and the character after it is kept as-is, even when that
            // character is a backslash. @A\$b therefore becomes @A$b, and \\ becomes \.
            boolean preChar = false;

            for (int i = 0; i < originDisplayContent.length(); i++) {
                char poll = originDisplayContent.charAt(i);
                if (poll == '\\' && preChar == false) {
                    preChar = true;
                } else {
                    preChar = false;
                    sb.append(poll);
                }
            }

            originDisplayContent = sb.toString();
        }
    }

    @Override
    public int getSize(Paint paint, CharSequence text,
                       int start, int end,
                       Paint.FontMetricsInt fm) {

        // Ellipsizing happens only on the first call; later calls reuse the cached string even if
        // the paint has changed.
        if (!TextUtils.isEmpty(originDisplayContent) && displayContent == null) {
            displayContent = TextUtils.ellipsize(originDisplayContent, (TextPaint) paint, displayMaxWidth, TextUtils.TruncateAt.END).toString();
        }

        if (!TextUtils.isEmpty(displayContent)) {
            return (int) paint.measureText(displayContent);
        }
        return 0;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text,
                     int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {

        if (!TextUtils.isEmpty(displayContent)) {
            canvas.drawText(displayContent, x, y, paint);
        }
    }
}
