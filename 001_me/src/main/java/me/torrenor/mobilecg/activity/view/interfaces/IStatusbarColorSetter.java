/*
 * Sets the status bar colour or its background colour, or resets it to the default.
 */
package me.torrenor.mobilecg.activity.view.interfaces;

public interface IStatusbarColorSetter {
    void setStatusBarColor(int color);
    void setStatusBarBackgroundColor(int color);
    void setDefaultStatusBarColor();
}
