/*
 * Displays video frames as bitmaps: showImage() swaps in the latest frame and posts a redraw. The
 * update flag marks that frame geometry has changed, which happens on a size change or a camera
 * switch. calculateAdjust() works out how much of a frame to crop on each side so it fills the
 * view at the view's aspect ratio.
 */
package me.torrenor.mobilecg.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import me.torrenor.mobilecg.activity.view.interfaces.ICostumeVideoView;
import me.torrenor.mobilecg.util.Utils;

public class CostumeVideoView extends View implements ICostumeVideoView {

    Bitmap video;
    Rect videoRect, srcRect = new Rect(), dstRect = new Rect();
    Paint paint = new Paint();
    Canvas maskVideoCanvas = new Canvas();

    Point adjust;

    /**
     * Set by update(), which showImage() calls when the frame size differs from the previous
     * frame, and by setBack().
     */
    boolean update = false;
    byte[] yuv, rgb565;

    Bitmap bmp;
    boolean texture2;
    boolean back = false;


    protected PorterDuffXfermode xfermodeSrcIn = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    protected PorterDuffXfermode xfermodeSrc = new PorterDuffXfermode(PorterDuff.Mode.SRC);

    public CostumeVideoView(Context context) {
        super(context);
    }

    public CostumeVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CostumeVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static CostumeVideoView build(Context context) {
        CostumeVideoView instance = new CostumeVideoView(context);
        instance.onFinishInflate();
        return instance;
    }

    public static CostumeVideoView build(Context context, AttributeSet attrs) {
        CostumeVideoView instance = new CostumeVideoView(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static CostumeVideoView build(Context context, AttributeSet attrs, int defStyle) {
        CostumeVideoView instance = new CostumeVideoView(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
    }


    void clear() {
        video = null;
    }

    @Override
    public void showImage(Bitmap bitmap) {
        // Reads the field once into a local so the size check compares against one consistent
        // previous frame.
        Bitmap tmpVideo = video;
        if (tmpVideo != null && bitmap != null) {
            if (tmpVideo.getWidth() != bitmap.getWidth() || tmpVideo.getHeight() != bitmap.getHeight()) {
                update();
            }
        }
        this.video = bitmap;

        // postInvalidate() can be called from a non-UI thread, so frames may arrive from a decoder
        // or camera thread.
        postInvalidate();
    }

    @NonNull
    protected Point calculateAdjust(int videoWidth, int videoHeight, int viewWidth, int viewHeight, int cameraType) {
        Utils.debugFormat("CostumeVideoView calculateAdjust " +
                        "srcWidth:%d,srcHeight:%d,dstWidth:%d,dstHeight:%d",
                videoWidth,
                videoHeight,
                viewWidth,
                viewHeight);
        float hAdjust = 0;
        float vAdjust = 0;
        if (videoWidth > 0) {

            // Example: a 640×480 frame (1.33) in a 1080×1920 view (0.5625) is wider, so hAdjust =
            // (640 − 1080·480/1920)/640 = 370/640. Halved, that is about 0.289, which gives x =
            // 185: 185 px come off each side, leaving 270×480, the view's ratio.
            if (videoWidth / (videoHeight * 1f) > viewWidth / (viewHeight * 1f)) {
                hAdjust = (videoWidth - (viewWidth * 1f * videoHeight / (viewHeight * 1f))) / (videoWidth * 1f);
                hAdjust /= 2;
            } else {
                vAdjust = (videoHeight - (viewHeight * 1f * videoWidth / (viewWidth * 1f))) / (videoHeight * 1f);
                vAdjust /= 2;
            }


        }

        return new Point((int) (videoWidth * hAdjust), (int) (videoHeight * vAdjust));
    }

    public boolean isTexture2() {
        return texture2;
    }

    @Override
    public ICostumeVideoView setTexture2(boolean texture2) {
        this.texture2 = texture2;
        return this;
    }

    public void update() {
        update = true;
    }

    public boolean isBack() {
        return back;
    }

    /**
     * Switching camera drops the current frame and flags an update, because the next frame may
     * differ in size.
     */
    public void setBack(boolean back) {
        this.back = back;
        video = null;
        update();
    }
}
