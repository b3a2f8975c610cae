// Stand-in for the PNG/APNG reader library net.ellerton.japng (outside code, not available from a
// registry here), written from its callers in utilscore/apng and util/FaceUtils.
package net.ellerton.japng.chunks;

/**
 * The IHDR chunk: image size, bit depth and colour type (0 grey, 2 RGB, 3 palette, 4 grey and
 * alpha, 6 RGBA).
 */
public class PngHeader {
    public final int width;
    public final int height;
    public final int bitDepth;
    public final int colourType;

    public PngHeader(int width, int height, int bitDepth, int colourType) {
        this.width = width;
        this.height = height;
        this.bitDepth = bitDepth;
        this.colourType = colourType;
    }

    /**
     * @return this header with the size of the frame's region
     */
    public PngHeader adjustFor(PngFrameControl frame) {
        return new PngHeader(frame.width, frame.height, bitDepth, colourType);
    }

    public int getChannels() {
        switch (colourType) {
            case 2: return 3;
            case 4: return 2;
            case 6: return 4;
            default: return 1;
        }
    }

    /** Bytes of one filtered scanline, without its filter type byte. */
    public int getRowBytes() {
        return (width * getChannels() * bitDepth + 7) / 8;
    }

    /** Distance to the corresponding byte of the pixel to the left, as the filters use it. */
    public int getFilterUnit() {
        return Math.max(1, getChannels() * bitDepth / 8);
    }
}
