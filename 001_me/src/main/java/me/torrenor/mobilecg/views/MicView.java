/*
 * Draws a microphone icon whose inner voice bitmap is revealed from the bottom up in proportion to
 * a volume level. init scales both bitmaps to dimension sizes and fixes the voice area.
 * changeProgress turns a volume into the top edge of a clipping band, and onDraw draws the
 * background, then the voice bitmap clipped to that band.
 */
package me.torrenor.mobilecg.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import me.torrenor.mobilecg.R;

public class MicView extends View {

    private Paint paint;
    private Bitmap bmpMicBg;
    private Bitmap bmpMicVoice;
    private int bgW;
    private int bgH;
    private int voiceW;
    private int voiceH;
    private int voiceX;
    private int voiceY;
    private int voiceMinX;
    private int voiceMinY;
    private int voiceTop;
    private int voiceBottom;
    private float vRatio;
    private static final int VOLUME_MIN = 60;
    private static final int VOLUME_MAX = 120;
    private static final int MAX_REAL_VOLUME = 40;

    public MicView(Context context) {
        super(context);
        init(context);
    }

    public MicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);

        Resources resources = context.getResources();
        bgW = resources.getDimensionPixelSize(R.dimen.solrofen_chat_mic_bg_w);
        bgH = resources.getDimensionPixelSize(R.dimen.solrofen_chat_mic_bg_h);

        voiceW = resources.getDimensionPixelSize(R.dimen.solrofen_chat_mic_voice_w);
        voiceH = resources.getDimensionPixelSize(R.dimen.solrofen_chat_mic_voice_h);
        // Centers the voice bitmap horizontally: a 100 px background with a 40 px voice gives 30.
        voiceX = (int) ((bgW - voiceW) / 2f);
        voiceY = resources.getDimensionPixelSize(R.dimen.solrofen_chat_mic_voice_topmargin);

        bmpMicBg = resizeBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.solrofen_mic_bg), bgW, bgH);
        bmpMicVoice = resizeBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.solrofen_mic_voice), voiceW, voiceH);

        int minW = resources.getDimensionPixelSize(R.dimen.solrofen_chat_mic_voice_min_w);
        int minH = resources.getDimensionPixelSize(R.dimen.solrofen_chat_mic_voice_min_h);
        voiceMinX = (int) ((bgW - minW) / 2f);
        voiceMinY = voiceY + voiceH - minH;

        // Starting voiceTop at voiceBottom makes the band empty, so no level shows until
        // changeProgress runs.
        voiceBottom = voiceH + voiceY;
        voiceTop = voiceBottom;
        vRatio = 3f;
    }

    /**
     * createScaledBitmap may return the source itself when no scaling is needed; only a different
     * result lets the source be recycled.
     */
    public Bitmap resizeBitmap(Bitmap bitmap, int preW, int preH) {
        Bitmap shapedBitmap = Bitmap.createScaledBitmap(bitmap, preW, preH, true);

        if (shapedBitmap != bitmap) {
            bitmap.recycle();
        }

        return shapedBitmap;
    }

    public void changeProgress(int volume) {
        // The compound assignment truncates back to int; the value is then floored to a multiple
        // of 10 and clamped to 60..120. Example: 27 gives 81, then 80.
        volume *= vRatio;
        volume = volume / 10 * 10;
        if (volume < VOLUME_MIN)
            volume = VOLUME_MIN;
        else if (volume > VOLUME_MAX)
            volume = VOLUME_MAX;

        // 音量从 VOLUME_MIN 到 VOLUME_MAX 线性映射到 voiceBottom 到 0
        float k = 1f * voiceBottom / (VOLUME_MIN - VOLUME_MAX);
        // Here k = -voiceBottom/60 and b = 2 * voiceBottom, so a volume of 80 gives voiceTop at
        // two thirds of voiceBottom, and the band covers the lowest third of the 0..voiceBottom
        // range.
        float b = -VOLUME_MAX * k;
        voiceTop = (int) (k * volume + b);

        // postInvalidate lets this be called from a non-UI thread.
        postInvalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        try {
            c.drawBitmap(bmpMicBg, 0, 0, this.paint);
            c.save();
            // Only the part of the voice bitmap between voiceTop and voiceBottom is drawn, so the
            // level grows upward as voiceTop falls.
            c.clipRect(voiceX, voiceTop, voiceX + voiceW, voiceBottom);
            c.drawBitmap(bmpMicVoice, voiceX, voiceY, this.paint);
            c.restore();
        } catch (Exception ex) {
            // If drawing throws, for example after destroyDrawingCache has released both bitmaps,
            // init reloads them for later frames and resets the level to empty.
            init(getContext());
        }
    }

    @Override
    public void destroyDrawingCache() {
        super.destroyDrawingCache();

        if (bmpMicBg != null && !bmpMicBg.isRecycled()) {
            bmpMicBg.recycle();
            bmpMicBg = null;
        }

        if (bmpMicVoice != null && !bmpMicVoice.isRecycled()) {
            bmpMicVoice.recycle();
            bmpMicVoice = null;
        }
    }

}
