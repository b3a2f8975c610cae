/*
 * Manages at most one GLSurfaceView at a time. showSurfaceView builds the surface and a renderer
 * on it, then hands both to the preview manager. The manager is created on the first show and
 * reused after that. hideSurfaceView takes this down in reverse order. Pause and resume are
 * forwarded only while a surface exists, and onDestroy hides the surface and unregisters this
 * view.
 */
package me.torrenor.mobilecg.activity.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import me.torrenor.mobilecg.activity.view.interfaces.ILifeCycle;
import me.torrenor.mobilecg.activity.view.interfaces.ILifeCycleManager;
import me.torrenor.mobilecg.activity.view.interfaces.IOpenGLView;
import me.torrenor.mobilecg.gameengine.opengl.GLBaseRenderer;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;

/**
 * A view holding a GL surface on which an IOpenGLView (made by the subclass) shows its preview.
 * showSurfaceView adds the surface, hideSurfaceView ends the preview and removes it. Activity
 * life cycle calls reach the preview once registerLifeCycle has run in an ILifeCycleManager.
 */
public abstract class BasePreviewContainerView<T extends IOpenGLView> extends RelativeLayout implements ILifeCycle {

    protected IEventSender eventSender = EventSender.getInstance_();
    /**
     * Kept through hideSurfaceView, so a later show reuses the same manager instead of creating a
     * new one.
     */
    private T openGLViewManager;
    /**
     * Non-null exactly while a preview is shown; show, hide, resume and pause all use it as that
     * flag.
     */
    private GLSurfaceView glSurfaceView;
    private GLBaseRenderer renderer;

    public BasePreviewContainerView(Context context) {
        super(context);
    }

    public BasePreviewContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BasePreviewContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected abstract T createOpenGlViewManager();

    /**
     * Null until the surface is first shown.
     */
    public T getOpenGLViewManager() {
        return openGLViewManager;
    }

    public void showSurfaceView() {
        // A second show is a no-op, so surfaces never stack up in this layout.
        if (glSurfaceView != null) {
            return;
        }
        glSurfaceView = new GLSurfaceView(getContext());
        addView(glSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The preview sets its own listener on the renderer in showPreview.
        renderer = new GLBaseRenderer(glSurfaceView, new GLBaseRenderer.StateListener() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
            }

            @Override
            public void onDrawFrame(GL10 gl) {
            }

            @Override
            public void onDestroyed() {
            }
        }, false);
        // Created only on the first show; once set, it is never cleared in this class.
        if (openGLViewManager == null) {
            openGLViewManager = createOpenGlViewManager();
        }
        openGLViewManager.showPreview(this, renderer, glSurfaceView);
    }

    public void hideSurfaceView() {
        if (glSurfaceView == null) {
            return;
        }
        // The reverse of showSurfaceView: the preview is ended before its renderer is stopped, and
        // the surface is removed last.
        if (openGLViewManager != null) {
            openGLViewManager.end();
        }
        renderer.stop();
        removeView(glSurfaceView);
        // Clearing both fields lets the next showSurfaceView build a fresh surface and renderer.
        glSurfaceView = null;
        renderer = null;
    }

    protected void registerLifeCycle() {
        // Only contexts that implement ILifeCycleManager can register this view; with any other
        // context the call does nothing and life cycle events never arrive.
        if (getContext() instanceof ILifeCycleManager) {
            ((ILifeCycleManager) getContext()).registerLifeCycle(this);
        }
    }

    protected void unregisterLifeCycle() {
        if (getContext() instanceof ILifeCycleManager) {
            ((ILifeCycleManager) getContext()).unregisterLifeCycle(this);
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume() {
        // openGLViewManager is always set whenever glSurfaceView is, because showSurfaceView
        // assigns both.
        if (glSurfaceView != null) {
            glSurfaceView.onResume();
            openGLViewManager.onResume();
        }
    }

    @Override
    public void onPause() {
        // onPause mirrors onResume: the manager pauses before the surface, while on resume the
        // surface resumes before the manager.
        if (glSurfaceView != null) {
            openGLViewManager.onPause();
            glSurfaceView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // This is harmless when nothing is shown, because hideSurfaceView returns early when
        // glSurfaceView is null.
        hideSurfaceView();
        unregisterLifeCycle();
    }
}
