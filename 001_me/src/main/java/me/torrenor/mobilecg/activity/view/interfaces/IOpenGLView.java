/*
 * Base for the OpenGL previews: showPreview receives a parent ViewGroup, a GLBaseRenderer and a
 * GLSurfaceView, alongside repaint, pause, resume and end hooks.
 */
package me.torrenor.mobilecg.activity.view.interfaces;

import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import me.torrenor.mobilecg.gameengine.opengl.GLBaseRenderer;

public interface IOpenGLView {
    void showPreview(ViewGroup parentView, GLBaseRenderer glBaseRenderer,
                     GLSurfaceView glSurfaceView);
    void end();
    void repaint();
    void onPause();
    void onResume();
}
