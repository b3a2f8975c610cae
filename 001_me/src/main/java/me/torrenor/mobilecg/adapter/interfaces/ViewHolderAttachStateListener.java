/*
 * The callbacks carry no arguments, so the holder must rely on its own state to know which item it
 * shows.
 */
package me.torrenor.mobilecg.adapter.interfaces;

/**
 * A view holder that wants to hear when the adapter attaches its item view to the window or
 * detaches it.
 */
public interface ViewHolderAttachStateListener {

    void onAttachedToWindow();

    void onDetachedFromWindow();
}
