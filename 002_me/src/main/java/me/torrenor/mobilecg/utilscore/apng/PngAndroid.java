/*
 * Connects an APNG PngReader to a PngFrameReadComposer so that composed frames reach an
 * ApngFrameCallback, and copies decoded ARGB frames into Android bitmaps. In createFrameDecoder
 * the reader's processor creates the composer from the header and then forwards the animation
 * control and each begin or complete frame event to it, in the order the reader emits them.
 * toBitmap is the per-frame copy into a bitmap that is reused while frame sizes stay the same.
 */
package me.torrenor.mobilecg.utilscore.apng;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.IOException;
import java.io.InputStream;

import net.ellerton.japng.argb8888.Argb8888Bitmap;
import net.ellerton.japng.argb8888.Argb8888ScanlineProcessor;
import net.ellerton.japng.chunks.PngAnimationControl;
import net.ellerton.japng.chunks.PngFrameControl;
import net.ellerton.japng.chunks.PngHeader;
import net.ellerton.japng.error.PngException;
import net.ellerton.japng.reader.PngReader;

/**
 * Joins the PNG reader to {@link PngFrameReadComposer} and turns decoded frames into Bitmaps.
 */
public class PngAndroid {

    /**
     * A decoder that composes one more frame on each fetchNextFrame and passes it to the callback.
     */
    public static PngFrameReadHelper.FrameDecoder createFrameDecoder(Context context, InputStream is,
                                                                     final ApngFrameCallback callback)
            throws PngException, IOException {
        final Resources res = context.getResources();
        // The composer is created only when the header is processed, so the header must come
        // before the animation control and before any frame for the forwarding calls to have a
        // composer.
        PngReader reader = new PngReader(new PngReader.Processor() {
            private PngFrameReadComposer composer;

            @Override
            public void processHeader(PngHeader header, Argb8888ScanlineProcessor scanlineProcessor) {
                // The animation control follows in its own chunk.
                composer = new PngFrameReadComposer(res, header, scanlineProcessor, null, false, callback);
            }

            @Override
            public void processAnimationControl(PngAnimationControl animationControl) {
                composer.setAnimationControl(animationControl);
            }

            @Override
            public Argb8888ScanlineProcessor beginFrame(PngFrameControl frameControl) {
                return composer.beginFrame(frameControl);
            }

            @Override
            public void completeFrame(Argb8888Bitmap frameImage) {
                composer.completeFrame(frameImage);
            }
        });
        return PngFrameReadHelper.createDecoder(is, reader);
    }

    /**
     * Copies the frame's pixels into reuse, or into a new bitmap when reuse is missing or of another
     * size; the canvas is then moved onto the new bitmap.
     */
    public static Bitmap toBitmap(Argb8888Bitmap frameImage, Bitmap reuse, Canvas reusedCanvas, Resources res) {
        // A new bitmap is made only when there is none or the size differs, for example a 100x80
        // frame after a 120x80 one; a frame of the same size overwrites the old pixels in place.
        if (reuse == null || reuse.getWidth() != frameImage.width || reuse.getHeight() != frameImage.height) {
            // Same density as the composer's canvas (decoded from a resource), so drawing doesn't scale.
            reuse = Bitmap.createBitmap(res.getDisplayMetrics(), frameImage.width, frameImage.height,
                    Bitmap.Config.ARGB_8888);
            // The caller's canvas must draw into the bitmap that is returned, so it is moved onto
            // the new bitmap whenever one is made.
            reusedCanvas.setBitmap(reuse);
        }
        // The stride equals the width, so the pixel array is read as tightly packed rows of width
        // ints.
        reuse.setPixels(frameImage.getPixelArray(), 0, frameImage.width, 0, 0, frameImage.width, frameImage.height);
        return reuse;
    }
}
