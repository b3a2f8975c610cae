package me.torrenor.mobilecg.framework;

/**
 * This is the basic interface for presenters in the MVP pattern.
 * All presenters should extend from this interfaces.
 */
public interface IPresenter<V extends IView> {
	/**
	 * Binds the view this presenter works with; getView() returns it.
	 */
	void setView(V view);
	V getView();
}
