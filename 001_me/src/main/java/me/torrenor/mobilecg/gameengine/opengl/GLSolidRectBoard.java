/*
 * Quad geometry for a solid rectangle that can be rotated about its centre. initParam allocates
 * four vertices of four floats each (x, y, z, w = 1). getBindAttrs looks up the shader handles on
 * the linked program. calculationVertexCoordinates rewrites only the x and y of each vertex from
 * borderRectF and angle, leaving z and w as set.
 */
package me.torrenor.mobilecg.gameengine.opengl;

import android.graphics.RectF;
import android.opengl.GLES20;
import android.support.annotation.NonNull;

public class GLSolidRectBoard extends GLBaseBoard {

    public GLSolidRectBoard(@NonNull RectF borderRectF) {
        super(borderRectF);
    }

    @Override
    protected void initParam() {
        // The x and y slots start at zero and are filled in by calculationVertexCoordinates.
        vertexCoordinates = new float[]{
                0f, 0f, 0.0f, 1.0f,
                0f, 0f, 0.0f, 1.0f,
                0f, 0f, 0.0f, 1.0f,
                0f, 0f, 0.0f, 1.0f,
        };
    }

    @Override
    protected void getBindAttrs() {
        // Bind attributes
        GLES20.glBindAttribLocation(program, 0, "a_TexCoordinate");
        positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "u_MVPMatrix");

        textureMaskCoordinateHandle = GLES20.glGetAttribLocation(program,"mask_texcoord");//获取句柄
        textureCoordinateHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
    }

    @Override
    public void calculationVertexCoordinates() {

        if (vertexCoordinates == null) {
            vertexCoordinates = new float[16];
            vertexCoordinates=formatVertexCoordinates(vertexCoordinates);
        }
        float halfW, halfH;
        float cX, cY, rads;
        halfW = borderRectF.width() / 2;
        // halfH is negated, so with y growing downward the four vertices go top-left, top-right,
        // bottom-right, bottom-left.
        halfH = -(borderRectF.height() / 2);
        cX = borderRectF.centerX();
        cY = borderRectF.centerY();
        // Degrees become radians; for example, 90 degrees gives about 1.5708.
        rads = (float) (angle * Math.PI / 180);
        // 四个顶点绕中心旋转后的坐标，每个顶点占 4 个 float
        vertexCoordinates[0] = cX + calculateX(-halfW, halfH, rads);
        vertexCoordinates[1] = cY + calculateY(-halfW, halfH, rads);
        vertexCoordinates[4] = cX + calculateX(halfW, halfH, rads);
        vertexCoordinates[5] = cY + calculateY(halfW, halfH, rads);
        vertexCoordinates[8] = cX + calculateX(halfW, -halfH, rads);
        vertexCoordinates[9] = cY + calculateY(halfW, -halfH, rads);
        vertexCoordinates[12] = cX + calculateX(-halfW, -halfH, rads);
        vertexCoordinates[13] = cY + calculateY(-halfW, -halfH, rads);

    }
}
