/*
 * Draws a live volume waveform as two mirrored rows of thin bars, one on each side of a centred
 * duration label. updateVolumeValue scales each sample to pixels and pushes it into a fixed-size
 * history, dropping the oldest. onDraw renders that history on the left and its mirror image on
 * the right, so new bars appear beside the label and move outward. Once the time reaches a
 * threshold, updateCurrTime starts a ten-second pulsing text animation that clears the history
 * when it ends.
 */
package me.torrenor.mobilecg.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import me.torrenor.mobilecg.R;

public class AudioRecordWaveView extends View {

	private int curtime;

	private Paint paint;

	/**
	 * Per-bar extents written by the left pass in onDraw and read back, mirrored, by the right
	 * pass.
	 */
	int[] tops;
	int[] bottoms;

	Rect textBoundsRect = new Rect();
	private String textStr = "";

	private boolean isPlayingBlinkAnimation = false;
	private float textSize;
	private float oriTextSize;

	/**
	 * Bar half-heights in pixels, oldest first; the size is at least waveCount, and the last slot
	 * holds the newest sample.
	 */
	private List<Integer> values = new ArrayList<>();
	private int waveWidth;
	private int textWidth;
	private int waveCount;

	private static final int WIDTH_LINE = 4;
	private static final int WIDTH_DASH = 4;
	private static final int RECORD_NEAR_MAX_TIME = 50;
	private static final int MAX_VOLUME = 100;

	/**
	 * Fixed on the first updateVolumeValue call from the view height at that moment.
	 */
	private Float scaleFactor;
	private AnimatorSet blinkAnimatorSet;

	public AudioRecordWaveView(Context context) {
		super(context);
		init(null);
	}

	public AudioRecordWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public AudioRecordWaveView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}

	/**
	 * A quarter of layout_width goes to the label, and each side gets half of the rest. With width
	 * 400: textWidth 100, waveWidth 150, waveCount 150 / 8 = 18. Without attributes, waveCount
	 * stays 0.
	 */
	private void init(AttributeSet set) {

		if (null != set) {
			int[] array = new int[] {
					android.R.attr.layout_width,
					android.R.attr.layout_height
			};

			TypedArray tArray = getResources().obtainAttributes(set, array);
			int width = tArray.getDimensionPixelSize(0, -2);

			tArray.recycle();

			// 波纹长度
			textWidth = width / 4;
			waveWidth = (width - textWidth) / 2;

			waveCount = waveWidth / (WIDTH_LINE + WIDTH_DASH);

			for (int i = 0; i < waveCount; i++) {
				values.add(0);
			}

		}

		textSize = getResources().getDimensionPixelSize(R.dimen.solrofen_font_1);
		oriTextSize = textSize;

		tops = new int[waveCount];
		bottoms = new int[waveCount];

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(WIDTH_LINE);
		paint.setColor(getResources().getColor(R.color.solrofen_G2));
		paint.setTextSize(textSize);
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	/**
	 * Example: with height 80 the factor is 0.4, so volume 50 becomes 20 pixels and the bar spans
	 * y 20 to 60.
	 */
	public void updateVolumeValue(int value) {

		if (value < 0) {
			value = 0;
		}
		if (value > MAX_VOLUME) {
			value = MAX_VOLUME;
		}

		if (scaleFactor == null) {
			scaleFactor = (getHeight() * 1.0f / 2) / MAX_VOLUME;
		}

		value = (int) (value * scaleFactor);

		// 旧数据左移
		for (int curpos = 0; curpos < waveCount - 1; curpos++) {
			values.set(curpos, values.get(curpos + 1));
		}

		// With no slots, as when built without attributes, one slot is created so the newest value
		// still has a place.
		if (waveCount < 1) {
			// 最右端一个数据
			values.add(0);
			tops = new int[1];
			bottoms = new int[1];
			waveCount = 1;
		}
		// 新数据插入在最右端
		values.set(waveCount - 1, value);
		// 更新ui
		postInvalidate();

	}

	/**
	 * The label is the value followed by a double-quote mark; the blink starts at
	 * RECORD_NEAR_MAX_TIME.
	 */
	public void updateCurrTime(int curtime) {
		this.curtime = curtime;
		textStr = curtime + "\"";

		if (curtime >= RECORD_NEAR_MAX_TIME) {
			playBlinkAnimation();
		}
		postInvalidate();
	}

	public int getCurtime() {
		return curtime;
	}

	/**
	 * The flag is set before posting, so calls that arrive before the posted block runs are
	 * ignored too. Ten one-second animators run back to back. The first holds 1.0 for half a
	 * second, then rises to 1.3; each later one dips to 1.0 and returns to 1.3.
	 */
	private void playBlinkAnimation() {
		if (isPlayingBlinkAnimation) {
			return;
		}
		isPlayingBlinkAnimation = true;
		// Posted so the AnimatorSet is built and started on the view's UI thread.
		post(() -> {
            blinkAnimatorSet = new AnimatorSet();
            List<Animator> anims = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                ValueAnimator anim;
                if (i == 0) {
                    anim = ValueAnimator.ofFloat(1.0f, 1.0f, 1.3f);
                } else {
                    anim = ValueAnimator.ofFloat(1.3f, 1.0f, 1.3f);
                }
                anim.setDuration(1000);
                anim.setInterpolator(new LinearInterpolator());
                anim.addUpdateListener(animation -> {
                    float value = (float) animation.getAnimatedValue();
                    changeTextSize(value);
                });
                anims.add(anim);
            }

            blinkAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    textSize = oriTextSize;
                    isPlayingBlinkAnimation = false;
                    for (int i = 0; i < values.size(); i++) {
                        values.set(i, 0);
                    }
                }
            });
            blinkAnimatorSet.playSequentially(anims);
            blinkAnimatorSet.start();
        });

	}

	/**
	 * Does nothing if the set was never created; cancelling also runs the end listener above.
	 */
	public void cancelBlinkAnimation() {
		if (null != blinkAnimatorSet) {
			blinkAnimatorSet.cancel();
			blinkAnimatorSet = null;
			isPlayingBlinkAnimation = false;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		cancelBlinkAnimation();
	}

	/**
	 * The scale applies to the original size and is not compounded on the current one.
	 */
	public void changeTextSize(float scale) {
		textSize = oriTextSize * scale;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// 绘制左边
		for (int i = 0; i < waveCount; i++) {
			int delta = values.get(i);

			int top = getHeight() / 2 - delta;
			int bottom = getHeight() / 2 + delta;

			int leftL = (WIDTH_LINE + WIDTH_DASH) * i;
			int rightL = leftL + WIDTH_LINE;

			canvas.drawRect(leftL, top, rightL, bottom, paint);
			tops[i] = top;
			bottoms[i] = bottom;
		}

		// 绘制右边
		for (int i = 0; i < waveCount; i++) {

			int leftR = (WIDTH_LINE + WIDTH_DASH) * i + (waveWidth + textWidth);
			int rightR = leftR + WIDTH_LINE;
			int iR = waveCount - i - 1;

			canvas.drawRect(leftR, tops[iR], rightR, bottoms[iR], paint);
		}

		// 绘制文字
		paint.getTextBounds(textStr, 0, textStr.length(), textBoundsRect);
		paint.setTextSize(textSize);
		// Centres the label in the middle quarter; the baseline is half the view height plus half
		// the text height.
		canvas.drawText(textStr, (textWidth - textBoundsRect.width()) / 2
				+ waveWidth, (getHeight() + textBoundsRect.bottom
				- textBoundsRect.top) / 2, paint);

	}

}
