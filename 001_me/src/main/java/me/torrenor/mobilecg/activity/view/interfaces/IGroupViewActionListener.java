/*
 * Group video actions: exit with an int type, costume toggle, invite and join.
 */
package me.torrenor.mobilecg.activity.view.interfaces;

public interface IGroupViewActionListener {
    void exitGroupVideo(int type);
    void costumeEnableChanged(boolean newState);
    void inviteOthers();
    void joinGroupVideo();
}
