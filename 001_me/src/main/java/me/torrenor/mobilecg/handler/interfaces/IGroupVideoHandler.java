/*
 * Declares a settable int role for group video and a check for whether a group video is active.
 */
package me.torrenor.mobilecg.handler.interfaces;

public interface IGroupVideoHandler {
    int getCurrentRole();

    void setCurrentRole(int role);

    boolean isInGroupVideo();
}
