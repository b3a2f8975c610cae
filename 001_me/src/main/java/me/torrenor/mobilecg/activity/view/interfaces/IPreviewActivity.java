/*
 * Holds the GLSurfaceView, GLBaseRenderer and current IOpenGLView shared by previews as getter and
 * setter pairs, plus a setter-only OpenGL running flag.
 */
package me.torrenor.mobilecg.activity.view.interfaces;

import android.opengl.GLSurfaceView;

import me.torrenor.mobilecg.gameengine.opengl.GLBaseRenderer;

public interface IPreviewActivity {
    void setOpenglRunning(boolean running);
    void setGlSurfaceView(GLSurfaceView glSurfaceView);
    GLSurfaceView getGlSurfaceView();
    void setGlBaseRenderer(GLBaseRenderer glBaseRenderer);
    GLBaseRenderer getGlBaseRenderer();
    void setCurrentOpenGLView(IOpenGLView openGLView);
    IOpenGLView getCurrentOpenGLView();
}
