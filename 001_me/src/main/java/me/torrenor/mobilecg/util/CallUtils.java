/*
 * Starts and routes video calls. requestCall stops any audio playback and then sends a call event.
 * The other methods ask the SDK's UI logic handler, when one exists, to show the live, incoming or
 * calling page. getInstance_ builds a new object on every call, and its constructor fetches the
 * audio handler and event sender.
 */
package me.torrenor.mobilecg.util;

import android.content.Context;

import me.torrenor.mobilecg.handler.AudioHandler;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.interfaces.IAudioHandler;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.sdk.UILogicHandler;
import me.torrenor.mobilecg.util.interfaces.ICallUtils;

public class CallUtils implements ICallUtils {
    Context context;

    IEventSender eventSender;

    private CallUtils(Context context) {
        this.context = context;
        init_();
    }

    public static CallUtils getInstance_(Context context) {
        return new CallUtils(context);
    }

    IAudioHandler audioHandler;

    private void init_() {
        audioHandler = AudioHandler.getInstance_(context);
        init();
    }

    void init() {
        eventSender = EventSender.getInstance_();
    }

    @Override
    public boolean requestCall(String toAccount, String sceneName) {
        Utils.debugFormat("CallService call %d", System
                .currentTimeMillis());

        // Stops any playing audio message before the call event is sent.
        if (audioHandler.isPlaying()) {
            audioHandler.stopPlay();
        }

        eventSender.sendCallEvent(toAccount, sceneName, "V");
        // The result is always true, whatever happens to the event.
        return true;
    }

    @Override
    public void floatVideo2Live() {
        UILogicHandler uiLogicHandler =CGSDKClientImpl.getInternalInstance().getUiLogicHandler();
        // Nothing is shown when the SDK has no UI logic handler.
        if (uiLogicHandler != null) {
            uiLogicHandler.showVideoLivingPage(true);
        }
    }

    @Override
    public void videoIncoming() {
        UILogicHandler uiLogicHandler = CGSDKClientImpl.getInternalInstance().getUiLogicHandler();
        if (uiLogicHandler != null) {
            uiLogicHandler.showVideoIncomingPage(false);
        }
    }

    @Override
    public void requestCallFromOtherActivity(String userId) {
        UILogicHandler mUiLogicHandler = CGSDKClientImpl
                .getInternalInstance().getUiLogicHandler();
        if(mUiLogicHandler!=null) {
            mUiLogicHandler.showVideoCallingPage(userId);
        }
    }

}
