/*
 * Draws a one-color rectangular outline from a GLHollowRectBoard. The eight vertices are joined by
 * 24 indices into eight triangles, two per side. setColor() turns an ARGB int into the float
 * uniform, and onDraw() multiplies that color by the view's real alpha in the shader.
 * resetPosition() pushes the inner rect, made relative to basePointF, into the board before the
 * base class repositions the rest.
 */
package me.torrenor.mobilecg.gameengine.opengl;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.support.annotation.NonNull;

/**
 * A rectangle outline of one color: the area between the border rect and the inner rect.
 */
public class GLHollowRectView extends GLBaseView<GLHollowRectBoard> {
    /**
     * RGBA in 0..1, uploaded as the vColor uniform on every draw.
     */
    private final float[] color = new float[4];
    private RectF innerRectF;
    private int colorHandle;
    private int alphaSlot;

    public GLHollowRectView(@NonNull RectF borderRectF, @NonNull RectF innerRectF, @NonNull PointF basePointF,
                            GLBaseFrame glFrame, int color) {
        // NONTEXTURE: the outline needs only positions and a color, no texture coordinates.
        super(borderRectF, basePointF, glFrame, NONTEXTURE);
        this.innerRectF = innerRectF;
        // setColor() runs after the super constructor, so the color array holds a value before any
        // draw.
        setColor(color);
    }

    @Override
    protected void initParams() {
        fragmentShaderCode =
                "precision mediump float;" +
                        "uniform vec4 vColor;" +
                        "uniform highp float s_alpha;" +
                        "void main() {" +
                        "  gl_FragColor = vColor * s_alpha;" +
                        "}";
        // Two triangles per side, between outer corners 0-3 and inner corners 4-7.
        drawList = new short[]{
                0, 1, 5, 0, 5, 4,
                1, 2, 6, 1, 6, 5,
                2, 3, 7, 2, 7, 6,
                3, 0, 4, 3, 4, 7
        };
    }

    @Override
    protected GLHollowRectBoard createGLRect() {
        // Both rects are converted with getRelativeRect, so the border and the hole share the same
        // coordinate frame as basePointF.
        return new GLHollowRectBoard(getRelativeRect(), getRelativeRect(innerRectF, basePointF));
    }

    @Override
    public void resetPosition() {
        // innerRectF is kept in the view's own coordinates and converted again here, so every
        // reset recomputes the hole from scratch.
        glBaseBoard.setInnerRectF(getRelativeRect(innerRectF, basePointF));
        super.resetPosition();
    }

    @Override
    protected void onDraw() {
        // The frame's update() runs on each draw unless the board is being destroyed.
        if (!glBaseBoard.isDestroying) glBaseFrame.update();
        GLES20.glUseProgram(glBaseBoard.program);
        GLES20.glEnableVertexAttribArray(glBaseBoard.positionHandle);
        GLES20.glVertexAttribPointer(glBaseBoard.positionHandle, GLBaseBoard.COORDINATES_PER_VERTEX,
                GLES20.GL_FLOAT, false, GLBaseBoard.VERTEX_STRIDE, glBaseBoard.vertexBuffer);
        GLES20.glUniformMatrix4fv(glBaseBoard.mvpMatrixHandle, 1, false, glBaseBoard.getMatrix(), 0);
        // The shader multiplies all four channels by this alpha, so the RGB fades together with
        // the opacity.
        GLES20.glUniform1f(alphaSlot, getRealAlpha());
        GLES20.glUniform4fv(colorHandle, 1, color, 0);
        drawListBuffer.position(0);
        // drawList holds 24 indices: four sides, two triangles per side.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawList.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);
        GLES20.glDisableVertexAttribArray(glBaseBoard.positionHandle);
    }

    @Override
    protected void onGetBindAttrs() {
        colorHandle = GLES20.glGetUniformLocation(glBaseBoard.program, "vColor");
        alphaSlot = GLES20.glGetUniformLocation(glBaseBoard.program, "s_alpha");
    }

    /**
     * ARGB int to RGBA floats in 0..1, as GLSolidRectView does.
     */
    public void setColor(int color) {
        // For example, 0x80FF0000 gives red 1, green 0, blue 0 and alpha 128/255, about 0.502.
        this.color[0] = ((color >> 16) & 0xff) / 255f;
        this.color[1] = ((color >> 8) & 0xff) / 255f;
        this.color[2] = (color & 0xff) / 255f;
        this.color[3] = ((color >> 24) & 0xff) / 255f;
    }
}
