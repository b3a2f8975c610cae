/*
 * Drives a time-based animation from the MyGLUtils millisecond clock. bind marks it initialized
 * and start records a start time; after that, each doAnimation call turns the elapsed time into a
 * position within one cycle and passes it to the subclass's onAnimation. Cycles either restart or
 * alternate direction, and they end after repeatCount cycles or never. Listener callbacks fire on
 * start, on each change of cycle and on end. pause, resume, stop and reStart steer the animation
 * through the ended flag and pauseTime, and helper methods map points given relative to the bound
 * view, or absolutely, into frame coordinates.
 */
package me.torrenor.mobilecg.gameengine.opengl;

import android.graphics.Point;
import android.graphics.PointF;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public abstract class GLBaseAnimation {
    public static final int Z_DENSITY = 1000;

    //times type
    public static final int MANY = 0;
    /**
     * With MANY the animation ends once repeatCount cycles have elapsed; with INFINITE,
     * doAnimation never ends it.
     */
    public static final int INFINITE  = 1; //无限循环

    //repeat type
    public static final int RESTART = 0;
    /**
     * With REVERSE, even-numbered cycles play forward and odd-numbered cycles play backward.
     */
    public static final int REVERSE  = 1;
    //relative type
    public static final int ABSOLUTE = 0;
    public static final int RELATIVE_TO_SELF  = 1;

    @TimesType
    protected int timesType = INFINITE;
    @RepeatType
    protected int repeatMode = RESTART;
    @RelativeType
    protected int relativeMode = RELATIVE_TO_SELF;

    /**
     * Set only by bind; start and doAnimation do nothing until it is true.
     */
    protected boolean initialized = false;
    protected boolean ended = false;
    protected boolean started = false;
    /**
     * Set by reStart and resume and cleared by pause and stop; within this class it is read only
     * through isReStart.
     */
    protected boolean reStart = false;
    /**
     * When false, end shows the last frame instead, or frame 0 if a REVERSE animation finished on
     * a backward cycle.
     */
    protected boolean isRecoveryAtEnd = true; //结束时回到初始帧

    protected long startTime = -1;
    protected long startOffset;
    /**
     * Holds the pause timestamp while paused, and the pause length after resume. Example: pause at
     * 5000 stores 5000, and resume at 7000 stores 2000, which doAnimation subtracts from the
     * elapsed time.
     */
    protected long pauseTime = 0; //暫停時間

    protected int repeatCount = 0;
    /**
     * Index of the current cycle; a change in it triggers the repeat callback, and its parity
     * picks the direction in REVERSE mode.
     */
    protected int repeated = 0;

    protected long duration = 2000;

    protected GLBaseView  glBaseView;

    protected GLAnimationListener glAnimationListener;

    /**
     * Receives a time in ms within one cycle: normally [0, duration) going forward, duration minus
     * that when playing backward, and 0 or duration - 1 when the animation ends.
     */
    protected abstract void onAnimation(long timeInDuration);

    /**
     * Hook run at the end of bind, after the view and listener are set.
     */
    protected void onBind() {
    };

    public GLBaseAnimation() {
    }

    public GLBaseAnimation(@TimesType int timesType, @RepeatType int repeatMode, @RelativeType int relativeMode, int repeatCount, long duration) {
        this.timesType = timesType;
        this.repeatMode = repeatMode;
        this.relativeMode = relativeMode;
        this.repeatCount = repeatCount;
        this.duration = duration;
    }

    public final void doAnimation() {
        if (!initialized || !started || ended) {
            return;
        }

        long currentTime = MyGLUtils.getCurrentTimeMS();
        // Time since the start, less the start delay and the paused time. Example: started at 1000
        // with offset 300, now 1500 and no pause gives 200. A negative value means the delay has
        // not run out yet.
        long relateTime = currentTime - startOffset - startTime - pauseTime;

        if (relateTime < 0) {
            return;
        } else {

            switch (repeatMode) {
                case RESTART:
                    doRestartAnimation(relateTime);
                    break;

                case REVERSE:
                    doReverseAnimation(relateTime);
                    break;
            }
        }
    }

    private void doRestartAnimation(long relateTime) {
        // Example: repeatCount 3 and duration 2000 end only once relateTime exceeds 6000, so at
        // exactly 6000 frame 0 of cycle 3 is still played once.
        if (timesType == MANY && relateTime > repeatCount * duration) {
            end();
        } else {
            // duration must be nonzero here, since a zero duration makes the modulo throw
            // ArithmeticException.
            long timeInDuration = relateTime % duration;

            // repeated starts at 0, so the first cycle fires no repeat callback; a frame gap that
            // skips several cycles fires it only once.
            if (repeated != (int) (relateTime / duration)) {
                repeated = (int) (relateTime / duration);
                if (glAnimationListener != null) {
                    glAnimationListener.onGLAnimationRepeat(this, glBaseView);
                }
            }

            onAnimation(timeInDuration);
        }
    }

    private void doReverseAnimation(long relateTime) {
        if (timesType == MANY && relateTime > repeatCount * duration) {
            end();
        } else {
            long timeInDuration = relateTime % duration;

            if (repeated != (int) (relateTime / duration)) {
                repeated = (int) (relateTime / duration);

                if (glAnimationListener != null) {
                    glAnimationListener.onGLAnimationRepeat(this, glBaseView);
                }
            }

            // Example: with duration 2000, relateTime 2500 is in cycle 1 (odd), so onAnimation
            // receives 2000 - 500 = 1500.
            if ((repeated & 1) == 0) {
                onAnimation(timeInDuration);
            } else {
                onAnimation(duration - timeInDuration);
            }
        }
    }

    /**
     * Draws the final frame, then sets ended so that doAnimation stops, and finally notifies the
     * listener.
     */
    private void end() {
        if (isRecoveryAtEnd) {
            onAnimation(0);
        } else {
            if (repeatMode == REVERSE && (repeated & 1) == 1) {
                onAnimation(0);
            } else {
                // duration - 1 is the last value within a forward cycle's [0, duration) range.
                onAnimation(duration - 1);
            }
        }
        ended = true;

        if (glAnimationListener != null) {
            glAnimationListener.onGLAnimationEnd(this, glBaseView);
        }
    }

    /**
     * @param durationMillis Length of time in milliseconds that the animation
     *                       takes to reach its final state.
     */
    public void setDuration(long durationMillis) {
        // Zero passes this check.
        if (durationMillis < 0) {
            throw new IllegalArgumentException("GLBaseAnimation duration cannot be negative");
        }
        duration = durationMillis;
    }

    /**
     * 必须调用，否则无法进行动画
     *
     * @param glBaseView
     */
    public void bind(@NonNull GLBaseView glBaseView) {
        // Keeps whatever listener is already set.
        bind(glBaseView, glAnimationListener);
    }

    /**
     * 必须调用，否则无法进行动画
     *
     * @param glBaseView
     */
    public void bind(@NonNull GLBaseView glBaseView, @Nullable GLAnimationListener glAnimationListener) {
        // The only place initialized is set, so binding is required before start.
        this.glBaseView = glBaseView;
        this.glAnimationListener = glAnimationListener;
        this.initialized = true;
        onBind();
    }


    /**
     * 开始动画
     * <dl>
     * <dt><b>Prerequisite:</b></dt>
     * <dd>初始化应该是在开始之前。</dd>
     * </dl>
     *
     * @see #GLBaseAnimation()
     * @see #setStartOffset(long)
     */
    public void start(long startOffset) {
        // Ignored until bound, and ignored once started; a second start does nothing, while
        // reStart replays an ended animation.
        if (!initialized || started) {
            return;
        }

        // Uses the same clock as doAnimation, so the two timestamps can be subtracted.
        this.startTime = MyGLUtils.getCurrentTimeMS();
        this.startOffset = startOffset;

        started = true;

        if (glAnimationListener != null) {
            glAnimationListener.onGLAnimationStart(this, glBaseView);
        }
    }

    @NonNull
    public Point3DF getAbsolutePoint3DF(@NonNull Point3D src) {
        switch (relativeMode) {
            case ABSOLUTE:
                return new Point3DF(glBaseView.point2PointF(src), src.z / 1000);

            case RELATIVE_TO_SELF:
                return new Point3DF(relativeSelfToAbsolute(src), src.z / 1000);
            default:
                throw new IllegalArgumentException("relativeMode must be @RelativeType");
        }
    }

    @NonNull
    public Point3DF getAbsolutePoint3DF(@NonNull Point3DF src) {
        switch (relativeMode) {
            case ABSOLUTE:
                // In ABSOLUTE mode the same instance is returned, not a copy.
                return src;

            case RELATIVE_TO_SELF:
                return new Point3DF(relativeSelfToAbsolute(src), src.z);
            default:
                throw new IllegalArgumentException("relativeMode must be @RelativeType");
        }
    }

    @NonNull
    public PointF getAbsolutePointF(@NonNull Point src) {
        switch (relativeMode) {
            case ABSOLUTE:
                return glBaseView.point2PointF(src);

            case RELATIVE_TO_SELF:
                return relativeSelfToAbsolute(src);
            default:
                throw new IllegalArgumentException("relativeMode must be @RelativeType");
        }
    }

    @NonNull
    public PointF getAbsolutePointF(@NonNull PointF src) {
        switch (relativeMode) {
            case ABSOLUTE:
                return src;

            case RELATIVE_TO_SELF:
                return relativeSelfToAbsolute(src);
            default:
                throw new IllegalArgumentException("relativeMode must be @RelativeType");
        }
    }

    /**
     *
     * view中心为原点，往右x为正，往下y为正
     *
     *  -1~1为glView的长宽
     *
     * @param src
     * @return
     */
    @NonNull
    private PointF relativeSelfToAbsolute(@NonNull PointF src) {
        // Maps -1..1 across the border rect around its center. Example: for rect (0,0,2,2) the
        // center is (1,1); src (1,1) gives x = 1 - (-1)(1) = 2 and y = 1 - 1×1 = 0.
        PointF viewPoint = new PointF(glBaseView.getBorderRectF().centerX(), glBaseView.getBorderRectF().centerY());

        float maxH = glBaseView.getBorderRectF().height() / 2;
        float maxW = - glBaseView.getBorderRectF().width() / 2;

        viewPoint.x -=  maxW * src.x;
        viewPoint.y -=  maxH * src.y;
        return viewPoint;
    }

    /**
     *
     * 按view边框相对glFrame右上角的偏移平移坐标
     *
     * @param src
     * @return
     */
    @NonNull
    private PointF relativeSelfToAbsolute(@NonNull Point src) {
        // After the view's own conversion, x is shifted left by the gap from the border's right
        // edge to the frame ratio, and y is shifted by 1 minus the border top.
        PointF viewPoint = glBaseView.point2PointF(src);

        float right  = glBaseView.getGlFrame().getRatio() - glBaseView.getBorderRectF().right;
        viewPoint.x -=  right;

        float bottom = 1 - glBaseView.getBorderRectF().top;
        viewPoint.y -=  bottom;

        return viewPoint;
    }

    /**
     * Acts only on an animation that was started and has ended. startOffset and pauseTime are left
     * unchanged, so doAnimation still subtracts them.
     */
    public void reStart() {
        if (initialized && started && ended) {
            this.startTime = MyGLUtils.getCurrentTimeMS();

            this.repeated = 0;
            this.reStart = true;
            this.ended = false;
        }
    }

    public void resume() {
        // Turns the timestamp stored by pause into the length of the pause, so it must follow
        // pause.
        pauseTime = MyGLUtils.getCurrentTimeMS() - pauseTime;
        this.reStart = true;
        this.ended = false;
    }

    public void pause() {
        // Setting ended makes doAnimation skip frames; no end callback or final frame is produced.
        this.ended = true;
        this.reStart = false;
        pauseTime = MyGLUtils.getCurrentTimeMS();
    }

    public void stop() {
        // Unlike end, this neither draws a final frame nor notifies the listener.
        this.repeated = 0;
        this.reStart = false;
        this.ended = true;
    }


    public GLAnimationListener getGlAnimationListener() {
        return glAnimationListener;
    }

    public void setGlAnimationListener(GLAnimationListener glAnimationListener) {
        this.glAnimationListener = glAnimationListener;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    /**
     * Consulted only when timesType is MANY.
     */
    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    @RepeatType
    public int getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(@RepeatType int repeatMode) {
        this.repeatMode = repeatMode;
    }

    @RelativeType
    public int getRelativeMode() {
        return relativeMode;
    }

    public void setRelativeMode(@RelativeType int relativeMode) {
        this.relativeMode = relativeMode;
    }


    public int getRepeated() {
        return repeated;
    }

    public boolean isRecoveryAtEnd() {
        return isRecoveryAtEnd;
    }

    public void setIsRecoveryAtEnd(boolean isRecoveryAtEnd) {
        this.isRecoveryAtEnd = isRecoveryAtEnd;
    }

    public boolean isEnded() {
        return ended;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isReStart() {
        return reStart;
    }

    /**
     * Int constants allowed for timesType; the two annotations below do the same for repeatMode
     * and relativeMode.
     */
    @IntDef({MANY, INFINITE})
    public @interface TimesType {}

    @IntDef({RESTART, REVERSE})
    public @interface RepeatType {}

    @IntDef({ABSOLUTE, RELATIVE_TO_SELF})
    public @interface RelativeType {}
}
