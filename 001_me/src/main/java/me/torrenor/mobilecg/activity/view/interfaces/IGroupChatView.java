/*
 * Switches a group call screen among in-call, waiting, incoming and no-call views.
 */
package me.torrenor.mobilecg.activity.view.interfaces;

public interface IGroupChatView {
    // 多人通话
    void showGroupVideoView();
    // 显示观看多人通话，等待大家进入
    void showGroupVideoWaitingView();
    // 显示等待确认来电
    void showGroupVideoIncomingView();

    void showNoGroupVideoCallView();
}
