/*
 * Computes the eight rotated corner positions of a rectangular ring.
 * calculationVertexCoordinates() fills vertices 0-3 from borderRectF and 4-7 from innerRectF. Both
 * sets are turned about the border's center, so the two rects stay aligned as one piece.
 * setInnerRectF() recomputes the corners and reloads the vertex buffer, so a changed inner rect
 * reaches the GPU without a separate call.
 */
package me.torrenor.mobilecg.gameengine.opengl;

import android.graphics.RectF;
import android.opengl.GLES20;
import android.support.annotation.NonNull;

/**
 * A rectangular ring: vertices 0-3 are the corners of borderRectF, 4-7 the same corners of
 * innerRectF, in GLSolidRectBoard's order, rotated by angle (degrees) about the border's center.
 */
public class GLHollowRectBoard extends GLBaseBoard {

    public GLHollowRectBoard(@NonNull RectF borderRectF, @NonNull RectF innerRectF) {
        super(borderRectF);
        this.innerRectF = innerRectF;
    }

    @Override
    protected void initParam() {
        // Room for eight vertices of COORDINATES_PER_VERTEX floats each: four outer corners and
        // four inner ones.
        vertexCoordinates = formatVertexCoordinates(new float[8 * COORDINATES_PER_VERTEX]);
    }

    @Override
    protected void getBindAttrs() {
        positionHandle = GLES20.glGetAttribLocation(program, A_POSITION);
        mvpMatrixHandle = GLES20.glGetUniformLocation(program, U_MVPMATRIX);
    }

    public void setInnerRectF(RectF innerRectF) {
        this.innerRectF = innerRectF;
        // The corners are recomputed before the buffer is reloaded, so the reload picks up the new
        // inner rect rather than the old one.
        calculationVertexCoordinates();
        loadVertexBuffer();
    }

    @Override
    protected void calculationVertexCoordinates() {
        float cX = borderRectF.centerX();
        float cY = borderRectF.centerY();
        // Converts degrees to radians for calculateX/calculateY. For example, an angle of 90 gives
        // about 1.5708.
        float rads = (float) (angle * Math.PI / 180);
        setCorners(0, borderRectF, cX, cY, rads);
        // The inner rect is rotated about the border's center, not its own. An off-center hole
        // therefore turns with the ring instead of spinning in place.
        setCorners(4, innerRectF, cX, cY, rads);
    }

    private void setCorners(int first, RectF rect, float cX, float cY, float rads) {
        // Corner offsets from the border's center: (-x,-y), (x,-y), (x,y), (-x,y) of the rect.
        float[] xs = {rect.left - cX, rect.right - cX, rect.right - cX, rect.left - cX};
        float[] ys = {rect.bottom - cY, rect.bottom - cY, rect.top - cY, rect.top - cY};
        for (int i = 0; i < 4; i++) {
            // Vertex index times stride. With first 4 and i 1, writing starts at 5 *
            // COORDINATES_PER_VERTEX. Only x and y are written, and any further coordinate of the
            // vertex is left as it was.
            int at = (first + i) * COORDINATES_PER_VERTEX;
            vertexCoordinates[at] = cX + calculateX(xs[i], ys[i], rads);
            vertexCoordinates[at + 1] = cY + calculateY(xs[i], ys[i], rads);
        }
    }
}
