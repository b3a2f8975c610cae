/*
 * Callback contract with three methods: show or hide with a flag, and two argument-free clicks.
 */
package me.torrenor.mobilecg.fragment.events;

/**
 * Implemented by the host of the beauty settings: show or hide them, the costume button, close.
 */
public interface IBeauty {
    void showOrHideBeautySetting(boolean show);

    void costumeClick();

    void beautyClose();
}
