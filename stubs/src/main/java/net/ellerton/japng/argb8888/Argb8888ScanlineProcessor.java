// Stand-in for the PNG/APNG reader library net.ellerton.japng (outside code, not available from a
// registry here), written from its callers in utilscore/apng and util/FaceUtils.
package net.ellerton.japng.argb8888;

import net.ellerton.japng.chunks.PngHeader;

/**
 * Turns unfiltered scanlines of any colour type and bit depth into ARGB8888 pixels, using the
 * palette (PLTE) and transparency (tRNS) read so far.
 */
public class Argb8888ScanlineProcessor {
    private final PngHeader header;
    private final Argb8888Bitmap bitmap;
    private int[] palette = new int[0];
    private int[] transparent; // tRNS sample values for grey or RGB

    public Argb8888ScanlineProcessor(PngHeader header) {
        this(header, new int[header.width * header.height]);
    }

    private Argb8888ScanlineProcessor(PngHeader header, int[] pixels) {
        this.header = header;
        this.bitmap = new Argb8888Bitmap(pixels, header.width, header.height);
    }

    /**
     * @return a processor for a frame region of this image, writing into this one's pixel array
     */
    public Argb8888ScanlineProcessor cloneWithSharedBitmap(PngHeader frameHeader) {
        Argb8888ScanlineProcessor clone = new Argb8888ScanlineProcessor(frameHeader, bitmap.getPixelArray());
        clone.palette = palette;
        clone.transparent = transparent;
        return clone;
    }

    public Argb8888Bitmap getBitmap() {
        return bitmap;
    }

    public void processPalette(byte[] plte) {
        palette = new int[plte.length / 3];
        for (int i = 0; i < palette.length; i++) {
            palette[i] = 0xff000000 | (plte[i * 3] & 0xff) << 16 | (plte[i * 3 + 1] & 0xff) << 8 | (plte[i * 3 + 2] & 0xff);
        }
    }

    public void processTransparency(byte[] trns) {
        if (header.colourType == 3) {
            for (int i = 0; i < trns.length && i < palette.length; i++) {
                palette[i] = (trns[i] & 0xff) << 24 | (palette[i] & 0xffffff);
            }
        } else {
            transparent = new int[trns.length / 2];
            for (int i = 0; i < transparent.length; i++) {
                transparent[i] = (trns[i * 2] & 0xff) << 8 | (trns[i * 2 + 1] & 0xff);
            }
        }
    }

    /**
     * @param row unfiltered scanline bytes, starting at offset
     */
    public void processScanline(byte[] row, int offset, int y) {
        final int channels = header.getChannels();
        final int[] out = bitmap.getPixelArray();
        final int[] s = new int[channels];
        for (int x = 0; x < header.width; x++) {
            for (int c = 0; c < channels; c++) {
                s[c] = sample(row, offset, x * channels + c);
            }
            int argb;
            switch (header.colourType) {
                case 3:
                    argb = s[0] < palette.length ? palette[s[0]] : 0;
                    break;
                case 2:
                case 6:
                    argb = (channels == 4 ? to8(s[3]) : alpha(s)) << 24 | to8(s[0]) << 16 | to8(s[1]) << 8 | to8(s[2]);
                    break;
                default: // 0 grey, 4 grey and alpha
                    int g = to8(s[0]);
                    argb = (channels == 2 ? to8(s[1]) : alpha(s)) << 24 | g << 16 | g << 8 | g;
            }
            out[y * header.width + x] = argb;
        }
    }

    private int sample(byte[] row, int offset, int index) {
        int depth = header.bitDepth;
        if (depth == 16) {
            return (row[offset + index * 2] & 0xff) << 8 | (row[offset + index * 2 + 1] & 0xff);
        }
        int bit = index * depth;
        return (row[offset + bit / 8] & 0xff) >> (8 - depth - bit % 8) & ((1 << depth) - 1);
    }

    private int to8(int value) {
        int depth = header.bitDepth;
        return depth == 16 ? value >> 8 : value * 255 / ((1 << depth) - 1);
    }

    /** Opaque unless the samples equal the tRNS colour. */
    private int alpha(int[] s) {
        if (transparent == null) {
            return 255;
        }
        for (int i = 0; i < transparent.length; i++) {
            if (s[i] != transparent[i]) {
                return 255;
            }
        }
        return 0;
    }
}
