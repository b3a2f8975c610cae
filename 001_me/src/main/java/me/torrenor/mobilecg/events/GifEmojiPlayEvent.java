/*
 * A single flag fixed at construction; receivers start or stop playback according to isPlay.
 */
package me.torrenor.mobilecg.events;

/**
 * GIF faces are to play (true) or stop (false).
 */
public class GifEmojiPlayEvent {
    private boolean play;

    public GifEmojiPlayEvent(boolean play) {
        this.play = play;
    }

    public boolean isPlay() {
        return play;
    }
}
