// Stand-in for the PNG/APNG reader library net.ellerton.japng (outside code, not available from a
// registry here), written from its callers in utilscore/apng and util/FaceUtils.
package net.ellerton.japng.argb8888;

/**
 * Pixels as 0xAARRGGBB ints, row after row. The array may be longer than width * height when it is
 * shared with a larger image.
 */
public class Argb8888Bitmap {
    public final int width;
    public final int height;
    private final int[] pixels;

    public Argb8888Bitmap(int[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    public int[] getPixelArray() {
        return pixels;
    }
}
