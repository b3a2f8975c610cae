/*
 * Holds one activity icon. build is a plain factory, and loadUrl passes the url to the inherited
 * load.
 */
package me.torrenor.mobilecg.views;

import android.content.Context;

/**
 * One icon of the activities done during a call, shown in the call record row of a chat.
 */
public class ChatActivityRecordView extends CGImageView {

    public ChatActivityRecordView(Context context) {
        super(context);
    }

    public static ChatActivityRecordView build(Context context) {
        return new ChatActivityRecordView(context);
    }

    public void loadUrl(String url) {
        load(url);
    }
}
