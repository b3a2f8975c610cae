/*
 * Host hooks for the live-show UI: opening a show for a user and orientation, playing one from a
 * play-info string, and naming its Activity class.
 */
package me.torrenor.mobilecg.sdk;

import android.app.Activity;

public interface LiveShowUILogicHandler {

    // 打开直播界面
    public void startLiveShow(String userId, int orientation);

    public void playLiveShow(String playInfo);

    // 获取直播界面activity
    Class<? extends Activity> getLiveShowActivity();
}
