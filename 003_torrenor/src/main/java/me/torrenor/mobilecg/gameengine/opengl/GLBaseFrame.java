/*
 * Groups views built by a subclass and places them on an OpenGL surface from pixel coordinates.
 * create must run first: it calls the hooks and createViews, creates each view and sets each
 * view's matrix. Pixel rectangles and points are converted using the GLSurfaceView's current size:
 * y goes from 1 at the top to -1 at the bottom, and x goes from the width-to-height ratio at pixel
 * 0 down to its negative at the right edge. The border and base-point setters recompute those
 * coordinates for every view, while the angle, scale and alpha setters forward to each view.
 */
package me.torrenor.mobilecg.gameengine.opengl;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import me.torrenor.mobilecg.util.FuncList;

public abstract class GLBaseFrame<T extends GLBaseView> {

    /**
     * Null until create runs; the methods that loop over views assume it is set.
     */
    protected T[] views;
    protected int surfaceWidth;
    protected int surfaceHeight;
    protected boolean active = true;
    /**
     * Pixel bounds; setBorderRect(int...) changes this object in place, so a Rect passed to the
     * constructor changes too.
     */
    protected Rect borderRect;
    /**
     * Pixel base point; setBasePoint(int, int) also changes the object in place.
     */
    protected Point basePoint;
    /**
     * Pixel offsets added to the border before conversion; they don't affect the base point and
     * apply only at the next border recalculation.
     */
    private int transX;
    private int transY;
    protected GLBaseAnimation animation;
    private GLBaseRenderer baseRenderer;
    /**
     * Kept apart from the views' alpha; setAlpha does not change it.
     */
    float frameAlpha = 1.0f;

    public abstract T[] createViews();

    public abstract void update();

    /**
     * beforeCreateView and afterCreateView bracket create, and the latter runs after positions are
     * set.
     */
    public void beforeCreateView(){}
    public void beforeConstructor(){}
    public void afterCreateView(){}

    /**
     * 构造
     * @param surfaceWidth  窗口宽度
     * @param surfaceHeight 窗口高度
     * @param borderRect    视图边界：左上右下四个坐标
     */
    public GLBaseFrame(int surfaceWidth, int surfaceHeight, Rect borderRect, GLBaseRenderer baseRenderer) {
        // Centers the base point in the border, for example Rect(100,200,300,600) gives (200,400).
        this(surfaceWidth, surfaceHeight, borderRect, new Point(borderRect.centerX(), borderRect.centerY()), baseRenderer);
    }

    /**
     * 构造
     *
     * @param surfaceWidth  窗口宽度
     * @param surfaceHeight 窗口高度
     * @param borderRect    视图边界：左上右下四个坐标
     * @param basePoint     视图基准点，视图移动的主要依据
     */
    public GLBaseFrame(int surfaceWidth, int surfaceHeight, Rect borderRect, Point basePoint, GLBaseRenderer renderer) {
        // Runs before any field here is assigned and before a subclass's own field initializers,
        // so an override sees default values.
        beforeConstructor();
        this.borderRect = borderRect;
        this.surfaceHeight = surfaceHeight;
        this.surfaceWidth = surfaceWidth;
        this.basePoint = basePoint;
        this.baseRenderer = renderer;
    }

    /**
     * 创建视图
     */
    public final void create() {
        beforeCreateView();
        this.views = createViews();
        // A view whose create throws is skipped but stays in the array and still gets its matrix
        // below.
        for (T view : this.views) {
            try {
                view.create();
            } catch (Exception e) {
                continue;
            }
        }
        resetAllPosition();
        afterCreateView();
    }

    /**
     * 获得指定视图矩阵
     * @param index 视图序号
     * @return 视图矩阵
     */
    public float[] getMatrix(int index) {
        // Built from the view's own basePointF and angle, not from this frame's basePoint.
        float[] matrix = views[index].calculateMatrix(views[index].basePointF, views[index].angle);
        return matrix;
    }

    /**
     * 获得视图的边界点的OpenGL坐标
     * @return RectF
     */
    public RectF getBorderRectF() {
        return getBorderRectF(borderRect);
    }

    /**
     * 计算边界Rect对应的OpenGL坐标边界点
     * @param rect 像素边界
     * @return rectF OpenGL坐标边界
     */
    public RectF getBorderRectF(Rect rect) {
        RectF borderRectF = new RectF();
        calculateBorderRectF(rect,borderRectF);
        return borderRectF;
    }

    /**
     * 根据Rect计算出RectF
     */
    public void calculateBorderRectF(Rect borderRect, RectF borderRectF){
        // 使用GLSurfaceView的实际尺寸
        int surfaceWidth = baseRenderer.getGlSurfaceView().getWidth();
        // Reads the view's live size rather than the surfaceWidth and surfaceHeight fields.
        int surfaceHeight = baseRenderer.getGlSurfaceView().getHeight();
        float ratio = surfaceWidth * 1.0f / surfaceHeight;
        // RectF.left comes from rect.right because x is mirrored: on a 1080x1920 surface (ratio
        // 0.5625), pixels 0 to 540 give left 0 and right 0.5625, and y 0 to 960 gives top 1 and
        // bottom 0.
        borderRectF.left = (1 - 2 * (borderRect.right + transX) * 1.0f / surfaceWidth) * ratio;
        borderRectF.top = 1 - 2 * (borderRect.top + transY) * 1.0f / surfaceHeight;
        borderRectF.right = (1 - 2 * (borderRect.left + transX) * 1.0f / surfaceWidth) * ratio;
        borderRectF.bottom = 1 - 2 * (borderRect.bottom + transY) * 1.0f / surfaceHeight;
    }

    /**
     * 计算基准点Point对应的OpenGL坐标基准点PointF
     * @return basePointF
     */
    public PointF getBasePointF(Point basePoint) {
        PointF basePointF = new PointF();
        calculateBasePointF(basePoint,basePointF);
        return basePointF;
    }

    /**
     * 根据Point计算出PointF
     */
    public void calculateBasePointF(Point basePoint, PointF basePointF){
        // 使用GLSurfaceView的实际尺寸
        int surfaceWidth = baseRenderer.getGlSurfaceView().getWidth();
        int surfaceHeight = baseRenderer.getGlSurfaceView().getHeight();
        float ratio = surfaceWidth * 1.0f / surfaceHeight;
        // Same mapping as the border but without transX/transY: pixel (540, 480) on 1080x1920
        // becomes (0, 0.5).
        basePointF.set((1 - 2 * basePoint.x * 1.0f / surfaceWidth) * ratio,1 - 2 * basePoint.y * 1.0f / surfaceHeight);

    }

    /**
     * 计算基准点对应的OpenGL坐标
     * @return PointF
     */
    public PointF getBasePointF() {
        return getBasePointF(basePoint);
    }

    /**
     * 重置指定序号的视图坐标位置
     */
    public void resetPosition(int i) {
        // Out-of-range indexes are ignored here, while getMatrix itself would throw.
        if (i < 0 || i >= views.length) {
            return;
        }
        views[i].setMatrix(getMatrix(i));
    }

    /**
     * 重置所有视图位置
     */
    public void resetAllPosition() {
        for (int i = 0; i < views.length; i++) {
            views[i].setMatrix(getMatrix(i));
        }
    }

    /**
     * 设置视图边界
     */
    public void setBorderRect(Rect borderRect) {
        this.borderRect = borderRect;
        resetAllViewsBorderRectF();
    }

    /**
     * 设置视图边界
     */
    public void setBorderRect(int l, int t, int r, int b) {
        this.borderRect.set(l, t, r, b);
        resetAllViewsBorderRectF();
    }

    /**
     * 根据更新后的borderRect更新所有Views的BorderRectF
     */
    public void resetAllViewsBorderRectF(){
        for(T v : views){
            // Writes into the RectF each view returns, then has the view reposition itself.
            calculateBorderRectF(borderRect, v.getBorderRectF());
            v.resetPosition();
        }
    }

    /**
     * 将所有视图添加到渲染器
     */
    public void addToRenderer(GLBaseRenderer baseRenderer) {
        if (baseRenderer != null) {
            baseRenderer.addViews(views);
        }
    }

    /**
     * 从渲染器中删除视图
     */
    public void removeFromRenderer(GLBaseRenderer baseRenderer) {
        baseRenderer.removeViews(views);
    }

    /**
     * 设置视图的透明度
     */
    public void setAlpha(final float alpha) {
        // Applies the same alpha to each view in the array.
        FuncList.from(views).iterate(view -> view.setAlpha(alpha));
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Rect getBorderRect() {
        return borderRect;
    }


    /**
     * 获得基准点
     */
    public Point getBasePoint() {
        return basePoint;
    }

    /**
     * 获得窗口宽度
     */
    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    public void setSurfaceWidth(int surfaceWidth) {
        this.surfaceWidth = surfaceWidth;
    }

    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    public void setSurfaceHeight(int surfaceHeight) {
        this.surfaceHeight = surfaceHeight;
    }

    public GLBaseView[] getView() {
        // Returns the internal array itself.
        return views;
    }

    public GLBaseAnimation getAnimation() {
        return animation;
    }

    public void setAnimation(GLBaseAnimation animation) {
        this.animation = animation;
    }

    /**
     * 设置基准点，根据基准点制定移动坐标
     */
    public void setBasePoint(Point basePoint) {
        this.basePoint = basePoint;
        resetAllViewsBasePointF();
    }

    /**
     * 根据更新后的basePoint更新所有Views的basePointF
     */
    public void resetAllViewsBasePointF(){
        for(T v:views){
            // Only each view's basePointF is recomputed; no view is repositioned on this path.
            calculateBasePointF(basePoint, v.getBasePointF());
        }
    }

    public void setBasePoint(int x, int y) {
        this.basePoint.set(x, y);
        resetAllViewsBasePointF();
    }

    /**
     * 获得宽高比率
     */
    public float getRatio() {
        int surfaceWidth = baseRenderer.getGlSurfaceView().getWidth();
        int surfaceHeight = baseRenderer.getGlSurfaceView().getHeight();
        // Same factor the conversions apply to x; with a zero height the float division gives
        // Infinity or NaN instead of throwing.
        return surfaceWidth * 1.0f / surfaceHeight;
    }

    /**
     * 窗体X方向转化坐标
     */
    public void setTransX(int transX) {
        this.transX = transX;
    }

    /**
     * 窗体Y方向转化坐标
     */
    public void setTransY(int transY) {
        this.transY = transY;
    }

    /**
     * 设置所有视图图形静态方向角度
     * @param angle 方向角
     */
    public void setViewsAngle(int angle) {
        for (GLBaseView view : views) {
            view.setAngle(angle);
        }
    }

    /**
     * 设置指定图形方向角度 angle
     *
     * @param angle     方向角
     * @param viewIndex 图形序号
     */
    public void setViewAngle(int angle, int viewIndex) {
        // Only indexes at or past the length are ignored; a negative one throws
        // ArrayIndexOutOfBoundsException.
        if (viewIndex >= this.views.length) {
            return;
        }
        this.views[viewIndex].setAngle(angle);
    }

    /**
     * 设置所有图形动态缩放比例
     *
     * @param scalex 水平比例
     * @param scaley 垂直比例
     */
    public void setViewsScale(float scalex, float scaley) {
        // This form leaves each view's scaleZ as it was.
        for (GLBaseView view : views) {
            view.setScaleX(scalex);
            view.setScaleY(scaley);
        }
    }

    /**
     * 设置所有图形动态缩放比例
     *
     * @param scalex 水平比例
     * @param scaley 垂直比例
     * @param scalez 屏幕距离缩放
     */
    public void setViewsScale(float scalex, float scaley, float scalez) {
        for (GLBaseView view : views) {
            view.setScaleX(scalex);
            view.setScaleY(scaley);
            view.setScaleZ(scalez);
        }
    }

    public GLBaseRenderer getBaseRenderer() {
        return baseRenderer;
    }

    public void setFrameAlpha(float alpha) {
        frameAlpha = alpha;
    }

    public float getFrameAlpha() {
        return frameAlpha;
    }
}
