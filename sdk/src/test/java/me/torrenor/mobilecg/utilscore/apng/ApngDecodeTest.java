/*
 * Builds a two-frame 4x4 RGBA APNG in memory and decodes it with the decoder from
 * PngAndroid.createFrameDecoder, checking each frame's index, delay and pixels. twoFrames() writes
 * the PNG signature and the IHDR, acTL, fcTL, IDAT, fcTL, fdAT and IEND chunks through chunk(),
 * which adds the length and CRC-32, while image() makes the filtered, deflated pixel data.
 * firstFrame() and twoFrames() are public so ApngPlayViewTest can play the same file and expect
 * the same colours.
 */
package me.torrenor.mobilecg.utilscore.apng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * A 2-frame 4x4 RGBA APNG made here, decoded frame by frame as ApngPlayView does it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApngDecodeTest {
    /**
     * ARGB ints in the form Bitmap.getPixels returns: opaque blue, and fully transparent.
     */
    private static final int BLUE = 0xff0000ff, CLEAR = 0x00000000;

    @Test
    public void decodesBothFramesThroughTheComposer() throws Exception {
        int[] first = firstFrame();
        byte[] apng = twoFrames();
        final List<int[]> frames = new ArrayList<>();
        final List<Integer> durations = new ArrayList<>();
        PngFrameReadHelper.FrameDecoder decoder = PngAndroid.createFrameDecoder(RuntimeEnvironment.getApplication(),
                new ByteArrayInputStream(apng), new ApngFrameCallback() {
                    @Override
                    public void onFrameDecoded(int frameIndex, int duration, Bitmap frameBitmap, int totalFrames) {
                        // Frames arrive in order: each index equals the number already seen.
                        assertEquals(frames.size(), frameIndex);
                        assertEquals(2, totalFrames);
                        int[] pixels = new int[16];
                        // A stride of 4 copies the 4x4 bitmap row by row, image pixel (x,y)
                        // landing at index y*4+x.
                        frameBitmap.getPixels(pixels, 0, 4, 0, 0, 4, 4);
                        frames.add(pixels);
                        durations.add(duration);
                    }
                });
        // fetchNextFrame returns false while work remains: the first call delivers frame 0, and by
        // the third, which returns true, frame 1 has come as well; the second call is not checked
        // for a frame.
        assertFalse(decoder.fetchNextFrame());
        assertEquals(1, frames.size());
        assertFalse(decoder.fetchNextFrame());
        assertTrue(decoder.fetchNextFrame());

        assertEquals(2, frames.size());
        // The fcTL delays 10/100 s and 20/100 s arrive in milliseconds: 10*1000/100 = 100 and
        // 20*1000/100 = 200.
        assertEquals(100, (int) durations.get(0));
        assertEquals(200, (int) durations.get(1));
        assertArrayEquals(first, frames.get(0));
        // Frame 1 is frame 0 with the 2x2 region at (1,1) blended over it: its blue diagonal lands
        // on image pixels (1,1) and (2,2), indexes 5 and 10, and its clear pixels leave frame 0
        // showing.
        int[] second = first.clone();
        second[5] = BLUE;
        second[10] = BLUE;
        assertArrayEquals(second, frames.get(1));
    }

    /** Frame 0: the whole image in opaque colours that differ by pixel. */
    public static int[] firstFrame() {
        int[] first = new int[16];
        for (int i = 0; i < 16; i++) {
            // Red rises with the column, green with the row and blue with the index; pixel 5 (x 1,
            // y 1) is red 70, green 50, blue 65, 0xff463241. Each channel stays below 256 (at most
            // 210, 150, 195).
            first[i] = 0xff000000 | (i % 4) * 70 << 16 | (i / 4) * 50 << 8 | i * 13;
        }
        return first;
    }

    /**
     * The 2-frame APNG: frame 0 is firstFrame(), delay 10/100 s, dispose none, blend source; frame 1 a 2x2 region at
     * (1,1), blue on its diagonal and clear elsewhere, blended over, delay 20/100 s.
     */
    public static byte[] twoFrames() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        // IHDR: width 4, height 4, bit depth 8, colour type 6 (RGBA), then compression, filter and
        // interlace method 0.
        chunk(png, "IHDR", ints(4, 4), 8, 6, 0, 0, 0);
        // acTL: 2 frames, and 0 plays, which APNG reads as looping forever.
        chunk(png, "acTL", ints(2, 0));
        // fcTL of frame 0: sequence 0, size 4x4 at (0,0), delay 10/100, dispose op 0 (none), blend
        // op 0 (source).
        chunk(png, "fcTL", ints(0, 4, 4, 0, 0), 0, 10, 0, 100, 0, 0);
        // Because an fcTL precedes it, the default image in IDAT is also frame 0.
        chunk(png, "IDAT", image(4, 4, firstFrame()));
        // frame 1: a 2x2 region at (1,1), blue on its diagonal and clear elsewhere, blended over
        chunk(png, "fcTL", ints(1, 2, 2, 1, 1), 0, 20, 0, 0, 0, 1);
        ByteArrayOutputStream fdat = new ByteArrayOutputStream();
        // fdAT data opens with its sequence number: 2, following the second fcTL's 1, as the
        // numbering runs across both chunk types.
        fdat.write(ints(2));
        // Row-major: (0,0) and (1,1) are blue, the others clear.
        fdat.write(image(2, 2, BLUE, CLEAR, CLEAR, BLUE));
        chunk(png, "fdAT", fdat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    /** Deflated scanlines, each row with another filter type (Sub, Up, Average, Paeth, None). */
    private static byte[] image(int width, int height, int... argb) {
        int stride = width * 4;
        // Each row of stride bytes is led by one filter-type byte: a 4x4 image gives 4 * (16 + 1)
        // = 68 raw bytes.
        byte[] raw = new byte[height * (stride + 1)];
        // All zeros, which PNG uses as the row above the first.
        byte[] previous = new byte[stride];
        for (int y = 0; y < height; y++) {
            byte[] row = new byte[stride];
            for (int x = 0; x < width; x++) {
                int p = argb[y * width + x];
                // Bytes go in PNG order R, G, B, A; each cast keeps only the low 8 bits of the
                // shifted ARGB int.
                row[x * 4] = (byte) (p >> 16);
                row[x * 4 + 1] = (byte) (p >> 8);
                row[x * 4 + 2] = (byte) p;
                row[x * 4 + 3] = (byte) (p >>> 24);
            }
            // Rows 0 to 3 get filter types 1 to 4 (Sub, Up, Average, Paeth); a fifth row would get
            // 0 (None).
            int type = (y + 1) % 5;
            raw[y * (stride + 1)] = (byte) type;
            for (int i = 0; i < stride; i++) {
                // a is the byte one pixel (4 bytes) to the left, b the one above, c above-left;
                // left of the image they count as 0, as PNG requires.
                int a = i >= 4 ? row[i - 4] & 0xff : 0, b = previous[i] & 0xff, c = i >= 4 ? previous[i - 4] & 0xff : 0;
                int p = a + b - c, pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
                // Indexed by filter type: 0 None, 1 Sub gives a, 2 Up gives b, 3 Average gives
                // floor((a+b)/2), 4 Paeth gives whichever of a, b, c is nearest a+b-c, ties going
                // to a, then b.
                int[] predictors = {0, a, b, (a + b) / 2, pa <= pb && pa <= pc ? a : pb <= pc ? b : c};
                // The difference wraps modulo 256 in the byte cast; the decoder undoes it by
                // adding the same predictor back.
                raw[y * (stride + 1) + 1 + i] = (byte) (row[i] - predictors[type]);
            }
            // The unfiltered row, not the filtered bytes, predicts the next row.
            previous = row;
        }
        // A default Deflater writes the zlib wrapper that IDAT and fdAT data carry.
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] out = new byte[raw.length + 64];
        // A single call takes the whole output: even uncompressed blocks add only a few bytes,
        // well within the 64 spare, and n is the length produced.
        int n = deflater.deflate(out);
        deflater.end();
        return Arrays.copyOf(out, n);
    }

    private static byte[] ints(int... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : values) {
            // Big-endian 4-byte ints, the byte order PNG uses.
            out.writeInt(v);
        }
        return bytes.toByteArray();
    }

    /** Writes a chunk of data followed by the given single bytes. */
    private static void chunk(ByteArrayOutputStream png, String type, byte[] data, int... more) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The CRC covers the type and the data but not the length, so the type is put into the
        // same buffer.
        body.write(type.getBytes("US-ASCII"));
        body.write(data);
        for (int b : more) {
            body.write(b);
        }
        byte[] bytes = body.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(bytes);
        DataOutputStream out = new DataOutputStream(png);
        // The length counts only the data and extra bytes: the total minus the 4-byte type.
        out.writeInt(bytes.length - 4);
        out.write(bytes);
        // The low 32 bits of the CRC-32, written big-endian like every PNG integer.
        out.writeInt((int) crc.getValue());
    }
}
