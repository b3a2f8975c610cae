/*
 * Plays chat voice messages one at a time by handing playback to the shared audio-message play
 * utility and mirroring each state change into the chat adapter's play animation, always posted to
 * the UI thread. A tap on a playing message stops it, and a tap on another message stops the
 * current one and starts the new one. The play callbacks drive the rest: start switches the
 * speaker route and animates, and reaching full progress stops playback, removes the message and,
 * for received messages, asks the adapter for the next unread one after a short delay. Each
 * getInstance_ call builds a new handler with its own references to the shared helpers.
 */
package me.torrenor.mobilecg.handler;

import android.content.Context;

import me.torrenor.mobilecg.adapter.BaseChatListAdapter;
import me.torrenor.mobilecg.call.CallService;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.handler.interfaces.IAudioHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.util.FileHandler;
import me.torrenor.mobilecg.handler.interfaces.ISpeakerHandler;
import me.torrenor.mobilecg.listener.OnAudioPlayCallback;
import me.torrenor.mobilecg.net.INetHandler;
import me.torrenor.mobilecg.net.NetHandler;
import me.torrenor.mobilecg.net.NetHandlerRetryInvocationHandler;
import me.torrenor.mobilecg.util.AudioMessagePlayUtils;
import me.torrenor.mobilecg.util.AudioUtils;
import me.torrenor.mobilecg.util.FileUtils;
import me.torrenor.mobilecg.util.UiThreadExecutor;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IAudioMessagePlayUtils;
import me.torrenor.mobilecg.util.interfaces.IAudioUtils;
import me.torrenor.mobilecg.util.interfaces.IFile;

public class AudioHandler implements IAudioHandler {
    ISpeakerHandler speakerHandler;
    IDBHandler dbHandler;
    INetHandler netHandler;
    IConfig config;
    IFile fileUtils;
    IFileHandler fileHandler;
    IAudioUtils audioUtils;
    IAudioMessagePlayUtils audioMessagePlayUtils;

    private Context context;

    private AudioHandler(Context context) {
        super();
        this.context = context;
        init_();
    }

    public static AudioHandler getInstance_(Context context) {
        return new AudioHandler(context);
    }

    private void init_() {
        speakerHandler = SpeakerHandler.getInstance_(context);
        dbHandler = DBHandler.getInstance_(context);

        netHandler = NetHandler.getInstance_(context);
        // Replaces the plain net handler with the object returned by
        // NetHandlerRetryInvocationHandler, cast back to INetHandler, so later calls through
        // netHandler go via that wrapper.
        netHandler = (INetHandler) NetHandlerRetryInvocationHandler.newInstance(netHandler);

        config = ConfigHandler.getInstance_(context);

        fileUtils = FileUtils.getInstance_(context);
        fileHandler = FileHandler.getInstance_(context);
        audioUtils = AudioUtils.getInstance_(context);

        audioMessagePlayUtils = AudioMessagePlayUtils.getInstance_(context);
        speakerHandler = SpeakerHandler.getInstance_(context);
    }

    @Override
    public void playOneAudioMessage(BaseChatListAdapter adapter, DuduMessage message, boolean isMine) {
        // When something is already playing, it is stopped, dropped from the play utility and its
        // animation reset before the tapped message is considered.
        if (audioMessagePlayUtils.isPlaying()) {
            Utils.debug("playOneAudioMessage isPlaying . stopPlay");
            audioMessagePlayUtils.stopPlay();
            audioMessagePlayUtils.removeAudioMessage(message);
            stopPlayUI(adapter, message);
            // If the tapped message is the one that was playing, the tap only stops it; a
            // different message falls through and starts playing.
            if (audioMessagePlayUtils.isSame(message)) {
                return;
            }
        } else if (audioMessagePlayUtils.isSame(message)) {
            Utils.debug("playOneAudioMessage isSame . restart");
        }
        audioMessagePlayUtils.startPlayAudio(message, new OnAudioPlayCallback() {
            @Override
            public void updateUi(DuduMessage data) {

            }

            @Override
            public void playStopped(DuduMessage data) {
                Utils.debug("playOneAudioMessage startPlayAudio playStopped.");
                CallService.getInstance().voiceMessagePlayOver();
                adapter.stopPlayAudio(data.getMsgUUID());
                updateVoicePlayProgress(data, isMine, 0);
                stopPlayUI(adapter, data);
                CallService.getInstance().voiceMessagePlayOver();
            }

            @Override
            public void playStarted(DuduMessage data) {
                Utils.debug("playOneAudioMessage startPlayAudio playStarted.");
                // Passes the inverse of the configured loudspeaker setting to the speaker handler
                // before the animation starts.
                speakerHandler.changeSpeaker(!config.isLoudSpeaker());
                startPlayUI(adapter, data);
            }

            @Override
            public void onProgress(DuduMessage data, double progress) {

                updateVoicePlayProgress(data, isMine, progress);

                // Only an exact progress of 1.0 counts as finished; for example 0.999 just updates
                // progress and leaves playback and the queue untouched.
                if (progress == 1.0d) {
                    Utils.debug("playOneAudioMessage startPlayAudio progress == 1.0.");
                    stopPlayUI(adapter, data);
                    audioMessagePlayUtils.stopPlay();
                    audioMessagePlayUtils.removeAudioMessage(data);
                    // Scheduled after the message is removed, so playNextUnreadMessage can see an
                    // empty play utility and move on.
                    delayToPlayNextUnreadMessage(adapter, isMine, data.getMsgUUID());
                    CallService.getInstance().voiceMessagePlayOver();
                }
            }
        });
    }


    // runs on the UI thread after 500 ms
    void delayToPlayNextUnreadMessage(BaseChatListAdapter adapter, boolean isMine, String msgUuid) {
        UiThreadExecutor.runTask(() -> playNextUnreadMessage(adapter, isMine, msgUuid), 500L);
    }

    /**
     * Auto-advance stops for the user's own messages and while the play utility still holds a
     * message; only then is the adapter asked for the message after msgUuid.
     */
    void playNextUnreadMessage(BaseChatListAdapter adapter, boolean isMine, String msgUuid) {
        if (isMine) {
            return;
        }
        if (!audioMessagePlayUtils.isEmpty()) {
            return;
        }
        adapter.getNextUnreadMessage(msgUuid);
    }

    @Override
    public void stopPlay() {
        // Only halts playback; unlike playOneAudioMessage it neither removes the message from the
        // play utility nor resets the adapter animation.
        if (audioMessagePlayUtils.isPlaying()) {
            Utils.debug("AudioHandler stopPlay");
            audioMessagePlayUtils.stopPlay();
        }
    }

    @Override
    public void stopPlayingDeletedAudio(String msgId) {
        // Skipped when idle; the play utility decides whether msgId matches the playing message.
        if (audioMessagePlayUtils.isPlaying()) {
            audioMessagePlayUtils.stopPlayingDeletedAudio(msgId);
        }
    }

    public void updateVoicePlayProgress(DuduMessage message, boolean isMine, double progress) {
        // Posts to the UI thread, since the play callbacks may arrive on another thread.
        UiThreadExecutor.runTask(() -> updateVoicePlayProgressUi(message, isMine, progress));
    }

    void updateVoicePlayProgressUi(DuduMessage message, boolean isMine, double progress) {

    }

    /**
     * Both start and stop post to the UI thread and ask the adapter for an animated change,
     * differing only in the start flag.
     */
    public void startPlayUI(BaseChatListAdapter adapter, DuduMessage data) {
        UiThreadExecutor.runTask(() -> startPlayUiNow(adapter, data));
    }

    void startPlayUiNow(BaseChatListAdapter adapter, DuduMessage data) {
        setPlayBtnUi(adapter, data.getMsgUUID(), true, true);
    }

    public void stopPlayUI(BaseChatListAdapter adapter, DuduMessage data) {
        UiThreadExecutor.runTask(() -> stopPlayUiNow(adapter, data));
    }

    void stopPlayUiNow(BaseChatListAdapter adapter, DuduMessage data) {
        setPlayBtnUi(adapter, data.getMsgUUID(), false, true);
    }

    private void setPlayBtnUi(BaseChatListAdapter adapter, String uuid, boolean isStart, boolean needAnim) {
        adapter.setAudioAnimation(uuid, isStart, needAnim);
    }

    @Override
    public boolean isPlaying() {
        return audioMessagePlayUtils.isPlaying();
    }

}
