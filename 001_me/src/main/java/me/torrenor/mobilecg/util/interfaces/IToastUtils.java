/*
 * Declares toast display by resource id or text, at the top with an optional delay, or with full
 * control of type, duration, gravity and text centring.
 */
package me.torrenor.mobilecg.util.interfaces;

import me.torrenor.mobilecg.util.ToastUtils;

public interface IToastUtils {

    public void toast(int message);

    public void toast(String message);

    public void toastTop(String message, int duration);

    public void toastTopDelay(final String message, final int duration, final int delay);

    void toast(final String message, final ToastUtils.ToastType type, final int duration, final int gravity,
               final boolean isCenterTextView);

    public void toastCostumeUp(String text);

    public void toastCostumeWaiting(String message);
}
