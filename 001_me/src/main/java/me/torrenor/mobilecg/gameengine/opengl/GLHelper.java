/*
 * Compiles a shader source string into a GL shader object and reports failure by returning 0
 * instead of throwing. Callers must treat 0 as failure and must not attach it to a program. The
 * log line carries the GL error code or the compiler's info log.
 */
package me.torrenor.mobilecg.gameengine.opengl;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Shader compilation. Must run on the thread that owns the GL context.
 */
public class GLHelper {
    private static final String TAG = "GLHelper";

    /**
     * Compiles one shader.
     *
     * @param type GLES20.GL_VERTEX_SHADER or GLES20.GL_FRAGMENT_SHADER
     * @return the shader id, or 0 when it could not be created or compiled (the log says why)
     */
    public static int loadShader(int type, String shaderCode) {
        int shader = GLES20.glCreateShader(type);
        // glCreateShader returns 0 on error, for example when the type is not a valid shader type.
        // glGetError then gives the code to log.
        if (shader == 0) {
            Log.e(TAG, "glCreateShader failed, error " + GLES20.glGetError());
            return 0;
        }
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // The info log is read before glDeleteShader, because the log is gone once the shader is
        // deleted. Deleting the shader keeps a failed compile from leaving a shader object behind.
        if (compiled[0] == 0) {
            Log.e(TAG, "shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
