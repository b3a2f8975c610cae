// Stand-in for the PNG/APNG reader library net.ellerton.japng (outside code, not available from a
// registry here), written from its callers in utilscore/apng and util/FaceUtils.
package net.ellerton.japng.android.api;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import net.ellerton.japng.argb8888.Argb8888Bitmap;
import net.ellerton.japng.argb8888.Argb8888ScanlineProcessor;
import net.ellerton.japng.chunks.PngAnimationControl;
import net.ellerton.japng.chunks.PngFrameControl;
import net.ellerton.japng.chunks.PngHeader;
import net.ellerton.japng.error.PngException;
import net.ellerton.japng.reader.PngReadHelper;
import net.ellerton.japng.reader.PngReader;
import net.ellerton.japng.reader.PngStreamSource;

public class PngAndroid {

    /**
     * Reads a whole PNG or APNG: a still image gives a BitmapDrawable, an animation an
     * AnimationDrawable of the composed frames.
     */
    public static Drawable readDrawable(Context context, InputStream is) throws PngException, IOException {
        if (!PngReadHelper.readSignature(is)) {
            throw new PngException(1, "Failed to read PNG signature");
        }
        Resources res = context.getResources();
        Composer composer = new Composer(res);
        PngReader reader = new PngReader(composer);
        PngStreamSource source = new PngStreamSource(is);
        try {
            boolean finished = false;
            while (!finished) {
                int length = source.readInt();
                finished = reader.readChunk(source, source.readInt(), length).first;
            }
        } finally {
            source.close();
        }
        if (composer.frames.getNumberOfFrames() == 1) {
            return composer.frames.getFrame(0);
        }
        composer.frames.setOneShot(composer.control.numPlays == 1);
        return composer.frames;
    }

    /** Composes the frames on an ARGB canvas as their blend and dispose ops ask. */
    private static class Composer implements PngReader.Processor {
        final Resources res;
        final AnimationDrawable frames = new AnimationDrawable();
        PngHeader header;
        Argb8888ScanlineProcessor scanlineProcessor;
        PngAnimationControl control;
        PngFrameControl frame;
        int[] canvas;

        Composer(Resources res) {
            this.res = res;
        }

        @Override
        public void processHeader(PngHeader header, Argb8888ScanlineProcessor scanlineProcessor) {
            this.header = header;
            this.scanlineProcessor = scanlineProcessor;
            canvas = new int[header.width * header.height];
        }

        @Override
        public void processAnimationControl(PngAnimationControl animationControl) {
            control = animationControl;
        }

        @Override
        public Argb8888ScanlineProcessor beginFrame(PngFrameControl frameControl) {
            frame = frameControl;
            return scanlineProcessor.cloneWithSharedBitmap(header.adjustFor(frameControl));
        }

        @Override
        public void completeFrame(Argb8888Bitmap image) {
            int[] previous = frame.disposeOp == 2 ? canvas.clone() : null;
            int[] pixels = image.getPixelArray();
            for (int y = 0; y < frame.height; y++) {
                for (int x = 0; x < frame.width; x++) {
                    int i = (frame.yOffset + y) * header.width + frame.xOffset + x;
                    int src = pixels[y * frame.width + x];
                    canvas[i] = frame.blendOp == 0 ? src : over(src, canvas[i]);
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(res.getDisplayMetrics(), canvas, header.width, header.height,
                    Bitmap.Config.ARGB_8888);
            frames.addFrame(new BitmapDrawable(res, bitmap), frame.getDelayMilliseconds());
            if (previous != null) {
                canvas = previous;
            } else if (frame.disposeOp == 1) {
                for (int y = 0; y < frame.height; y++) {
                    int i = (frame.yOffset + y) * header.width + frame.xOffset;
                    Arrays.fill(canvas, i, i + frame.width, 0);
                }
            }
        }

        /** src drawn over dst, both unpremultiplied ARGB. */
        private static int over(int src, int dst) {
            int sa = src >>> 24, da = (dst >>> 24) * (255 - sa) / 255, a = sa + da;
            if (a == 0) {
                return 0;
            }
            int argb = a << 24;
            for (int shift = 0; shift < 24; shift += 8) {
                int c = ((src >> shift & 0xff) * sa + (dst >> shift & 0xff) * da) / a;
                argb |= c << shift;
            }
            return argb;
        }
    }
}
