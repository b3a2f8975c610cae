package me.torrenor.mobilecg.gameengine.opengl;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;

/**
 * A textured rectangle drawn with a shared, per-class fragment shader.
 */
public class GLBitmapView extends GLBaseView<GLSolidRectBoard>{
    private BitmapData bitmap;
    private int textureUniformHandle;
    private int alphaSlot=0;

    public GLBitmapView(BitmapData bitmap,RectF rect, PointF basePointF,GLBaseFrame glBaseFrame) {
        super(rect,basePointF,glBaseFrame, HAVETEXTTURE);
        this.bitmap=bitmap;
        // Called after `bitmap` is set, because afterCreateGLRect() loads the texture from it. The
        // pixels are dropped after the upload.
        create();
        bitmap.setBitmap(null);
    }

    @Override
    protected void initParams() {
        textureCoordinates=new float[]{
                1f,  0f,//LB
                0f,  0f, //RB
                0f,  1f, //RT
                1f,  1f //LT
        };
        // The order of vertexBuffer traversal.
        drawList = new short[]{0, 3, 2, 0, 2, 1};
        // Multiplies every channel by alpha, giving premultiplied output to match the GL_ONE /
        // ONE_MINUS_SRC_ALPHA blend.
        fragmentShaderCode =
                " precision mediump float;" +
                        "uniform highp float  s_alpha;" +
                        "uniform sampler2D u_Texture;" +
                        "varying vec2 v_TexCoordinate;" +
                        "void main() {" +
                        "vec4 color = texture2D(u_Texture, v_TexCoordinate);" +
                        "gl_FragColor=vec4(color.r*s_alpha,color.g*s_alpha,color.b*s_alpha,color.a*s_alpha);"+
                        "}";
    }

    @Override
    protected GLSolidRectBoard createGLRect() {
        return new GLSolidRectBoard(getRelativeRect());
    }

    @Override
    protected void afterCreateGLRect() {
        loadTexture(bitmap);
    }

    public void updateBitmap(BitmapData bitmap){
        this.bitmap=bitmap;
        loadTexture(bitmap);
        // The field is cleared so the view keeps no reference to the pixel data.
        this.bitmap=null;
    }

    @Override
    public void onDraw(){
        if(!glBaseBoard.isDestroying) {
            // The frame updates before the transparency check, so it also updates while this view
            // is transparent.
            glBaseFrame.update();
        }
        if(insTransparent()){
            return;
        }
        // Add program to OpenGL ES environment
        GLES20.glUseProgram(glBaseBoard.program);
        // Enable a vertexBuffer to a handle for GLES20
        GLES20.glEnableVertexAttribArray(glBaseBoard.positionHandle);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        //prepare vertexBuffer for shader
        GLES20.glVertexAttribPointer(glBaseBoard.positionHandle, 4, GLES20.GL_FLOAT, false, 16,glBaseBoard.vertexBuffer);
        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bitmapTexture.id);
        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
        GLES20.glUniform1i(textureUniformHandle, 0);
        // Pass in the alpha
        GLES20.glUniform1f(alphaSlot,getRealAlpha());
        // Pass in the texture coordinate information
        textureCoordinatesBuffer.position(0);
        // 2 floats per vertex, tightly packed (stride 0).
        GLES20.glVertexAttribPointer(glBaseBoard.textureCoordinateHandle,2, GLES20.GL_FLOAT, false,0, textureCoordinatesBuffer);
        GLES20.glEnableVertexAttribArray(glBaseBoard.textureCoordinateHandle);
        drawListBuffer.position(0);
        GLES20.glUniformMatrix4fv(glBaseBoard.mvpMatrixHandle, 1,false,glBaseBoard.getMatrix(), 0);
        // Draw the rectangle
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawList.length,GLES20.GL_UNSIGNED_SHORT, drawListBuffer);
        // Disable vertexBuffer array
        GLES20.glDisableVertexAttribArray(glBaseBoard.positionHandle);
    }

    @Override
    public void onGetBindAttrs() {
        textureUniformHandle = GLES20.glGetAttribLocation(glBaseBoard.program,"u_Texture");
        alphaSlot = GLES20.glGetUniformLocation(glBaseBoard.program, "s_alpha");
    }
}
