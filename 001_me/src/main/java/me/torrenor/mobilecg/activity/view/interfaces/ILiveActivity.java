/*
 * Contract a live-call activity offers its views: call control such as recall, start and hang up,
 * switches between live, chat, float and video recording, fixed tip and system UI display, flags
 * for pause behaviour, and access to the ILivePreviewContainerView.
 */
package me.torrenor.mobilecg.activity.view.interfaces;

import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.events.CallSceneInfo;

public interface ILiveActivity {
    String getFrom();
    void reCall();
    String getNickname();
    void clearFixTip();
    void closeLive();
    void hangupLive();
    void switch2Chat();
    void back2live();
    void startCall(DuduContact contact);
    boolean isCalling();
    void switchToRecordVideo(String path);
    int getOffset();
    void cancelRecord();
    void processSceneStatus(CallSceneInfo sceneInfo);
    void setCanPauseLiveOnActivityPause(boolean can);
    void setCanSetAppLive(boolean can);
    void hideLivePreviewContainerView();
    void hideSystemUI();
    void showSystemUI();
    ILivePreviewContainerView getLivePreviewContainer();
    void editorSwitch2Chat();
    void showFixedTip(String format);
    void hideFixedTip(String from);
    void switch2Float();
}
