/*
 * Declares the callbacks the SDK layer uses to open chat and video call screens, to pick the chat
 * Activity class and to close a live view.
 */
package me.torrenor.mobilecg.sdk;

import android.app.Activity;

public interface UILogicHandler {

    void showSingleChatPage(String userName);
    void showGroupChatPage(String toname);
    void showVideoCallingPage(String userName);
    void showVideoIncomingPage(boolean incoming);
    void showVideoLivingPage(boolean incoming);

    Class<? extends Activity> getActivityForChat();

    void closeLiveView(int liveView);
}
