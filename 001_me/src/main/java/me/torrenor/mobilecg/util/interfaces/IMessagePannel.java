/*
 * Declares a panel that lists item labels with paired icon resource ids and reports taps through
 * listener callbacks. It is shown with either show overload and removed with cancelMessagePannel.
 */
package me.torrenor.mobilecg.util.interfaces;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

public interface IMessagePannel {
    /**
     * Colour scheme choice, accepted only by the longer show overload.
     */
    enum Style{
        White, Black
    }

    /**
     *
     * @param parent 可以为null,代表盖住全屏
     */
    public void showMessagePannel(ViewGroup parent, String[] items, int[] itemsIcon,
                                  AdapterView.OnItemClickListener itemListener, View.OnClickListener cancelListener);


    /**
     *
     * @param parent 可以为null,代表盖住全屏
     */
    public void showMessagePannel(ViewGroup parent, String[] items, int[] itemsIcon,
                                  AdapterView.OnItemClickListener itemListener,
                                  View.OnClickListener headListener,
                                  String cancelText, View.OnClickListener cancelListener, IMessagePannel.Style style,
                                  boolean showHint);


    /**
     * Counterpart to either show overload.
     */
    public void cancelMessagePannel();
}
