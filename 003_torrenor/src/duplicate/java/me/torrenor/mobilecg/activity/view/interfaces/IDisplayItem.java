/*
 * Contract for a display item with a layout state of CENTER, BIG or SMALL, an active flag plus a
 * pending new value, alpha and border rectangle, and listeners for state and active changes.
 */
package me.torrenor.mobilecg.activity.view.interfaces;

import android.graphics.Rect;

public interface IDisplayItem {
    int CENTER = 0;
    int BIG = 1;
    int SMALL = 2;

    @interface State {}

    void setActive(boolean active);

    boolean isActive();

    void setState(@State int state);

    @State
    int getState();

    void setAlpha(float alpha);

    void setBorderRect(Rect rect);

    boolean isNewActive();

    void addStateChangeCallBack(StateChangeCallBack stateChangeCallBack);

    void addActiveChangeCallBack(ActiveChangeCallBack activeChangeCallBack);

    void setStateChange(@State int newState, boolean local);

    void setActiveChange(boolean active);

    Rect getBorderRect();
}
