/*
 * Draws a mirrored volume waveform during recording, made of two blocks of thin bars on either
 * side of a centred elapsed-time label. updateVolumeValue pushes samples into a fixed-length
 * history and redraws. updateCurrTime sets the label, and from 50 onward it starts a ten-second
 * pulsing of the label size. The bar layout is worked out once in init from the XML layout_width,
 * not from the measured size.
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

/**
 * 录音的时候的波形
 */
public class AudioRecordWaveView extends View {
	private Paint paint;
	private float oriTextSize;
	private int textWidth;
	private int waveWidth;
	private int waveCount;
	private int curtime;
	private float textSize;
	private boolean isPlayingBlinkAnimation = false;
	private static final int WIDTH_LINE = 4;
	private static final int WIDTH_DASH = 4;
	private static final int RECORD_NEAR_MAX_TIME = 50;
	private static final int MAX_VOLUME = 100;// 最大音量
	/**
	 * Half-heights in pixels of the last waveCount samples, oldest first, with the newest in the
	 * last slot.
	 */
	private List<Integer> values = new ArrayList<Integer>();
	/**
	 * Pixels per volume unit, fixed from the view height on the first volume update and reused
	 * afterwards.
	 */
	private Float scaleFactor;
	/**
	 * Bar edges from the left pass of onDraw, reused by the mirrored right pass.
	 */
	int[] tops;
	int[] bottoms;
	Rect textBoundsRect = new Rect();
	private String textStr = "";
	private AnimatorSet blinkAnimatorSet;

	public AudioRecordWaveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public AudioRecordWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public AudioRecordWaveView(Context context) {
		super(context);
		init(null);
	}

	private void init(AttributeSet attrs) {
		if (null != attrs) {
			int[] layoutdimension = { android.R.attr.layout_width, android.R.attr.layout_height };
			TypedArray array = getResources().obtainAttributes(attrs, layoutdimension);
			int width = array.getDimensionPixelSize(0, -2);
			array.recycle();
			// A quarter of the width goes to the label and the rest to two equal wave blocks. For
			// example, 400 px gives textWidth 100, waveWidth 150 and 150 / 8 = 18 bars. A missing
			// layout_width defaults to -2, which gives waveCount 0.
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

	public void updateVolumeValue(int volume) {
		if (volume < 0) {
			volume = 0;
		}
		if (volume > MAX_VOLUME) {
			volume = MAX_VOLUME;
		}
		if (scaleFactor == null) {
			// Half the height maps to full volume. A 200 px tall view gives 1.0, so volume 60
			// reaches 60 px above and below the centre.
			scaleFactor = getHeight() * 1.0f / 2 / MAX_VOLUME;
		}
		volume = (int) (volume * scaleFactor);
		// Drops the oldest sample by shifting each one slot left, which frees the last slot for
		// the new value.
		for (int curpos = 0; curpos < waveCount - 1; curpos++) {
			values.set(curpos, values.get(curpos + 1));
		}
		if (waveCount < 1) {
			return;
		}
		values.set(waveCount - 1, volume);
		postInvalidate();
	}

	public void updateCurrTime(int time) {
		curtime = time;
		textStr = time + "\"";
		if (time >= RECORD_NEAR_MAX_TIME) {
			playBlinkAnimation();
		}
		postInvalidate();
	}

	public int getCurtime() {
		return this.curtime;
	}

	private void playBlinkAnimation() {
		if (isPlayingBlinkAnimation) {
			return;
		}
		// Set before posting, so calls that arrive before the posted setup runs are also ignored.
		isPlayingBlinkAnimation = true;
		post(() -> {
			blinkAnimatorSet = new AnimatorSet();
			List<Animator> anims = new ArrayList<>();
			// Ten one-second steps played in sequence. The first grows the text from 1.0 to 1.3,
			// and each later step dips to 1.0 and back to 1.3.
			for (int i = 0; i < 10; i++) {
				ValueAnimator anim;
				if (0 == i) {
					anim = ValueAnimator.ofFloat(1.0f, 1.0f, 1.3f);
				} else {
					anim = ValueAnimator.ofFloat(1.3f, 1.0f, 1.3f);
				}
				anim.setDuration(1000);
				anim.setInterpolator(new LinearInterpolator());
				anim.addUpdateListener(animation -> {
					float value = (Float) animation.getAnimatedValue();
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

	public void changeTextSize(float n) {
		textSize = oriTextSize * n;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Sample i sits at x = 8i, so the newest sample is drawn next to the label.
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
		for (int i = 0; i < waveCount; i++) {
			// The right block starts after the label (at 250 px in the 400 px example) and reads
			// samples in reverse, so the newest bars flank the label on both sides.
			int leftR = (WIDTH_LINE + WIDTH_DASH) * i + (textWidth + waveWidth);
			int rightR = leftR + WIDTH_LINE;
			int iR = waveCount - i - 1;
			canvas.drawRect(leftR, tops[iR], rightR, bottoms[iR], paint);
		}
		paint.getTextBounds(textStr, 0, textStr.length(), textBoundsRect);
		paint.setTextSize(textSize);
		// Centred horizontally in the label gap between the blocks, with the baseline chosen so
		// the measured text height is vertically centred.
		canvas.drawText(textStr, (textWidth - textBoundsRect.width()) / 2 + waveWidth,
		    (getHeight() + textBoundsRect.bottom - textBoundsRect.top) / 2, paint);
	}
}
