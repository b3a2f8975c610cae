/*
 * Contract for emoji handling in text: turning emoji codes into image Spannables drawn for a given
 * view, checking strings for emoji, loading emoji and their drawables, capping edit-text length,
 * mapping emoji text to file names, and pausing or resuming animated spans per Context.
 */
package me.torrenor.mobilecg.util.interfaces;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.view.View;
import android.widget.EditText;

public interface IFaceUtils {
    /**
     * 识别输入中的表情，转化为图片
     *
     * @param inputStr
     * @param start
     * @return
     */
    Spannable translateFaceInText(CharSequence inputStr, int emoNum, int start, View view);


    Spannable getFaceTextImage(CharSequence text, View view);

    Spannable getFaceTextImage(CharSequence text, int emoNum, View view);

    /**
     * Unlike the four-argument overload, start comes before emoNum here, so the two overloads
     * order their int arguments differently.
     */
    Spannable translateFaceInText(CharSequence inputStr, int start, boolean isLeft, int emoNum, View view);

    Spannable decodeTextInEditText(CharSequence src, View view, boolean scaleEmoji);

    Spannable getFaceTextImage(CharSequence text, View view, boolean isRealEmoji);

    boolean containEmoji(String str);

    /**
     * 开始加载表情，切忌不能try-catch
     */
    void loadEmoji();

    /**
     * scaleEmoji appears here and in decodeTextInEditText; the other getFaceTextImage overloads
     * take isRealEmoji instead.
     */
    Drawable getImageDrawable(String imgPath, boolean scaleEmoji);

    Spannable getFaceTextImage2(CharSequence text, View view, boolean isRealEmoji, boolean isLeft, boolean isAsset);

    void filterEditTextWithLength(final EditText editText, final int maxLength);

    String getEmojiFileName(String emojiText, String splitToken);

    void resumeAllAnimationSpans(Context context);

    void pauseAllAnimationSpans(Context context);
}
