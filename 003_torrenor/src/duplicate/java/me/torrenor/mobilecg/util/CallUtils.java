/*
 * Starts video calls and routes between call screens. requestCall stops voice-message playback and
 * then sends a call event marked "V". The other methods ask the SDK's UI logic handler to show the
 * live, incoming or calling page, and do nothing when no handler is set. getInstance_ builds a new
 * object on every call, and each one wires its audio handler and event sender in the constructor.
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

    IAudioHandler audioHandler;
    IEventSender eventSender;
    Context context;

    private CallUtils(Context context) {
        this.context = context;
        // Runs during construction, so both dependencies are set before any public method is used.
        init_();
    }

    public static CallUtils getInstance_(Context context) {
        // Not a singleton: each call returns a fresh instance.
        return new CallUtils(context);
    }

    private void init_(){
        this.audioHandler = AudioHandler.getInstance_(context);
        init();
    }

    void init(){
        this.eventSender = EventSender.getInstance_();
    }


    public boolean requestCall(String contactId, String startFrom) {
        Utils.debugFormat("CallService startCall %d", System.currentTimeMillis());
        // Any voice-message playback is stopped before the call event is sent.
        if(audioHandler.isPlaying()){
            audioHandler.stopPlay();
        }
        eventSender.sendCallEvent(contactId, startFrom, "V");

        // Always returns true; the result of sending the event is not checked.
        return true;
    }

    public void floatVideo2Live() {
        UILogicHandler uiLogicHandler = CGSDKClientImpl.getInternalInstance().getUiLogicHandler();
        // With no UI logic handler registered, the request is silently dropped.
        if (uiLogicHandler != null) {
           uiLogicHandler.showVideoLivingPage(true);
        }
    }

    public void videoIncoming() {
        UILogicHandler uiLogicHandler = CGSDKClientImpl.getInternalInstance().getUiLogicHandler();
        if (uiLogicHandler != null) {
           uiLogicHandler.showVideoIncomingPage(false);
        }
    }

    public void requestCallFromOtherActivity(String callee) {
        UILogicHandler uiLogicHandler = CGSDKClientImpl.getInternalInstance().getUiLogicHandler();
        if (uiLogicHandler != null) {
            uiLogicHandler.showVideoCallingPage(callee);
        }
    }
}
