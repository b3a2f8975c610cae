/*
 * Draws a translucent rounded rectangle and traces a progress stroke around its border. The stroke
 * starts at the bottom centre and grows symmetrically both ways: bottom edges, bottom corner arcs,
 * sides, top arcs, then top edges until the two ends meet at the top centre. On the first draw,
 * calLevelValue splits max into LEVEL thresholds in proportion to each segment's length. onDraw
 * then picks the segment that contains progress and scales that partial segment linearly.
 */
package me.torrenor.mobilecg.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import me.torrenor.mobilecg.R;

public class AudioProgressView extends View {
	private int max;
	private int progress;
	private int progressColor;
	private int progressBackgroundColor = 0xb3000000;
	// 矩形圆角半径
	private int radius = 60;
	private int width;
	private int height;
	// 边框宽度
	private int lineWidth;
	// 边框范围
	private int LEVEL_1 = 250;
	/**
	 * LEVEL_1 to LEVEL_5 are the cumulative progress values at which each border segment ends;
	 * these initial values are replaced on the first draw.
	 */
	private int LEVEL_2 = 350;
	private int LEVEL_3 = 650;
	private int LEVEL_4 = 750;
	private int LEVEL_5 = 1000;

	/**
	 * Set after the first draw, so sizes and levels are computed once; later size or max changes
	 * do not recompute them.
	 */
	private boolean isCalLevel = false;

	public AudioProgressView(Context context) {
		super(context);
		init(context, null);
	}

	public AudioProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public AudioProgressView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	/**
	 * Without attributes it returns at once, leaving max, progress and progressColor at 0 and
	 * radius at 60; otherwise max defaults to 1000.
	 */
	private void init(Context context, AttributeSet attrs) {

		if (null == attrs) {
			return;
		}

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.Solrofen_DownloadProgressView);
		max = typedArray.getInteger(
				R.styleable.Solrofen_DownloadProgressView_hw_max, 1000);
		progress = typedArray.getInteger(
				R.styleable.Solrofen_DownloadProgressView_hw_progress, 0);
		progressColor = typedArray.getColor(
				R.styleable.Solrofen_DownloadProgressView_hw_progressColor,
				0xff00ff00);

		// reset property
		radius = typedArray.getDimensionPixelSize(
				R.styleable.Solrofen_DownloadProgressView_hw_cicleRadius, 60);

		typedArray.recycle();

	}

	@Override
	@SuppressLint({ "DrawAllocation", "NewApi" })
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Done here rather than in init because getWidth and getHeight are only known after
		// layout.
		if (!isCalLevel) {
			calLevelValue();
			isCalLevel = true;
		}

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setColor(progressBackgroundColor);
		// The fill is inset by lineWidth and uses corner radius radius / 2, matching the arcs
		// drawn below.
		canvas.drawRoundRect(new RectF(lineWidth, lineWidth, width - lineWidth,
				height - lineWidth), radius / 2, radius / 2, paint);

		paint.setColor(progressColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineWidth);

		// Each branch redraws every completed segment in full and only the current segment
		// partially.
		int realProgress = progress;
		// 下面线
		if (realProgress < LEVEL_1) {
			// LEVEL阶段1
			// 下面线
			int line1 = (progress * (width / 2 - lineWidth - radius / 2))
					/ LEVEL_1;
			// Phase one grows the bottom line outward from the centre. With width 200, radius 60
			// and lineWidth 8 the half length is 62, so progress 128 against LEVEL_1 256 gives
			// line1 31, with ends at x 69 and 131.
			int keyX1 = width / 2 - line1;
			int keyX2 = width / 2 + line1;
			drawBottomLine(canvas, paint, keyX1, keyX2);
		}
		// Phase two sweeps the bottom arcs from 0 to 90 degrees. The range check guarantees
		// LEVEL_2 > LEVEL_1, so the divisor is never zero. With LEVEL_1 256 and LEVEL_2 450,
		// progress 353 sweeps 45 degrees.
		if (realProgress >= LEVEL_1 && realProgress < LEVEL_2) {
			// LEVEL阶段2
			// 下面线
			drawBottomLine(canvas, paint, radius / 2 + lineWidth, width
					- radius / 2 - lineWidth);
			// 底部圆角
			int radiusPro = (90 * (realProgress - LEVEL_1))
					/ (LEVEL_2 - LEVEL_1);
			drawBottomCircle(canvas, paint, radiusPro);

		} else if (realProgress >= LEVEL_2 && realProgress < LEVEL_3) {
			// LEVEL阶段3
			// 下面线
			drawBottomLine(canvas, paint, radius / 2 + lineWidth, width
					- radius / 2 - lineWidth);
			// 底部圆角
			drawBottomCircle(canvas, paint, 90);
			// 竖线
			int vLength = ((realProgress - LEVEL_2) * (height - radius - 2
					* lineWidth))
					/ (LEVEL_3 - LEVEL_2);
			// keyY1 is the upper end of the bottom arcs. With height 100 the side length is 24, so
			// progress 500 between 450 and 549 gives vLength 12 and keyY2 50.
			int keyY1 = height - radius / 2 - lineWidth;
			int keyY2 = keyY1 - vLength;
			drawVLine(canvas, paint, keyY2);
		} else if (realProgress >= LEVEL_3 && realProgress < LEVEL_4) {
			// 下面线
			drawBottomLine(canvas, paint, radius / 2 + lineWidth, width
					- radius / 2 - lineWidth);
			// 底部圆角
			drawBottomCircle(canvas, paint, 90);
			// 竖线
			drawVLine(canvas, paint, radius / 2 + lineWidth);
			// 头部圆角
			int radiusPro = (90 * (realProgress - LEVEL_3))
					/ (LEVEL_4 - LEVEL_3);
			drawTopCircle(canvas, paint, radiusPro);

		} else if (realProgress >= LEVEL_4) {
			// 下面线
			drawBottomLine(canvas, paint, radius / 2 + lineWidth, width
					- radius / 2 - lineWidth);
			// 底部圆角
			drawBottomCircle(canvas, paint, 90);
			// 竖线
			drawVLine(canvas, paint, radius / 2 + lineWidth);
			// 头部圆角
			drawTopCircle(canvas, paint, 90);
			// 上面线
			int hLength = LEVEL_5 == LEVEL_4 ? (width / 2 - lineWidth - radius
					/ 2) : (progress - LEVEL_4) * (width / 2 - lineWidth - radius
					/ 2)
					/ (LEVEL_5 - LEVEL_4);
			// hLength grows the top lines inward from the corners, and the LEVEL_5 == LEVEL_4 test
			// avoids dividing by zero. At progress == max with an even width, both ends reach
			// width / 2.
			int endX1 = lineWidth + radius / 2 + hLength;
			int endX2 = width - lineWidth - radius / 2 - hLength;
			drawTopLine(canvas, paint, endX1, endX2);
		}

	}

	/**
	 * Splits max along one half of the border, which the two mirrored strokes trace together: half
	 * the bottom, one arc, one side, one arc, half the top. With width 200, height 100, radius 60
	 * and max 1000: half widths 62, side 24, arc 47, total 242, giving LEVEL_1 256, LEVEL_2 450,
	 * LEVEL_3 549, LEVEL_4 743 and LEVEL_5 1000.
	 */
	private void calLevelValue() {
		// 宽高
		width = getWidth();
		height = getHeight();

		// The only place lineWidth is set, so it is 0 before the first draw.
		lineWidth = 8;

		int realHalfWidth = (width / 2) - radius / 2 - lineWidth;
		int realHeight = height - 2 * lineWidth - radius;
		// Quarter circumference of a circle whose diameter is radius, since each arc is drawn in a
		// radius-sized square.
		int circleLen = (int) (3.14 * radius * 0.25);
		int totalLen = realHalfWidth * 2 + realHeight + circleLen * 2;
		// Integer division truncates, so the last segment absorbs the leftover units up to max.
		LEVEL_1 = max * realHalfWidth / totalLen;
		int circleProgress = max * circleLen / totalLen;
		LEVEL_2 = LEVEL_1 + circleProgress;
		LEVEL_3 = LEVEL_2 + max * realHeight / totalLen;
		LEVEL_4 = LEVEL_3 + circleProgress;
		LEVEL_5 = max;
	}

	private void drawBottomLine(Canvas canvas, Paint paint, int endX1, int endX2) {
		// 下面线
		canvas.drawLine(width / 2 - lineWidth, height - lineWidth, endX1,
				height - lineWidth, paint);
		canvas.drawLine(width / 2 - lineWidth, height - lineWidth, endX2,
				height - lineWidth, paint);
	}

	/**
	 * Canvas angles start at three o'clock and positive sweeps run clockwise. Both arcs start at
	 * the bottom point (90); the left one sweeps positive and the right one sweeps negative, so
	 * the two stay mirrored.
	 */
	private void drawBottomCircle(Canvas canvas, Paint paint, int radiusPro) {
		// 底部圆角
		canvas.drawArc(new RectF(lineWidth, height - radius - lineWidth,
				radius + lineWidth, height - lineWidth), 90, radiusPro, false,
				paint);
		canvas.drawArc(new RectF(width - radius - lineWidth, height - radius
				- lineWidth, width - lineWidth, height - lineWidth), 90,
				-radiusPro, false, paint);

	}

	/**
	 * The left arc starts at its leftmost point (180) and sweeps clockwise upward; the right arc
	 * starts at 360 and sweeps counter-clockwise to meet it.
	 */
	private void drawTopCircle(Canvas canvas, Paint paint, int radiusPro) {
		// 头部圆角
		canvas.drawArc(new RectF(lineWidth, lineWidth, radius + lineWidth,
				radius + lineWidth), 180, radiusPro, false, paint);
		canvas.drawArc(new RectF(width - lineWidth - radius, lineWidth, width
				- lineWidth, radius + lineWidth), 360, -radiusPro, false, paint);
	}

	private void drawTopLine(Canvas canvas, Paint paint, int endX1, int endX2) {
		// 上面线
		canvas.drawLine(lineWidth + radius / 2, lineWidth, endX1, lineWidth,
				paint);
		canvas.drawLine(width - radius / 2 - lineWidth, lineWidth, endX2,
				lineWidth, paint);
	}

	/**
	 * Both sides start at the upper end of the bottom arcs and run up to endY, which decreases as
	 * progress grows.
	 */
	private void drawVLine(Canvas canvas, Paint paint, int endY) {
		// 竖线
		canvas.drawLine(lineWidth, height - radius / 2 - lineWidth, lineWidth,
				endY, paint);
		canvas.drawLine(width - lineWidth, height - radius / 2 - lineWidth,
				width - lineWidth, endY, paint);
	}

	/**
	 * @param progress
	 *            [0,max]
	 */
	public void setProgress(int progress) {
		// progress容错
		if (progress <= 0) {
			// Negative input becomes 0 and anything at or above max becomes max, so onDraw never
			// sees out-of-range progress.
			progress = 0;
		} else if (progress >= max) {
			progress = max;
		}
		this.progress = progress;
		// postInvalidate schedules the redraw and may be called from a non-UI thread.
		postInvalidate();
	}

	public int getMax() {
		return max;
	}

	/**
	 * Neither redraws nor recomputes the LEVEL thresholds once the first draw has run.
	 */
	public void setMax(int max) {
		this.max = max;
	}

	public int getProgressColor() {
		return progressColor;
	}

	public void setProgressColor(int progressColor) {
		this.progressColor = progressColor;
	}

	public int getProgress() {
		return progress;
	}

}
