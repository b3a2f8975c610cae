/*
 * Plays one voice message at a time through the audio utility and keeps its state in a
 * process-wide singleton: the playing message, the caller's callback, a playing flag and a map
 * from started message UUIDs to message ids. Starting playback stops any current one and marks the
 * message read in the database when someone else sent it. It then plays the message's local source
 * file, or reports stopped if that file is missing. Start and stop send a local broadcast, and
 * reaching full progress stops playback, which also clears the map.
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
import me.torrenor.mobilecg.util.FileHandler;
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

    IFileHandler fileHandler;
    IFile fileUtils;
    IDBHandler dbHandler;
    IAudioUtils audioUtils;
    IConfig config;

    private DuduMessage playingMessage = null;
    private OnAudioPlayCallback callback;
    private Boolean isPlaying = false;
    private final Object lockPlay = new Object();
    private Map<String, Long> audioMessages = new HashMap<>();
    private static AudioMessagePlayUtils instance_;

    private AudioMessagePlayUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The unsynchronized null check is a fast path. Creation goes through the synchronized
     * newInstance_, which checks again so that only one instance is made and initialised.
     */
    public static AudioMessagePlayUtils getInstance_(Context context) {
        if (instance_ == null) {
            return newInstance_(context);
        }
        return instance_;
    }

    public static synchronized AudioMessagePlayUtils newInstance_(Context context) {
        if (instance_ == null) {
            // The application context is kept rather than the caller's, so the singleton holds no
            // Activity.
            instance_ = new AudioMessagePlayUtils(context.getApplicationContext());
            instance_.init_();
        }
        return instance_;
    }

    @SuppressWarnings({"unchecked"})
    private void init_() {
        dbHandler = DBHandler.getInstance_(context);
        init();
    }

    void init() {
        config = ConfigHandler.getInstance_(context);
        fileUtils = FileUtils.getInstance_(context);
        fileHandler = FileHandler.getInstance_(context);
        audioUtils = AudioUtils.getInstance_(context);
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
    public void startPlayAudio(final DuduMessage message, final OnAudioPlayCallback callback) {
        if (isPlaying) {
            stopPlay();
        }
        // The flag is set before playback begins; playStarted and playStopped from the audio
        // utility update it afterwards.
        isPlaying = true;
        this.callback = callback;
        // Each started message is recorded by UUID, so isEmpty reports whether any message has
        // been started since the last stopPlay or removal.
        audioMessages.put(message.getMsgUUID(), message.getMsgId());
        setAudioRead(message);
        playAudioMessage(message);
    }

    private void playAudioMessage(DuduMessage message) {
        DuduMessageExtra extra = message.getExtra();
        if (null == extra) extra = new DuduMessageExtra();
        // A missing extra is replaced by an empty one only so the path can be read. Without an
        // existing source file the callback gets playStopped at once and nothing plays.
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
        // The message is recorded before play so isSame, restart and stopPlayingDeletedAudio can
        // refer to it.
        this.playingMessage = data;

        audioUtils.play(filePath, data.getPid(), new AudioUtils.PlayStatusCallBack() {
            @Override
            public void playStopped() {
                sendBroadcastPlayVoice(false);
                Utils.debug("PlayUI stoped");
                changeProgress(data, 0);
                isPlaying = false;
                if (null != callback) callback.playStopped(data);
            }

            @Override
            public void playStarted() {
                sendBroadcastPlayVoice(true);
                isPlaying = true;
                changeProgress(data, 0);
                if (null != callback) callback.playStarted(data);
            }

        });
        // A progress value of 1 or more ends playback through stopPlay. While the flag is false,
        // the callback receives 0 instead of the reported value.
        audioUtils.setPlayProgressCallback((progress, msgPid) -> {
            if (null != callback)
            synchronized (lockPlay) {
                callback.onProgress(data, isPlaying ? progress : 0);
            }
            if (progress >= 1) {
                stopPlay();
            }
        });
    }

    private void sendBroadcastPlayVoice(boolean start) {
        Intent intent = new Intent("me.torrenor.open_voice_play");
        intent.putExtra("is_playing", start);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void stopPlay() {
        isPlaying = false;
        audioMessages.clear();
        audioUtils.stopPlay(null);
    }

    @Override
    public void stopPlayingDeletedAudio(String delMsuuid) {
        if (delMsuuid == null) return;
        if (playingMessage == null) return;
        if (!isPlaying()) return;
        if (delMsuuid.equals(playingMessage.getMsgUUID())) {
            // The callback is cleared first so the listener for the deleted message gets no
            // further notifications from this playback.
            callback = null;
            stopPlay();
        }
    }

    /**
     * 设置已读
     *
     * @param data 消息
     */
    void setAudioRead(DuduMessage data) {
        if (null == data) return;
        String sender = data.getSender();
        // Messages sent by the current user are never marked, and a message already marked read is
        // not written to the database again.
        if (sender.equals(config.getUid())) return;
        DuduMessageExtra extra = data.getExtra();
        if (null == extra) extra = new DuduMessageExtra();
        if ("read".equals(extra.getUnreadStaus()))
            return;
        extra.setUnreadStaus("read");
        data.setExtra(extra);
        dbHandler.updateDuduMessage(data);
        if (null != callback) callback.updateUi(data);
    }

    /**
     * Changes only the progress held in the message's extra in memory; nothing is saved to the
     * database here.
     */
    private DuduMessage changeProgress(DuduMessage data, double progress) {
        DuduMessageExtra extra = data.getExtra();
        if (null == extra) extra = new DuduMessageExtra();
        extra.setProgress(progress);
        data.setExtra(extra);
        return data;
    }

    @Override
    public boolean isSame(DuduMessage message) {
        if (null == message) return false;
        if (null == playingMessage) return false;
        // Messages are matched by pid, not by UUID.
        return message.getPid() == playingMessage.getPid();
    }

    @Override
    public void restart() {
        // Replays the last message whose source file was found and played, since playingMessage is
        // set only on that path.
        playAudioMessage(playingMessage);
    }

    @Override
    public DuduMessage getPlayingMessage() {
        return playingMessage;
    }
}
