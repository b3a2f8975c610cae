/*
 * Declares one method taking an int position; the dialog decides what each index means.
 */
package me.torrenor.mobilecg.listener;

/**
 * Receives the position of the row (or button) chosen in a list dialog.
 */
public interface DialogListCallback {
    void onItemClick(int position);
}
