// Stand-in for the PNG/APNG reader library net.ellerton.japng (outside code, not available from a
// registry here), written from its callers in utilscore/apng and util/FaceUtils.
package net.ellerton.japng.chunks;

/**
 * The acTL chunk. A still PNG is read as one frame played once.
 */
public class PngAnimationControl {
    public final int numFrames;
    /** 0 plays forever. */
    public final int numPlays;

    public PngAnimationControl(int numFrames, int numPlays) {
        this.numFrames = numFrames;
        this.numPlays = numPlays;
    }
}
