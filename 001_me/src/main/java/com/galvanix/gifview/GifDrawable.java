/*
 * Decodes a whole GIF stream in the constructor into a list of fully composed bitmaps and then
 * plays them back as a Drawable. The constructor buffers the bytes, and decode walks the blocks
 * with u8, u16, subBlocks and colorTable over the shared buf and pos. Each image is expanded by
 * lzw, painted onto one canvas array that carries over between frames, and turned into a bitmap by
 * addFrame. The running totals from addFrame are what draw uses to choose a frame. buf is valid
 * only during construction and is dropped afterwards.
 */
package com.galvanix.gifview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An animated GIF: the whole stream is decoded up front (LZW, interlace, transparency and frame
 * disposal) into composed frames, each scaled to the given width. getFrame wraps around, so a
 * caller can step frame numbers forever. Drawn on its own it shows the frame due at the current
 * time and schedules itself for the next one.
 */
public class GifDrawable extends Drawable implements Runnable {

    /**
     * Never empty once the constructor returns, because it throws otherwise; getIntrinsicWidth,
     * getIntrinsicHeight and draw read frames.get(0) without checking.
     */
    private final List<GifFrame> frames = new ArrayList<>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final String name;
    /**
     * Sum of all frame delays, where a delay of 0 counts as 100 ms, the same default frameDelay
     * uses, so draw's walk over the frames ends inside this total.
     */
    private int totalDuration;
    /**
     * Sum of rowBytes times height over the final (scaled) bitmaps, so it gives the memory
     * actually held rather than the GIF's own size.
     */
    private int byteSize;

    // Decoder state over the bytes of the stream.
    private byte[] buf;
    /**
     * Read position in buf, moved forward by every reader; decode sets it to 6 to step past the
     * six-byte signature and version.
     */
    private int pos;

    /**
     * Reads and closes the stream. width is the target frame width in pixels (the height keeps the
     * aspect ratio); 0 or less keeps the GIF's own size.
     */
    public GifDrawable(InputStream in, String name, int width) throws IOException {
        this.name = name;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            // The stream is read to its end before decoding because the decoder jumps over whole
            // sub-block runs by index.
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            buf = out.toByteArray();
        } finally {
            in.close();
        }
        decode(width);
        // Releases the raw bytes once decoding is done; only the bitmaps stay in memory.
        buf = null;
        if (frames.isEmpty()) {
            throw new IOException("no GIF frames in " + name);
        }
    }

    /**
     * Frame index wraps around the frame count.
     */
    public GifFrame getFrame(int index) {
        if (frames.isEmpty()) {
            return null;
        }
        // The index is taken modulo the frame count, so a caller can keep counting; for example,
        // with 3 frames, index 7 gives frame 1.
        return frames.get(Math.abs(index % frames.size()));
    }

    /**
     * Bytes held by all frame bitmaps.
     */
    public int getSize() {
        return byteSize;
    }

    @Override
    public int getIntrinsicWidth() {
        return frames.get(0).image.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return frames.get(0).image.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // The animation loops: the current time modulo the total length is the position in the
        // loop. With delays 100, 200 and 100 (total 400), an uptime of 1250 gives t = 250.
        int t = totalDuration > 0 ? (int) (now % totalDuration) : 0;
        int index = 0;
        int end = frameDelay(0);
        // The loop advances while the frame ends at or before t. For t = 250, frame 0 ends at 100,
        // so it moves to frame 1, which ends at 300 > 250 and stops there. The size guard keeps
        // the last frame if the delays run out.
        while (end <= t && index < frames.size() - 1) {
            index++;
            end += frameDelay(index);
        }
        Rect bounds = getBounds();
        canvas.drawBitmap(frames.get(index).image, null, bounds, paint);
        if (frames.size() > 1) {
            // Drops any pending callback first, so only one redraw is ever queued. The next one
            // fires when the current frame ends, which is 50 ms later in the example.
            unscheduleSelf(this);
            scheduleSelf(this, now + (end - t));
        }
    }

    private int frameDelay(int index) {
        int d = frames.get(index).delay;
        return d > 0 ? d : 100;
    }

    @Override
    public void run() {
        // Called by the scheduled callback; invalidating makes the view call draw again, and draw
        // picks the frame for the new time.
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Frames can keep transparent pixels, because disposal 2 clears to 0 and transparent
        // indices are skipped.
        return PixelFormat.TRANSLUCENT;
    }

    // ---- GIF decoding ----

    private int u8() throws IOException {
        if (pos >= buf.length) {
            throw new IOException("GIF truncated: " + name);
        }
        // Every read goes through this bounds check, so a short stream throws IOException instead
        // of overrunning the array.
        return buf[pos++] & 0xff;
    }

    private int u16() throws IOException {
        // Little-endian: Java evaluates operands left to right, so the first byte read becomes the
        // low byte.
        return u8() | (u8() << 8);
    }

    private int[] colorTable(int entries) throws IOException {
        int[] table = new int[entries];
        for (int i = 0; i < entries; i++) {
            // Each entry is an R, G, B byte triple, read in that order by left-to-right
            // evaluation, with alpha forced to opaque.
            table[i] = 0xff000000 | (u8() << 16) | (u8() << 8) | u8();
        }
        return table;
    }

    private byte[] subBlocks() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int len;
        // A run of length-prefixed chunks that ends with a zero-length chunk; the chunks are
        // joined into one array.
        while ((len = u8()) > 0) {
            if (pos + len > buf.length) {
                throw new IOException("GIF truncated: " + name);
            }
            out.write(buf, pos, len);
            pos += len;
        }
        return out.toByteArray();
    }

    private void decode(int width) throws IOException {
        if (buf.length < 13 || buf[0] != 'G' || buf[1] != 'I' || buf[2] != 'F') {
            throw new IOException("not a GIF: " + name);
        }
        pos = 6;
        int sw = u16();
        int sh = u16();
        int packed = u8();
        pos += 2; // background index, aspect ratio
        // The low three bits n give 2^(n+1) entries; for example, 7 gives 256. The table is read
        // here because it comes right after the screen descriptor.
        int[] globalTable = (packed & 0x80) != 0 ? colorTable(2 << (packed & 7)) : null;
        if (sw <= 0 || sh <= 0) {
            throw new IOException("bad GIF size: " + name);
        }
        int[] canvas = new int[sw * sh];
        int[] saved = null;
        // Graphic Control Extension values wait here until the next image uses them; they are
        // reset after every image, so each extension applies to one image only.
        int delay = 0, disposal = 0, transIndex = -1;
        int prevDisposal = 0, pl = 0, pt = 0, pw = 0, ph = 0;

        while (pos < buf.length) {
            int block = u8();
            // 0x3B is the trailer, 0x21 starts an extension and 0x2C starts an image descriptor.
            if (block == 0x3B) {
                break;
            } else if (block == 0x21) {
                int label = u8();
                if (label == 0xF9) {
                    byte[] gce = subBlocks();
                    if (gce.length >= 4) {
                        // Disposal is bits 2 to 4 of the packed byte and the transparency flag is
                        // bit 0. The delay is in hundredths of a second, so a field of 5 becomes
                        // 50 ms.
                        disposal = (gce[0] >> 2) & 7;
                        transIndex = (gce[0] & 1) != 0 ? gce[3] & 0xff : -1;
                        delay = ((gce[1] & 0xff) | ((gce[2] & 0xff) << 8)) * 10;
                    }
                } else {
                    subBlocks();
                }
            } else if (block == 0x2C) {
                int left = u16(), top = u16(), w = u16(), h = u16();
                int ip = u8();
                // A local color table, when the packed byte says one is present, overrides the
                // global one for this image only.
                int[] table = (ip & 0x80) != 0 ? colorTable(2 << (ip & 7)) : globalTable;
                boolean interlaced = (ip & 0x40) != 0;
                int minCodeSize = u8();
                byte[] indices = lzw(subBlocks(), minCodeSize, w * h);

                // Undo the previous frame as its disposal asks, before this frame is drawn.
                if (prevDisposal == 2) {
                    fill(canvas, sw, sh, pl, pt, pw, ph);
                } else if (prevDisposal == 3 && saved != null) {
                    System.arraycopy(saved, 0, canvas, 0, canvas.length);
                }
                // The snapshot is taken after the previous frame is undone but before this one is
                // painted, so restoring it later removes exactly this frame.
                if (disposal == 3) {
                    saved = canvas.clone();
                }
                if (table != null) {
                    for (int row = 0; row < h; row++) {
                        // Rows and columns past the logical screen are skipped, as are the
                        // transparent index and indices beyond the table. This leaves the canvas
                        // unchanged there, so earlier frames show through.
                        int y = top + (interlaced ? interlacedRow(row, h) : row);
                        if (y >= sh) continue;
                        for (int col = 0; col < w; col++) {
                            int x = left + col;
                            int idx = indices[row * w + col] & 0xff;
                            if (x >= sw || idx == transIndex || idx >= table.length) continue;
                            canvas[y * sw + x] = table[idx];
                        }
                    }
                }
                // The bitmap is made from the canvas as it is now, while the canvas itself carries
                // on, so the next image is composed on top of it.
                addFrame(canvas, sw, sh, width, delay);
                prevDisposal = disposal;
                // Remembers this image's rectangle and disposal so the next image can undo it
                // first.
                pl = left; pt = top; pw = w; ph = h;
                delay = 0; disposal = 0; transIndex = -1;
            } else {
                // Unknown block: stop with the frames decoded so far.
                break;
            }
        }
    }

    private static void fill(int[] canvas, int sw, int sh, int l, int t, int w, int h) {
        for (int y = t; y < t + h && y < sh; y++) {
            for (int x = l; x < l + w && x < sw; x++) {
                canvas[y * sw + x] = 0;
            }
        }
    }

    /**
     * Maps the n-th stored row of an interlaced image to its place: rows 0,8,16.. come first,
     * then 4,12.., then 2,6,10.., then the odd rows.
     */
    private static int interlacedRow(int n, int h) {
        // Row counts of the four passes. For h = 10 they are 2 (rows 0 and 8), 1 (row 4), 2 (rows
        // 2 and 6), and the remaining 5 odd rows; stored row 3 maps to row 2.
        int pass1 = (h + 7) / 8, pass2 = (h + 3) / 8, pass3 = (h + 1) / 4;
        if (n < pass1) return n * 8;
        n -= pass1;
        if (n < pass2) return 4 + n * 8;
        n -= pass2;
        if (n < pass3) return 2 + n * 4;
        return 1 + (n - pass3) * 2;
    }

    private void addFrame(int[] canvas, int sw, int sh, int width, int delay) {
        Bitmap bitmap = Bitmap.createBitmap(canvas, sw, sh, Bitmap.Config.ARGB_8888);
        if (width > 0 && width != sw) {
            // Keeps the aspect ratio; for example, a 200 by 100 GIF at width 50 gives a height of
            // round(100 * 50 / 200.0) = 25, and never less than 1.
            int height = Math.max(1, Math.round(sh * width / (float) sw));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            // createScaledBitmap can return the same bitmap when no scaling happens, so the source
            // is recycled only when a new one was made.
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        frames.add(new GifFrame(bitmap, delay));
        totalDuration += delay > 0 ? delay : 100;
        byteSize += bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * Variable-length LZW decoding of one image's data into npix color indices; missing data
     * leaves the rest 0.
     */
    private static byte[] lzw(byte[] data, int minCodeSize, int npix) {
        byte[] pixels = new byte[npix];
        if (minCodeSize < 1 || minCodeSize > 11) {
            return pixels;
        }
        // Code tables are capped at 4096 entries, the 12-bit maximum. stack holds one decoded
        // string plus the extra first byte of the code-equals-next case.
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        // For minCodeSize 2, clear is 4, end-of-information is 5, the first new code is 6, and
        // codes start at 3 bits.
        int clear = 1 << minCodeSize, eoi = clear + 1;
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        int codeSize = minCodeSize + 1, codeMask = (1 << codeSize) - 1, next = clear + 2;
        int old = -1, first = 0, datum = 0, bits = 0, p = 0, pi = 0;
        while (pi < npix) {
            while (bits < codeSize) {
                if (p >= data.length) {
                    return pixels;
                }
                // Codes are packed least-significant bit first, so new bytes are added above the
                // bits still waiting in datum.
                datum |= (data[p++] & 0xff) << bits;
                bits += 8;
            }
            int code = datum & codeMask;
            datum >>>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                codeMask = (1 << codeSize) - 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == eoi) {
                break;
            }
            // The first code after a clear must be a literal; it is written directly and becomes
            // the previous code.
            if (old == -1) {
                if (code >= clear) {
                    break;
                }
                pixels[pi++] = suffix[code];
                old = first = code;
                continue;
            }
            if (code > next) {
                break;
            }
            int inCode = code, sp = 0;
            // A code that is not in the table yet stands for the previous string plus that
            // string's own first byte.
            if (code == next) {
                stack[sp++] = (byte) first;
                code = old;
            }
            // Follows the prefix chain back to a literal, pushing suffixes; the stack reverses
            // them into the right order.
            while (code >= clear) {
                stack[sp++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[sp++] = (byte) first;
            if (next < 4096) {
                prefix[next] = (short) old;
                suffix[next] = (byte) first;
                next++;
                // The code width grows by one bit when next reaches a power of two; for example,
                // with 3-bit codes, next reaching 8 switches to 4 bits. It stops at 12 bits.
                if ((next & codeMask) == 0 && next < 4096) {
                    codeSize++;
                    codeMask = (1 << codeSize) - 1;
                }
            }
            old = inCode;
            // Output stops at npix even if the string is longer, so corrupt data cannot write past
            // the pixel array.
            while (sp > 0 && pi < npix) {
                pixels[pi++] = stack[--sp];
            }
        }
        return pixels;
    }
}
