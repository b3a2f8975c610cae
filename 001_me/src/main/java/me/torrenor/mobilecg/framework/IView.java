package me.torrenor.mobilecg.framework;

/**
 * Marker for the views of the MVP pattern; an IPresenter is bound to one.
 */
public interface IView {
}
