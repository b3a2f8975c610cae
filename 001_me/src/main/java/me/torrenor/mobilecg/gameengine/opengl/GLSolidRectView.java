/*
 * Draws a filled rectangle in one colour with an adjustable alpha. The constructor unpacks an ARGB
 * int into the float array sent as the vColor uniform. onGetBindAttrs must run before onDraw,
 * because it fetches the uniform handles that onDraw writes. Each draw binds the board's program
 * and vertex buffer, then uploads the matrix, alpha and colour. It finishes by drawing two indexed
 * triangles.
 */
package me.torrenor.mobilecg.gameengine.opengl;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * 用于实体为Rect的相关方法
 */
public class GLSolidRectView extends GLBaseView<GLSolidRectBoard> {
    //color
    private float color[] = {0.22265625f, 0.22265625f, 0.22265625f, 0.6f};
    /**
     * Location of the vColor uniform, fetched in onGetBindAttrs.
     */
    private int colorHandle;
    /**
     * Location of the s_alpha uniform; onDraw writes the view's alpha into it every frame.
     */
    private int alphaSlot;//透明度控制

    public GLSolidRectView(@NonNull RectF rectF, @NonNull PointF pointF, int color) {
        this(rectF,pointF,null,color);
    }

    public GLSolidRectView(@NonNull RectF rectF, @NonNull PointF pointF, @Nullable GLBaseFrame glFrame,int color) {
        super(rectF, pointF, glFrame, 1);

        // setColor overwrites all four entries of the default grey, so that default only matters
        // if color is never set.
        setColor(color);

    }

    @Override
    protected GLSolidRectBoard createGLRect() {
        RectF rectF=getRelativeRect();
        return new GLSolidRectBoard(rectF);
    }

    @Override
    protected void initParams() {
        // All four channels, alpha included, are multiplied by s_alpha. An s_alpha of 0.5
        // therefore halves both the colour and its opacity.
        fragmentShaderCode =
                "precision mediump float;" +
                        "uniform vec4 vColor;" +
                        "uniform highp float     s_alpha;" +

                        "void main() {" +

                        "  gl_FragColor = vec4(vColor.r*s_alpha,vColor.g*s_alpha,vColor.b*s_alpha,vColor.a*s_alpha);" +
                        "}";

        // Two triangles, 0-3-2 and 0-2-1, share the 0-2 diagonal and together cover the four board
        // vertices.
        drawList = new short[]{
                0, 3, 2, 0, 2, 1
        };
    }

    @Override
    protected void onDraw() {

        // The frame is updated only while the board is not being destroyed.
        if(!glBaseBoard.isDestroying)glBaseFrame.update();
        // Add program to OpenGL environment
        GLES20.glUseProgram(glBaseBoard.program);

        // Enable a handle to the triangle vertices
        GLES20.glEnableVertexAttribArray(glBaseBoard.positionHandle);

        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(glBaseBoard.positionHandle, 4,
                GLES20.GL_FLOAT, false,
                16, glBaseBoard.vertexBuffer);


        // Apply the projection and view transformation
        GLES20.glUniformMatrix4fv(glBaseBoard.mvpMatrixHandle, 1, false, glBaseBoard.getMatrix(), 0);
        GLES20.glUniform1f(alphaSlot, alpha);

        // Set color for drawing the triangle(s)
        GLES20.glUniform4fv(colorHandle, 1, color, 0);

        // Draw the triangle(s)
        GLES20.glDrawElements(
                GLES20.GL_TRIANGLES, drawList.length,
                GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

        // Disable vertex array
        GLES20.glDisableVertexAttribArray(glBaseBoard.positionHandle);
    }

    @Override
    protected void beforeDestroy() {

    }

    @Override
    protected void onGetBindAttrs() {
        colorHandle = GLES20.glGetUniformLocation(glBaseBoard.program, "vColor");
        alphaSlot=GLES20.glGetUniformLocation(glBaseBoard.program, "s_alpha");//alpha
    }

    /**
     * The int is read as ARGB, and masking with 0xff makes sign extension from >> harmless.
     * Example: 0x80FF0000 gives r=1, g=0, b=0 and a=128/255≈0.502.
     */
    public void setColor(int color) {
        this.color[0] = (((color >> 16) & 0xff) * 1.0f) / 255;
        this.color[1] = (((color >> 8) & 0xff) * 1.0f) / 255;
        this.color[2] = ((color & 0xff) * 1.0f) / 255;
        this.color[3] = (((color >> 24) & 0xff) * 1.0f) / 255;
    }
}
