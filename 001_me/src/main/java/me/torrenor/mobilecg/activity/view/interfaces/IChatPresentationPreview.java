package me.torrenor.mobilecg.activity.view.interfaces;

/**
 * The chat preview shown beside a shared presentation: the chat preview calls, nothing more.
 */
public interface IChatPresentationPreview extends IChatPreview {
}
