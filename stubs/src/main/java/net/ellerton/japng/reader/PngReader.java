// Stand-in for the PNG/APNG reader library net.ellerton.japng (outside code, not available from a
// registry here), written from its callers in utilscore/apng and util/FaceUtils.
package net.ellerton.japng.reader;

import android.util.Pair;

import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import net.ellerton.japng.argb8888.Argb8888Bitmap;
import net.ellerton.japng.argb8888.Argb8888ScanlineProcessor;
import net.ellerton.japng.chunks.PngAnimationControl;
import net.ellerton.japng.chunks.PngFrameControl;
import net.ellerton.japng.chunks.PngHeader;
import net.ellerton.japng.error.PngException;

/**
 * Reads a PNG or APNG one chunk at a time (the signature already consumed) and hands what it finds
 * to a {@link Processor}: the header, the animation control, then each frame, begun with its fcTL
 * and completed once its last scanline is decoded. A still PNG is handed over as one full-size
 * frame; the default image of an APNG that has no fcTL before it is skipped.
 */
public class PngReader {

    public interface Processor {
        void processHeader(PngHeader header, Argb8888ScanlineProcessor scanlineProcessor) throws PngException;

        void processAnimationControl(PngAnimationControl animationControl) throws PngException;

        Argb8888ScanlineProcessor beginFrame(PngFrameControl frameControl) throws PngException;

        void completeFrame(Argb8888Bitmap frameImage) throws PngException;
    }

    private static final int IHDR = 0x49484452, PLTE = 0x504c5445, TRNS = 0x74524e53, IDAT = 0x49444154,
            ACTL = 0x6163544c, FCTL = 0x6663544c, FDAT = 0x66644154, IEND = 0x49454e44;

    private final Processor processor;
    private PngHeader header;
    private Argb8888ScanlineProcessor scanlineProcessor;
    private boolean animated;
    private boolean seenIdat;
    private PngFrameControl frameControl; // the last fcTL, until its frame begins

    // the frame being decoded
    private Inflater inflater;
    private Argb8888ScanlineProcessor frameProcessor;
    private PngHeader frameHeader;
    private byte[] row, previousRow;
    private int rowFill, y;

    public PngReader(Processor processor) {
        this.processor = processor;
    }

    /**
     * Reads the data and CRC of one chunk whose length and type code were read already.
     * @return first: whether the image is finished (IEND); second: whether a frame was completed
     */
    public Pair<Boolean, Boolean> readChunk(PngSource source, int code, int length) throws PngException, IOException {
        byte[] data = new byte[length];
        source.readFully(data);
        CRC32 crc = new CRC32();
        crc.update(new byte[]{(byte) (code >> 24), (byte) (code >> 16), (byte) (code >> 8), (byte) code});
        crc.update(data);
        if ((int) crc.getValue() != source.readInt()) {
            throw new PngException(2, "Bad CRC in chunk " + Integer.toHexString(code));
        }
        boolean frameDone = false;
        switch (code) {
            case IHDR:
                if (data[12] != 0) {
                    throw new PngException(3, "Interlaced images are not supported");
                }
                header = new PngHeader(readInt(data, 0), readInt(data, 4), data[8], data[9]);
                scanlineProcessor = new Argb8888ScanlineProcessor(header);
                processor.processHeader(header, scanlineProcessor);
                break;
            case PLTE:
                scanlineProcessor.processPalette(data);
                break;
            case TRNS:
                scanlineProcessor.processTransparency(data);
                break;
            case ACTL:
                animated = true;
                processor.processAnimationControl(new PngAnimationControl(readInt(data, 0), readInt(data, 4)));
                break;
            case FCTL:
                frameControl = new PngFrameControl(readInt(data, 4), readInt(data, 8), readInt(data, 12),
                        readInt(data, 16), readShort(data, 20), readShort(data, 22), data[24], data[25]);
                break;
            case IDAT:
                if (!seenIdat) {
                    seenIdat = true;
                    if (!animated) {
                        processor.processAnimationControl(new PngAnimationControl(1, 1));
                        frameControl = new PngFrameControl(header.width, header.height, 0, 0, 0, 0, 0, 0);
                    }
                }
                frameDone = frameData(data, 0);
                break;
            case FDAT:
                frameDone = frameData(data, 4); // after the sequence number
                break;
            case IEND:
                return new Pair<>(true, false);
            default:
                break; // ancillary chunks are skipped
        }
        return new Pair<>(false, frameDone);
    }

    /**
     * Inflates frame data, unfilters each complete scanline and hands it to the frame's processor.
     * @return whether the frame's last scanline was done
     */
    private boolean frameData(byte[] data, int offset) throws PngException {
        if (inflater == null) {
            if (frameControl == null) {
                return false; // the default image is not part of the animation
            }
            frameProcessor = processor.beginFrame(frameControl);
            frameHeader = header.adjustFor(frameControl);
            frameControl = null;
            row = new byte[1 + frameHeader.getRowBytes()];
            previousRow = new byte[row.length];
            rowFill = 0;
            y = 0;
            inflater = new Inflater();
        }
        inflater.setInput(data, offset, data.length - offset);
        try {
            while (y < frameHeader.height) {
                int n = inflater.inflate(row, rowFill, row.length - rowFill);
                if (n == 0) {
                    if (inflater.finished() || inflater.needsDictionary()) {
                        throw new PngException(4, "Image data ends early");
                    }
                    return false; // needs the next chunk
                }
                rowFill += n;
                if (rowFill == row.length) {
                    unfilter(row, previousRow, frameHeader.getFilterUnit());
                    frameProcessor.processScanline(row, 1, y++);
                    byte[] swap = previousRow;
                    previousRow = row;
                    row = swap;
                    rowFill = 0;
                }
            }
        } catch (DataFormatException e) {
            throw new PngException(5, "Bad image data: " + e.getMessage());
        }
        inflater.end();
        inflater = null;
        processor.completeFrame(frameProcessor.getBitmap());
        return true;
    }

    private static void unfilter(byte[] row, byte[] previous, int unit) throws PngException {
        int type = row[0];
        for (int i = 1; i < row.length; i++) {
            int a = i > unit ? row[i - unit] & 0xff : 0;
            int b = previous[i] & 0xff;
            int c = i > unit ? previous[i - unit] & 0xff : 0;
            int predictor;
            switch (type) {
                case 0: predictor = 0; break;
                case 1: predictor = a; break;
                case 2: predictor = b; break;
                case 3: predictor = (a + b) / 2; break;
                case 4: predictor = paeth(a, b, c); break;
                default: throw new PngException(6, "Bad filter type " + type);
            }
            row[i] = (byte) (row[i] + predictor);
        }
    }

    private static int paeth(int a, int b, int c) {
        int p = a + b - c;
        int pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
        return pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
    }

    private static int readInt(byte[] d, int i) {
        return (d[i] & 0xff) << 24 | (d[i + 1] & 0xff) << 16 | (d[i + 2] & 0xff) << 8 | (d[i + 3] & 0xff);
    }

    private static int readShort(byte[] d, int i) {
        return (d[i] & 0xff) << 8 | (d[i + 1] & 0xff);
    }
}
