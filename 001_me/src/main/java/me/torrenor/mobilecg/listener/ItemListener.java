/*
 * Declares two methods, one per gesture, each taking only the position.
 */
package me.torrenor.mobilecg.listener;

/**
 * Click and long click on a list item, by adapter position.
 */
public interface ItemListener {
    void onClick(int position);

    void onLongClick(int position);
}
