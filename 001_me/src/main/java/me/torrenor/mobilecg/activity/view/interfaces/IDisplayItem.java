/*
 * Contract for a drawable item with an active flag, alpha, a border rectangle and one of three
 * layout states.
 */
package me.torrenor.mobilecg.activity.view.interfaces;

import android.graphics.Rect;

public interface IDisplayItem {
    int CENTER = 0; // 中心
    int BIG = 1; // 大
    int SMALL = 2; // 小
    void setActive(boolean newActive);
    boolean isActive();
    void setState(@State int state);

    @State
    int getState();

    void setAlpha(float value);
    void setBorderRect(Rect rect);
    Rect getBorderRect();

    /**
     * State is a marker annotation with no members; it labels ints meant to hold CENTER, BIG or
     * SMALL.
     */
    @interface State {
    }
}
