/*
 * Composes APNG frames decoded by japng onto one full-size canvas bitmap. beginFrame records the
 * frame's control data and returns a scanline processor limited to that frame's region. After
 * decoding, completeFrame turns the frame into an Android bitmap and draws it at its offset
 * according to the blend op. It then passes the composed canvas to the callback and applies the
 * dispose op to prepare the canvas for the next frame. Calls must alternate beginFrame then
 * completeFrame, because completeFrame reads currentFrame and then clears it.
 */
package me.torrenor.mobilecg.utilscore.apng;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import me.torrenor.mobilecg.utilscore.R;

import net.ellerton.japng.argb8888.Argb8888Bitmap;
import net.ellerton.japng.argb8888.Argb8888ScanlineProcessor;
import net.ellerton.japng.chunks.PngAnimationControl;
import net.ellerton.japng.chunks.PngFrameControl;
import net.ellerton.japng.chunks.PngHeader;

public class PngFrameReadComposer {

    private PngHeader header;
    private PngAnimationControl animationControl;
    private Argb8888ScanlineProcessor scanlineProcessor;
    private PngFrameControl currentFrame = null;
    private int durationScale = 1;

    private Paint srcModePaint, rectClearSrcModePaint;
    private Bitmap canvasBitmap;
    private Canvas canvas;
    private Bitmap frame;
    private Canvas reusedFrameCanvas;

    private boolean forceClearFull = true;
    private int frameIndex;
    private ApngFrameCallback frameCallback;
    private Resources resources;


    /**
     * This static cache is shared by all instances, so the resource is decoded only once.
     */
    static Bitmap referenceImage = null;
    public static Bitmap getReferenceImage(Resources res){
        if(referenceImage == null){
            referenceImage = BitmapFactory.decodeResource(res, R.drawable.solrofen_onepxtransparent);
        }
        return referenceImage;
    }

    public PngFrameReadComposer(Resources res, final PngHeader header,
                                final Argb8888ScanlineProcessor scanlineProcessor,
                                final PngAnimationControl animationControl,
                                boolean forceCompleteClearDispose,
                                ApngFrameCallback frameCallback) {
        resources = res;
        this.header = header;
        this.scanlineProcessor = scanlineProcessor;
        this.animationControl = animationControl;
        // The canvas starts as the cached reference image scaled, without filtering, to the
        // image's full width and height.
        canvasBitmap = Bitmap.createScaledBitmap(getReferenceImage(res), header.width, header.height, false);
        canvas = new Canvas(canvasBitmap);

        srcModePaint = new Paint();
        // SRC mode replaces destination pixels, alpha included, instead of blending over them.
        srcModePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        rectClearSrcModePaint = new Paint();
        rectClearSrcModePaint.setColor(Color.TRANSPARENT);
        rectClearSrcModePaint.setStyle(Paint.Style.FILL);
        // Filling with transparent in SRC mode resets every pixel in the rectangle to fully
        // transparent.
        rectClearSrcModePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        forceClearFull = forceCompleteClearDispose;
        this.frameCallback = frameCallback;
        reusedFrameCanvas = new Canvas();
    }

    public void setAnimationControl(PngAnimationControl animationControl){
        this.animationControl = animationControl;
    }

    /**
     * @return 帧延时缩放比
     */
    public int getDurationScale(){
        return durationScale;
    }

    /**
     * 帧延时缩放比
     * @param durationScale
     */
    public void setDurationScale(int durationScale){
        this.durationScale = durationScale;
    }

    /**
     * 单帧png
     */
    public boolean isSingleFrame(){
        // This reads numFrames from the animation control, so that control must have been set.
        return 1 == animationControl.numFrames;
    }

    public Argb8888ScanlineProcessor beginFrame(final PngFrameControl frameControl) {
        currentFrame = frameControl;
        // header adjusted to the current frame's region
        return scanlineProcessor.cloneWithSharedBitmap(header.adjustFor(currentFrame));
    }

    public void completeFrame(Argb8888Bitmap frameImage) {
        // The frame bitmap and its canvas are reused from the previous call where possible.
        frame = PngAndroid.toBitmap(frameImage, frame, reusedFrameCanvas, resources);
        final boolean regionIsMainImageSize = currentFrame.height == header.height &&
                currentFrame.width == header.width;

        Bitmap previous = null;
        // dispose op 2: revert to previous
        if (2 == currentFrame.disposeOp) {
            // copy a region of the current canvas, in case we were asked to revert back to it
            previous = Bitmap.createBitmap(canvasBitmap, currentFrame.xOffset, currentFrame.yOffset, currentFrame.width, currentFrame.height);
        }
        Paint paint = null;
        // blend op 0: source
        if (0 == currentFrame.blendOp) {
            paint = srcModePaint;
        }
        canvas.drawBitmap(frame, currentFrame.xOffset, currentFrame.yOffset, paint);

        // The callback runs before disposal, so it sees the frame as displayed. It always gets the
        // same canvasBitmap instance, whose pixels change once it returns.
        frameCallback.onFrameDecoded(frameIndex, currentFrame.getDelayMilliseconds(), canvasBitmap, animationControl.numFrames);
        frameIndex++;

        switch (currentFrame.disposeOp) {
            case 0: // none
                break;
            case 2: // previous
                if (null != previous) {
                    paint = srcModePaint;
                    canvas.drawBitmap(previous, currentFrame.xOffset, currentFrame.yOffset, paint);
                    previous.recycle();
                } else {
                    System.out.println("  Huh, no previous?");
                }
                break;
            case 1: // background
                // Example: a 10x10 frame at offset (5,5) clears only Rect(5,5,15,15), unless a
                // full clear is forced or the frame covers the whole image.
                if (this.forceClearFull || regionIsMainImageSize) {
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                } else {
                    final Rect rt = new Rect(currentFrame.xOffset, currentFrame.yOffset, currentFrame.width + currentFrame.xOffset, currentFrame.height + currentFrame.yOffset);
                    paint = rectClearSrcModePaint;
                    canvas.drawRect(rt, paint);
                }
                break;
        }
        // Clearing this means each completeFrame needs its own preceding beginFrame.
        currentFrame = null;
    }

}
