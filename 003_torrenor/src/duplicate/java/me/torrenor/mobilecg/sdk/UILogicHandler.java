/*
 * Host-supplied callbacks the SDK uses to open chat and video pages and to name the Activity class
 * used for chat.
 */
package me.torrenor.mobilecg.sdk;

import android.app.Activity;

public interface UILogicHandler {
    void showSingleChatPage(String contactId);

    void showGroupChatPage(String groupId);

    void showVideoCallingPage(String contactId);

    void showVideoIncomingPage(boolean audioOnly);

    void showVideoLivingPage(boolean audioOnly);

    Class<? extends Activity> getActivityForChat();
}
