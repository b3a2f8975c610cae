/*
 * Extends the group video preview with a setter for the presenting participant's id.
 */
package me.torrenor.mobilecg.activity.view.interfaces;

/**
 * Group video preview during a presentation; the presenter's tile comes first.
 */
public interface IPresentationVideoPreview extends IGroupVideoPreview {
    void setPresentId(int presentId);
}
