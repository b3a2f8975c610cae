// Stand-in for the PNG/APNG reader library net.ellerton.japng (outside code, not available from a
// registry here), written from its callers in utilscore/apng and util/FaceUtils.
package net.ellerton.japng.chunks;

/**
 * The fcTL chunk: a frame's region, delay, dispose op (0 none, 1 background, 2 previous) and blend
 * op (0 source, 1 over).
 */
public class PngFrameControl {
    public final int width;
    public final int height;
    public final int xOffset;
    public final int yOffset;
    public final int disposeOp;
    public final int blendOp;
    private final int delayNumerator;
    private final int delayDenominator;

    public PngFrameControl(int width, int height, int xOffset, int yOffset, int delayNumerator,
                           int delayDenominator, int disposeOp, int blendOp) {
        this.width = width;
        this.height = height;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.delayNumerator = delayNumerator;
        this.delayDenominator = delayDenominator;
        this.disposeOp = disposeOp;
        this.blendOp = blendOp;
    }

    public int getDelayMilliseconds() {
        // A denominator of 0 means hundredths of a second.
        return delayNumerator * 1000 / (delayDenominator == 0 ? 100 : delayDenominator);
    }
}
