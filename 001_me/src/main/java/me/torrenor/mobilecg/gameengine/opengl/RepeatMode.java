package me.torrenor.mobilecg.gameengine.opengl;

/**
 * Maps a running frame counter to the index of the frame to show.
 */
public interface RepeatMode {

    /**
     * @param count frames in one round
     * @param pos   frames shown so far
     * @param size  frames available
     * @return the frame index, 0 to size - 1
     */
    int getFramePos(int count, int pos, int size);
}
