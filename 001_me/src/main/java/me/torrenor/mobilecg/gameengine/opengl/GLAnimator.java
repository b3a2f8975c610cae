/*
 * Steps a value through a list of keyframes by wall-clock time. Each pair of neighbouring values
 * is one segment lasting duration milliseconds and is interpolated linearly; one pass covers all
 * segments. The caller invokes updateAnimator once per frame: the first call anchors the clock,
 * and each call reports the current segment and value to the listener. repeat counts the passes
 * left, and a negative count never reaches zero; isOver turns true at zero, and onEnd has to be
 * called separately.
 */
package me.torrenor.mobilecg.gameengine.opengl;

public class GLAnimator {
    private float[] values;
    private int duration;
    private int timesPerPeriod;
    private int repeat;
    private long lastStart = 0;
    AnimatorUpdateListener updateListener;


    private GLAnimator(){}

    public static GLAnimator ofFloats(int duration, int repeat, float... values) {
        GLAnimator animator = new GLAnimator();
        animator.values = values;
        // Length of one full pass in milliseconds; for example, 3 values at 500 ms give 2 segments
        // and 1000 ms.
        animator.timesPerPeriod = (values.length - 1) * duration;
        animator.repeat = repeat;
        animator.duration = duration;
        return animator;
    }

    public boolean isOver() {
        return repeat == 0;
    }

    public void setUpdateListener(AnimatorUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    public void updateAnimator() {
        // A lastStart of 0 means the animator has not run yet, so the clock starts at the first
        // update rather than at creation.
        if (lastStart == 0) {
            lastStart = System.currentTimeMillis();
        }
        if (repeat == 0) {
            return;
        }
        long timeDuration = System.currentTimeMillis() - lastStart;

        //计算本次是第几次
        int steps = (int) (timeDuration / duration);

        //计算周期内剩余的时间
        long timeLeft = timeDuration % duration;
        // Fraction of the current segment already elapsed, in [0, 1).
        float period = timeLeft * 1f / duration;

        // values needs at least two entries and duration must be nonzero, or these divisions throw
        // ArithmeticException. Example: values {0,10,20}, duration 500 and 1250 ms elapsed give
        // steps 2, timeLeft 250, period 0.5, step 0 and one finished pass.
        int step = steps % (values.length-1);
        if (repeat > 0) {
            int passes = steps / (values.length - 1);
            repeat = repeat - passes;
            // Moving lastStart past the finished passes keeps the elapsed time inside the current
            // pass. In the example, repeat 3 becomes 2, lastStart gains 1000 and the reported
            // value is 0 + 10 × 0.5 = 5.
            lastStart += passes * (long) timesPerPeriod;
            if (repeat < 0) {
                repeat = 0;
            }
        }

        // After the last pass the final keyframe is reported instead of an interpolated value, so
        // the output settles exactly on it.
        if (repeat == 0) {
            if (updateListener != null) {
                updateListener.onDuration(step, values[values.length-1]);
            }
        } else if (updateListener != null) {
            updateListener.onDuration(step, values[step] + (values[step+1] - values[step]) *  period);
        }
    }

    /**
     * updateAnimator never calls this, so the end notification comes only from an explicit call.
     */
    public void onEnd() {
        if (null != updateListener) {
            updateListener.onEnd();
        }
    }

    public interface AnimatorUpdateListener {
        void onDuration(int step, float value);

        void onEnd();
    }

}
