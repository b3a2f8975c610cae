/*
 * Callback contract with a single method that receives the enable flag.
 */
package me.torrenor.mobilecg.fragment.events;

/**
 * Implemented by an activity whose "next" button a fragment enables or disables.
 */
public interface IActivityNext {
    void onNextBtnEnable(boolean enable);
}
