/*
 * Declares a setup hook to run after injection and an emoji check, both void.
 */
package me.torrenor.mobilecg.actions.interfaces;

public interface IInitializeAction {
    public void initializeAfterInject();

    public void checkEmoji();
}
