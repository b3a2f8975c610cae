/*
 * Rotates a view about its vertical axis once per cycle. onAnimation turns elapsed time into an
 * angle and reports it to the optional CallBack. It then builds the view's matrix from the
 * renderer's MVP matrix: a translation to the border-rect centre, a depth offset, and a Y-axis
 * rotation. The result is stored on the view with setMatrix. The angle sweeps 0 to 90 degrees in
 * the first half of the duration and 270 to 360 in the second.
 */
package me.torrenor.mobilecg.gameengine.opengl;

import android.graphics.PointF;
import android.opengl.Matrix;

public class GLFlipAnimation extends GLBaseAnimation {

    protected CallBack callBack;

    protected float[] mMVPMatrix=new float[16];
    protected final float[] mRotationMatrix=new float[16];
    protected float[] matrix=new float[16];
    protected float startAngle1 = 0;
    protected float startAngle2 = 270;
    protected float angle;
    protected float angleVelocity;

    public GLFlipAnimation(int repeat,long duration,CallBack callBack){
        super(0,0,0,repeat,duration);
        // With 180 degrees spread over the whole duration, each half covers 90 degrees. Example: a
        // duration of 1000 ms gives 0.18 degrees per millisecond.
        angleVelocity = 180f / duration;
        this.callBack = callBack;
    }

    @Override
    protected void onAnimation(long timeInDuration) {
        // With duration 1000, t=250 gives 0+0.18*250=45 and t=750 gives 270+0.18*(750%500)=315.
        // Exactly t=500 takes this first branch, where 500%500=0, so the angle is 0. duration must
        // be at least 2, or duration/2 is zero and the modulus throws ArithmeticException.
        if(timeInDuration>(duration / 2)){
            angle = startAngle2 + angleVelocity * ((int) timeInDuration % (duration / 2));
        }else {
            angle = startAngle1 + angleVelocity * ((int) timeInDuration % (duration / 2));
        }

        if (callBack != null) {
            callBack.angleChanged(angle, timeInDuration, duration);
        }
        mMVPMatrix = glBaseView.getGlFrame().getBaseRenderer().getMMVPMatrix(mMVPMatrix);
        glBaseView.setBasePointF(new PointF(glBaseView.borderRectF.centerX(), glBaseView.borderRectF.centerY()));
        // The z offset is the border width times |sin(angle)|, so it is largest at 90 and 270
        // degrees, when the view is edge-on, and zero at 0 and 360.
        Matrix.translateM(mMVPMatrix, 0, glBaseView.getBasePointF().x, glBaseView.getBasePointF().y, glBaseView.borderRectF.width() * Math.abs((float) Math.sin(angle * Math.PI / 180)));
        Matrix.setRotateM(mRotationMatrix, 0, angle, 0, 1.0f, 0.0f);
        // The rotation is multiplied on the right, so it acts in the view's own space before the
        // translation moves the view to its centre.
        Matrix.multiplyMM(matrix, 0, mMVPMatrix, 0, mRotationMatrix, 0);
        glBaseView.setMatrix(matrix);
    }

    public interface CallBack{
        void angleChanged(float angle,long timeInDuration,long duration);
    }
}
