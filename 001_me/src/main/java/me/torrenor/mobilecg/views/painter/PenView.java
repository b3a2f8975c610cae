/*
 * Provides a touch drawing view that records the user's strokes and replays strokes held by the
 * paint handler for the current page. Touch events pass through the handleAction methods into
 * touchStart, touchMove and touchEnd. These build a Path from quadratic segments, collect points
 * into tempLine, and on lift draw the path into an off-screen bitmap and store the line in the
 * handler. onDraw paints that bitmap, then the stroke still in progress. Redraw, undo and redo
 * make a blank bitmap and replay every stored line through the same touch methods. Nothing is
 * drawn until onLayout has set the view size, because the bitmap is created from it.
 */
package me.torrenor.mobilecg.views.painter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.handler.PaintHandler;
import me.torrenor.mobilecg.handler.interfaces.IPaintHandler;
import me.torrenor.mobilecg.listener.NormalCallback;
import me.torrenor.mobilecg.util.Utils;

public class PenView extends View {

    private static final int DEFAULT_STROKE_WIDTH = 20;
    private static final int DEFAULT_COLOR = Color.RED;
    private static final int CANVAS_BG_COLOR = Color.TRANSPARENT;

    private static final int PEN_MODE_NORMAL = 0;
    private static final int PEN_MODE_MARK = 1;
    private static final int PEN_MODE_ROUND = 2;
    /**
     * A local stroke that reaches this many points is ended and continued as a new line (see
     * touchMove).
     */
    private static final int MAX_POINT_COUNT = 255;

    /**
     * Scale and image size are passed to the paint handler when compressed lines are turned into
     * screen coordinates.
     */
    private float scale = 1.0F;

    private Paint paint;
    private Path path;
    private Bitmap cachedBitmap;
    private Canvas cacheCanvas;
    private Paint bitmapPaint;

    /**
     * Last point added to the path; touchMove uses it as the curve control point and touchEnd as
     * the final lineTo target.
     */
    private int mX, mY;

    private int strokeWidth = DEFAULT_STROKE_WIDTH;
    private int penColor = DEFAULT_COLOR;
    private int penMode = PEN_MODE_NORMAL;

    private int viewWidth, viewHeight;
    private int imageWidth, imageHeight;
    private int page;

    /**
     * Gates only touch input; replayed and server lines are drawn regardless.
     */
    private boolean drawEnable = false;

    private PenCallback penCallback;
    /**
     * Stroke being recorded; only touchStart with isLocal true replaces it, and drawFromServer
     * restores it afterwards.
     */
    private PaintLine tempLine;
    /**
     * Pointer that started the current stroke; moves from any other pointer are ignored.
     */
    private int lastPointId;
    /**
     * Set while drawFromServer replays a line, so touchMove does not split that line at the point
     * limit.
     */
    private boolean drawingFromServer;

    IPaintHandler paintHandler;

    public interface PenCallback {
        void onDown();

        void onUp(PaintLine paintLine);

        void onMove(float x, float y);

        void onRevoke(int newLastIndex);

        void onRedo(int newLastIndex);
    }

    public PenView(Context context) {
        super(context);
        initView(context, null);
    }

    public PenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public PenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    /**
     * Calls onFinishInflate by hand, since a view built in code does not get the call an inflater
     * would make.
     */
    public static PenView build(Context context) {
        PenView pad = new PenView(context);
        pad.onFinishInflate();
        return pad;
    }

    public static PenView build(Context context, AttributeSet attrs) {
        PenView pad = new PenView(context, attrs);
        pad.onFinishInflate();
        return pad;
    }

    public static PenView build(Context context, AttributeSet attrs, int defStyleAttr) {
        PenView pad = new PenView(context, attrs, defStyleAttr);
        pad.onFinishInflate();
        return pad;
    }

    void init() {
        paintHandler = PaintHandler.getInstance_(getContext());
    }

    /**
     * Without attributes, drawEnable stays false; with attributes, it defaults to true.
     */
    private void initView(Context context, AttributeSet attrs) {
        init();
        if (null != attrs) {
            TypedArray customTArray = context.obtainStyledAttributes(attrs, R.styleable.Solrofen_PenView);
            drawEnable = customTArray.getBoolean(R.styleable.Solrofen_PenView_hw_drawEnable, true);
            strokeWidth = customTArray.getDimensionPixelSize(R.styleable.Solrofen_PenView_hw_penStroke, DEFAULT_STROKE_WIDTH);
            penColor = customTArray.getColor(R.styleable.Solrofen_PenView_hw_penColor, DEFAULT_COLOR);
            penMode = customTArray.getInt(R.styleable.Solrofen_PenView_hw_penMode, PEN_MODE_NORMAL);
            customTArray.recycle();
        }
    }

    /**
     * Runs on every layout. The bitmap and its canvas are only made here while cacheCanvas is
     * still null, and no bitmap is made while the size is zero. refreshAll then redraws or clears,
     * and both paths go through clearCanvas, which makes a bitmap at the current size.
     */
    private void initPainter() {
        if (null == path) {
            path = new Path();
        }
        if (null == bitmapPaint) {
            bitmapPaint = new Paint(Paint.DITHER_FLAG);
        }
        if (null == paint) {
            paint = new Paint();
        }
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(penColor);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(getCapFromPenMode());
        if (null == cacheCanvas) {
            cachedBitmap = initCacheBitmap();
            if (null != cachedBitmap) {
                cacheCanvas = new Canvas(cachedBitmap);
                cacheCanvas.drawColor(CANVAS_BG_COLOR);
            }
        }
        refreshAll();
    }

    public void refreshAll() {
        if (paintHandler.getPaintLineSize(page) > 0) {
            reDrawAllPaths();
        } else {
            clearCanvas();
        }
    }

    /**
     * Any value other than the three known modes falls back to BUTT.
     */
    private Paint.Cap getCapFromPenMode() {
        switch (penMode) {
            case PEN_MODE_NORMAL:
                return Paint.Cap.BUTT;
            case PEN_MODE_MARK:
                return Paint.Cap.SQUARE;
            case PEN_MODE_ROUND:
                return Paint.Cap.ROUND;
            default:
                return Paint.Cap.BUTT;
        }
    }

    /**
     * Returns null when either view dimension is zero or the allocation runs out of memory;
     * callers then keep no bitmap and onDraw draws nothing.
     */
    private Bitmap initCacheBitmap() {
        Bitmap bitmap = null;
        try {
            if (viewWidth == 0 || viewHeight == 0) {
                return null;
            }
            Utils.debugFormat("PenView initCacheBitmap width : %d, height : %d", viewWidth, viewHeight);
            bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            Utils.debugFormat("initCacheBitmap error : %s", e.getMessage());
            e.printStackTrace();
        }
        return bitmap;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPenCallback(PenCallback penCallback) {
        this.penCallback = penCallback;
    }

    public void setDrawEnable(boolean drawEnable) {
        this.drawEnable = drawEnable;
        invalidate();
    }

    public void setPenColor(int penColor) {
        this.penColor = penColor;
        if (null != paint) {
            paint.setColor(this.penColor);
        }
        invalidate();
    }

    public int getPenColor() {
        return this.penColor;
    }

    public Paint getPaint() {
        return this.paint;
    }

    public void setPenMode(int penMode) {
        this.penMode = penMode;
        if (null != paint) {
            paint.setStrokeCap(getCapFromPenMode());
        }
        invalidate();
    }

    /**
     * Replaces the bitmap with a new blank one rather than erasing the old one. If the size is
     * zero, cachedBitmap becomes null while cacheCanvas keeps its previous target.
     */
    public void clearCanvas() {
        if (null != path) {
            path.reset();
        }
        cachedBitmap = initCacheBitmap();
        if (null != cachedBitmap) {
            cacheCanvas = new Canvas(cachedBitmap);
            cacheCanvas.drawColor(CANVAS_BG_COLOR);
        }
        invalidate();
    }

    /**
     * The count is read before revoking, so with 5 lines the callback gets 4.
     */
    public void revokeOneStepLocal() {
        int paintLineCount = paintHandler.getPaintLineSize(page);
        boolean result = paintHandler.revokeOneLineLocal(page);
        if (!result) {
            return;
        }
        reDrawAllPaths();
        if (null != penCallback) {
            penCallback.onRevoke(paintLineCount - 1);
        }
    }

    public void revokeOneStepFromServer(int index) {
        boolean result = paintHandler.revokeOneLineByIndex(page, index);
        if (result) {
            reDrawAllPaths();
        }
    }

    /**
     * After a redo the last line's index is size - 1; with 6 lines that is 5. The callback fires
     * only when sendData is true.
     */
    public void reDoOneStep(boolean sendData) {
        boolean result = paintHandler.reDoOneLineLocal(page);
        if (!result) {
            return;
        }
        reDrawAllPaths();
        if (null != penCallback && sendData) {
            penCallback.onRedo(paintHandler.getPaintLineSize(page) - 1);
        }
    }

    /**
     * Does nothing until both the view and image sizes are known. Each compressed line is
     * converted once to screen coordinates, and its flag is cleared so later redraws skip the
     * conversion.
     */
    private void reDrawAllPaths() {
        if (viewWidth == 0 || viewHeight == 0 || imageWidth == 0 || imageHeight == 0) {
            return;
        }
        clearCanvas();

        // convert compressed lines to screen coordinates before drawing
        for (PaintLine line : paintHandler.getPaintLines(page)) {
            if (line.isCompressed()) {
                PaintLine tempLine = paintHandler.getPaintLineOnScreen(line, scale, imageWidth, imageHeight);
                line.setPoints(tempLine.getPoints());
                line.setOriginPoints(null);
                line.setCompressed(false);
            }
        }

        // Lines are replayed with isLocal false, so no tempLine is made and nothing is added back
        // to the handler.
        for (PaintLine line : paintHandler.getPaintLines(page)) {
            drawOneLine(line, false, false);
        }
    }

    /**
     * Recycles the bitmap and drops the reference, so onDraw skips drawing until a new bitmap
     * exists.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (null != cachedBitmap) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
    }

    /**
     * Makes a fresh bitmap on reattach if a size from an earlier layout is known.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewWidth > 0 && viewHeight > 0) {
            cachedBitmap = initCacheBitmap();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = right - left;
        viewHeight = bottom - top;
        initPainter();
    }

    /**
     * Before layout, or after detach, the bitmap is null, so nothing is painted.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (null == cachedBitmap || null == bitmapPaint || null == paint) {
            return;
        }
        canvas.drawBitmap(cachedBitmap, 0, 0, bitmapPaint);
        canvas.drawPath(path, paint);
    }

    /**
     * Only local strokes create a new tempLine; replays with isLocal false just restart the path
     * at the first point.
     */
    private void touchStart(int index, int pointId, int x, int y, boolean isLocal, int paintLineColor) {
        if (isLocal) {
            tempLine = new PaintLine(index, paintLineColor, false, new ArrayList<Point>());
            tempLine.addOnePoint(x, y);
        }

        path.reset();
        path.moveTo(x, y);
        mX = x;
        mY = y;
        lastPointId = pointId;
    }

    private void touchEnd(boolean isLocal) {
        // Each quadTo ends at a midpoint, so this line takes the path to the actual last point
        // before it is baked into the bitmap.
        path.lineTo(mX, mY);
        if (null != cacheCanvas) {
            cacheCanvas.drawPath(path, paint);
        }

        path.reset();

        // A stroke whose points all equal the last point, as from a tap without movement, is
        // emptied and not stored.
        if (isLocal && null != tempLine) {
            if (isAllInOnePoint()) {
                tempLine.clearPoints();
                return;
            }
            tempLine.addOnePoint(mX, mY);
            paintHandler.addOneLine(page, tempLine);
        }
    }

    /**
     * Returns true for an empty point list as well.
     */
    private boolean isAllInOnePoint() {
        boolean result = true;
        for (Point point : tempLine.getPoints()) {
            if (point.x != mX || point.y != mY) {
                result = false;
                break;
            }
        }
        return result;
    }

    private void touchMove(int index, int pointId, int x, int y, boolean isLocal) {
        if (lastPointId != pointId) {
            return;
        }
        // Uses the previous point as control and the integer midpoint as end; from mX=10 to x=15
        // the segment ends at 12.
        path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
        mX = x;
        mY = y;
        lastPointId = pointId;

        if (isLocal && null != tempLine) {
            tempLine.addOnePoint(x, y);

            // split the stroke into a new line once it reaches the point limit
            if( tempLine.getPointsSize() == MAX_POINT_COUNT && !drawingFromServer) {
                Utils.debugFormat("PaintDebug PenView touchMove exceed max point");
                // The current stroke is finished and stored first, then a new one with index + 1
                // starts at this same point, so the two lines join without a gap.
                handleActionUp();
                handleActionDown(index + 1, pointId, x, y);
            }
        }
    }

    /**
     * Saves the in-progress local stroke (line, path copy, last point, pointer id) and restores it
     * after drawing. The received line is drawn with isLocal true, so touchEnd stores it through
     * addOneLine, and splitting is suppressed meanwhile.
     */
    public synchronized void drawFromServer(PaintLine paintLine, boolean isEraser, NormalCallback callback) {
        Utils.debug("PaintDebug PenView drawFromServer");
        PaintLine localLine = tempLine;
        Path localPath = new Path(path);
        int localX = mX, localY = mY, localPointId = lastPointId;
        drawingFromServer = true;
        drawOneLine(paintLine, isEraser, true);
        drawingFromServer = false;
        tempLine = localLine;
        if (null != path) {
            path.set(localPath);
        }
        mX = localX;
        mY = localY;
        lastPointId = localPointId;
        if (null != callback) {
            callback.onCallback();
        }
    }

    /**
     * Lines that are null or have no points are skipped. The replay uses pointer id 0 for start
     * and every move, so touchMove's pointer check passes.
     */
    private void drawOneLine(PaintLine line, boolean isEraser, boolean isLocal) {
        if (null == line || null == line.getPoints() || line.getPointsSize() == 0) {
            return;
        }
        switchEraser(isEraser);
        paint.setColor(line.getColor());

        invalidate();
        Point point_0 = line.getOnePoint(0);
        touchStart(line.getIndex(), 0, point_0.x, point_0.y, isLocal, line.getColor());
        invalidate();
        // The loop also visits point 0, giving a zero-length first segment from the start point to
        // itself.
        for (Point p : line.getPoints()) {
            touchMove(line.getIndex(), 0, p.x, p.y, isLocal);
        }
        invalidate();
        touchEnd(isLocal);
        invalidate();

        // Resets the paint color from the line color back to the pen color.
        setPenColor(penColor);
    }

    /**
     * In eraser mode the CLEAR transfer mode wipes pixels in the cached bitmap along the stroke,
     * at twice the stroke width.
     */
    public void switchEraser(boolean on) {
        // clear xfermode
        paint.setXfermode(null);
        paint.setAlpha(0x55);
        if (on) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            paint.setStrokeWidth(strokeWidth * 2);
        } else {
            paint.setColor(penColor);
            paint.setStrokeWidth(strokeWidth);
        }
    }

    /**
     * Always returns true so the view keeps getting move and up events. A new stroke's index is
     * the page's current line count. Actions other than down, move, up and cancel are ignored.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int pointId = event.getPointerId(0);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handleActionDown(paintHandler.getPaintLineSize(page), pointId, x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handleActionUp();
                break;
            case MotionEvent.ACTION_MOVE:
                handleActionMove(paintHandler.getPaintLineSize(page), pointId, x, y);
                break;
        }
        return true;
    }

    private void handleActionDown(int index, int pointId, int x, int y) {
        if (drawEnable) {
            if (null != penCallback) {
                penCallback.onDown();
            }
            touchStart(index, pointId, x, y, true, penColor);
            invalidate();
        }
    }

    private void handleActionMove(int index, int pointId, int x, int y) {
        if (drawEnable) {
            // Clamps the coordinates into 0..viewWidth and 0..viewHeight; for example x = -5
            // becomes 0.
            x = x >= viewWidth ? viewWidth : x;
            y = y >= viewHeight ? viewHeight : y;
            x = x <= 0 ? 0 : x;
            y = y <= 0 ? 0 : y;
            if (null != penCallback) {
                penCallback.onMove(x, y);
            }
            touchMove(index, pointId, x, y, true);
            invalidate();
        }
    }

    /**
     * The callback gets tempLine before touchEnd appends the last point and stores the line.
     */
    private void handleActionUp() {
        if (drawEnable) {
            if (null != penCallback) {
                penCallback.onUp(tempLine);
            }
            touchEnd(true);
            invalidate();
        }
    }

}
