package me.torrenor.mobilecg.activity.view.interfaces;

/**
 * The floating call window's preview: the shared preview calls, nothing more.
 */
public interface IFloatLivePreview extends IAbstractLivePreview {
}
