package me.torrenor.mobilecg.activity.view.interfaces;

/**
 * The live call screen's preview container, as ILiveActivity hands it out. No caller uses a
 * member of it yet.
 */
public interface ILivePreviewContainerView {
}
