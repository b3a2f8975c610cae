/*
 * Plays voice messages one at a time through a process-wide instance. It tracks the message being
 * played, a playing flag and a map of message UUIDs to ids. startPlayAudio stops any active
 * playback, marks an incoming message read in the database, then plays the message's local source
 * file through AudioUtils. The start, stop and progress callbacks it wires reset the message's
 * progress extra, send a local broadcast and forward events to the single OnAudioPlayCallback. A
 * progress value of 1 or more calls stopPlay. stopPlayingDeletedAudio stops the current message
 * without notifying the UI.
 */
package me.torrenor.mobilecg.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.FileHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.listener.OnAudioPlayCallback;
import me.torrenor.mobilecg.model.DuduMessageExtra;
import me.torrenor.mobilecg.util.interfaces.IAudioMessagePlayUtils;
import me.torrenor.mobilecg.util.interfaces.IAudioUtils;
import me.torrenor.mobilecg.util.interfaces.IFile;

public class AudioMessagePlayUtils implements IAudioMessagePlayUtils {
    Context context;
    IFile fileUtils;
    IFileHandler fileHandler;
    IAudioUtils audioUtils;
    IDBHandler dbHandler;
    IConfig config;
    /**
     * Set in playAudioFile and never cleared by stopPlay, so isSame, restart and getPlayingMessage
     * still see the last message after playback ends.
     */
    private DuduMessage playingMessage = null;
    /**
     * Only one UI callback is kept: each startPlayAudio replaces it, and stopPlayingDeletedAudio
     * sets it to null.
     */
    private OnAudioPlayCallback callback;
    /**
     * Set true by startPlayAudio and playStarted; set false by stopPlay and by the player's
     * playStopped callback.
     */
    private Boolean isPlaying = false;
    /**
     * Guards only the progress callback invocation.
     */
    private final Object lockPlay = new Object();
    /**
     * Maps message UUID to message id. startPlayAudio adds an entry, removeAudioMessage removes
     * one, and stopPlay clears them all, which isEmpty reflects.
     */
    private Map<String, Long> audioMessages = new HashMap<String, Long>();

    private AudioMessagePlayUtils(Context context) {
        // Only the application context is kept, so the shared instance never holds on to an
        // Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Unlocked fast path; the first caller goes through the synchronized newInstance_, which
     * checks again before creating.
     */
    public static AudioMessagePlayUtils getInstance_(Context context) {
        if (instance_ == null) {
            return newInstance_(context);
        } else {
            return instance_;
        }
    }

    public static synchronized AudioMessagePlayUtils newInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new AudioMessagePlayUtils(context.getApplicationContext());
            // Dependencies are wired right after construction: dbHandler here, the config, file
            // and audio helpers in init.
            instance_.init_();
        }

        return instance_;
    }

    private void init_() {
        dbHandler = DBHandler.getInstance_(this.context);
        this.init();
    }

    void init() {
        this.config = ConfigHandler.getInstance_(this.context);
        this.fileUtils = FileUtils.getInstance_(this.context);
        this.fileHandler = FileHandler.getInstance_(this.context);
        this.audioUtils = AudioUtils.getInstance_(this.context);

    }

    @Override
    public boolean isPlaying() {
        return isPlaying;
    }

    @Override
    public void removeAudioMessage(DuduMessage data) {
        audioMessages.remove(data.getMsgUUID());
    }

    @Override
    public boolean isEmpty() {
        return audioMessages.isEmpty();
    }

    @Override
    public void startPlayAudio(DuduMessage message, OnAudioPlayCallback callback) {
        // An active playback is stopped first, which also clears audioMessages, before the new
        // message takes over.
        if (isPlaying) {
            stopPlay();
        }
        isPlaying = true;
        this.callback = callback;
        audioMessages.put(message.getMsgUUID(), message.getMsgId());
        // setAudioRead may call callback.updateUi, so the callback is assigned above before this
        // runs.
        setAudioRead(message);
        playAudioMessage(message);
    }

    private void playAudioMessage(DuduMessage message) {
        DuduMessageExtra extra = message.getExtra();
        if (null == extra) {
            extra = new DuduMessageExtra();
        }
        // Playback needs a non-null source path that exists on disk; otherwise the callback is
        // told playStopped right away.
        if (extra.getSrcFile() != null && fileUtils.isFileExists(extra.getSrcFile())) {
            playAudioFile(message, extra.getSrcFile());
        } else {
            Utils.debug("AudioMessagePlayUtils playAudioMessage file is not exist");
            if (null != callback) {
                callback.playStopped(message);
            }
        }
    }

    private void playAudioFile(final DuduMessage data, String filePath) {
        // Recorded before playback begins so stopPlayingDeletedAudio and isSame can match against
        // it.
        playingMessage = data;
        audioUtils.play(filePath, data.getPid(), new AudioUtils.PlayStatusCallBack() {
            @Override
            public void playStopped() {
                sendBroadcastPlayVoice(false);
                Utils.debug("PlayUI stoped");
                // The message's progress extra is reset to 0 on both start and stop.
                changeProgress(data, 0);
                isPlaying = false;
                if (null != callback) {
                    callback.playStopped(data);
                }
            }

            @Override
            public void playStarted() {
                sendBroadcastPlayVoice(true);
                isPlaying = true;
                changeProgress(data, 0);
                if (null != callback) {
                    callback.playStarted(data);
                }
            }
        });
        // Replaced on each playback. It reports 0 once isPlaying is false, and any progress of 1
        // or more calls stopPlay.
        audioUtils.setPlayProgressCallback((progress, msgPid) -> {
            if (null != callback) {
                synchronized (lockPlay) {
                    callback.onProgress(data, isPlaying ? progress : 0);
                }
            }
            if (progress >= 1) {
                stopPlay();
            }
        });
    }

    private void sendBroadcastPlayVoice(boolean isPlay) {
        // A local broadcast whose boolean extra is_playing is true on start and false on stop.
        Intent intent = new Intent("me.torrenor.open_voice_play");
        intent.putExtra("is_playing", isPlay);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void stopPlay() {
        // Local state is cleared before AudioUtils is asked to stop.
        isPlaying = false;
        audioMessages.clear();
        audioUtils.stopPlay(null);
    }

    @Override
    public void stopPlayingDeletedAudio(String msgUUID) {
        // Returns early unless a message is recorded and currently playing; only an exact UUID
        // match stops it.
        if (msgUUID == null) {
            return;
        }
        if (playingMessage == null) {
            return;
        }
        if (!isPlaying()) {
            return;
        }
        if (msgUUID.equals(playingMessage.getMsgUUID())) {//当前正在播放语音被删除
            // The callback is dropped before stopping, so the UI is not told about the stop of a
            // message it no longer shows.
            callback = null;//清除UI播放回调
            stopPlay();
        }
    }

    void setAudioRead(DuduMessage message) {
        if (null == message) {
            return;
        }
        String sender = message.getSender();
        // Messages sent by the current user, whose sender equals the configured uid, are never
        // marked read.
        if (sender.equals(config.getUid())) {
            return;
        }
        DuduMessageExtra extra = message.getExtra();
        if (null == extra) {
            extra = new DuduMessageExtra();
        }
        // A message already marked read is not written again, so the database update and updateUi
        // happen only on its first play.
        if ("read".equals(extra.getUnreadStaus())) {
            return;
        }
        extra.setUnreadStaus("read");
        message.setExtra(extra);
        dbHandler.updateDuduMessage(message);
        if (null != callback) {
            callback.updateUi(message);
        }
    }

    /**
     * Creates an extra when none exists, so the message always has one afterwards; the returned
     * message is the same object passed in.
     */
    private DuduMessage changeProgress(DuduMessage data, double progress) {
        DuduMessageExtra extra = data.getExtra();
        if (null == extra) {
            extra = new DuduMessageExtra();
        }
        extra.setProgress(progress);
        data.setExtra(extra);
        return data;
    }

    private static AudioMessagePlayUtils instance_;

    @Override
    public boolean isSame(DuduMessage message) {
        if (null == message) {
            return false;
        }
        if (null == playingMessage) {
            return false;
        }
        // Matching uses pid, the same value handed to the player, not the UUID.
        return message.getPid() == playingMessage.getPid();
    }

    @Override
    public void restart() {
        // Replays the last recorded message through the same file check, without touching
        // isPlaying, audioMessages or the read state.
        playAudioMessage(playingMessage);
    }

    @Override
    public DuduMessage getPlayingMessage() {
        return playingMessage;
    }
}
