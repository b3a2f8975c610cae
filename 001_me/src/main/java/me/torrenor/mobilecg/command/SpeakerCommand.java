/*
 * Decides whether call audio goes to the earpiece or the speaker and applies the choice through
 * the VoIP manager. A caller builds it with getInstance_, sets isPickup, then calls execute. A
 * plugged-in wired headset always selects earpiece mode; without one, the pickup flag decides. The
 * time the switch took is logged.
 */
package me.torrenor.mobilecg.command;

import android.content.Context;
import android.media.AudioManager;

import me.torrenor.mobilecg.command.interfaces.Command;
import me.torrenor.mobilecg.handler.VoipAndroidManager;
import me.torrenor.mobilecg.handler.interfaces.IVoipAndroidManager;
import me.torrenor.mobilecg.util.Utils;

/**
 * 切换音频通道命令.
 */
public class SpeakerCommand implements Command {

    AudioManager audioManager;

    IVoipAndroidManager voipAndroidManager;

    /**
     * 设备是否被拿起来了.
     */
    boolean isPickup;

    private Context context;

    /**
     * Fetches the AudioManager and the VoIP manager once, so each command uses the same instances
     * for its run.
     */
    private SpeakerCommand(Context context) {
        this.context = context;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        voipAndroidManager = VoipAndroidManager.getInstance_(this.context);
    }

    /**
     * Makes a new command on every call, so the isPickup flag is never shared between callers.
     */
    public static SpeakerCommand getInstance_(Context context) {
        return new SpeakerCommand(context);
    }

    /**
     * Returns this for chaining, for example getInstance_(context).setIsPickup(true).execute().
     */
    public SpeakerCommand setIsPickup(boolean isPickup) {
        this.isPickup = isPickup;
        return this;
    }

    @Override
    public void execute() {
        doChangeSpeaker(isPickup);
    }

    private void doChangeSpeaker(boolean isPickup) {
        Utils.debug("ChangeSpeaker start");
        long s1 = System.currentTimeMillis();
        boolean isEarpiece = isEarPiece(isPickup);
        voipAndroidManager.setUseEarpiece(isEarpiece);
        Utils.debug("ChangeSpeaker " + (System.currentTimeMillis() - s1) + " isPickup: " + isPickup + " earpiece: " + isEarpiece);
    }

    /**
     * For example, with a headset plugged in the result is true. With no headset and isPickup
     * false the result is false, which selects the speaker.
     */
    private boolean isEarPiece(boolean isPickup) {
        if (isEarphoneOn()) {
            return true;
        } else {
            return isPickup;
        }
    }

    public boolean isEarphoneOn() {
        // Reads only AudioManager's wired-headset flag.
        return audioManager.isWiredHeadsetOn();
    }
}
