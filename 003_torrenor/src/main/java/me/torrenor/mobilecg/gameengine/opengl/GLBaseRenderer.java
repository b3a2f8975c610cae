/*
 * Drives an OpenGL ES 2.0 GLSurfaceView. It builds a projection-view matrix on each surface
 * change, and on each frame it runs animators, forwards the call to the StateListener, then draws
 * the visible child views in list order so later entries paint over earlier ones. Views, animators
 * and IDB animations live in lists guarded by their own monitors, so other threads can edit them
 * while the GL thread draws. Frames are drawn only on request, and each frame requests the next,
 * either at once or after 60 ms. This continues until stop() sets destroyed; the next frame then
 * tears down all views and notifies the listener.
 */
package me.torrenor.mobilecg.gameengine.opengl;

import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.support.annotation.NonNull;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import me.torrenor.mobilecg.gameengine.bone.IDBAnimation;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.FuncList;
import me.torrenor.mobilecg.util.Utils;

/**
 * Description:Master Render
 */

public class GLBaseRenderer implements GLSurfaceView.Renderer {
    private final float[] mProjectionMatrix = new float[16];
    private final float[] mViewMatrix = new float[16];
    /**
     * Set in onSurfaceChanged: mMVPMatrix is projection times view and is handed out through
     * getMMVPMatrix.
     */
    private final float[] mMVPMatrix = new float[16];
    private final String TAG = GLBaseRenderer.class.getSimpleName();
    /**
     * Draw order: index 0 is drawn first and so sits at the bottom, while the last entry is drawn
     * on top.
     */
    private List<GLBaseView> children = new ArrayList<>();
    private List<GLAnimator> animators = new ArrayList<>();
    private GLSurfaceView glSurfaceView;
    private StateListener listener;
    private boolean destroyed = false;
    private int destroyStep = 0;
    /**
     * When true, each frame requests the next one immediately; when false, the next frame is
     * requested after 60 ms on a background executor.
     */
    private boolean autoRenderer = true;


    /**
     * Clear-color channels in the range 0..1, set by setBackground.
     */
    float red;
    float green;
    float blue;
    float alpha;
    /**
     * When needSnap is true and a listener is set, checkSnap reads snapRect back after each
     * frame's views are drawn.
     */
    private boolean needSnap = false;
    private Rect snapRect = null;
    private Buffer snapBuffer;
    private SnapListener snapListener;

    private List<IDBAnimation> idbAnimationList=new ArrayList<>();

    /**
     * Splits an ARGB int into four 0..1 channels; for example, 0x80FF0000 gives alpha 128/255 ≈
     * 0.502, red 1, green 0 and blue 0.
     */
    public void setBackground(int color) {
        blue = (color & 0xff) * 1.0f / (float) 0xff;
        green = ((color >> 8) & 0xff) * 1.0f / (float) 0xff;
        red = ((color >> 16) & 0xff) * 1.0f / (float) 0xff;
        alpha = ((color >> 24) & 0xff) * 1.0f / (float) 0xff;
    }

    public interface SnapListener {
        void onSnapTake(Buffer buffer);
    }

    /**
     * Because it extends Renderer, the listener gets the same surface and frame callbacks, plus
     * onDestroyed at teardown.
     */
    public interface StateListener extends GLSurfaceView.Renderer {
        void onDestroyed();
    }

    /**
     * The ES version must be set before setRenderer, and the render mode after it. In WHEN_DIRTY
     * mode a frame is drawn only on requestRender, which onDrawFrame issues itself.
     */
    public GLBaseRenderer(GLSurfaceView glSurfaceView, StateListener listener, boolean autoRenderer) {
        this.glSurfaceView = glSurfaceView;
        this.autoRenderer = autoRenderer;
        glSurfaceView.setEGLContextClientVersion(2);
        glSurfaceView.setRenderer(this);
        glSurfaceView.setRenderMode(android.opengl.GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        this.listener = listener;
    }

    private int width;
    private int height;

    /**
     * Holding destroyLock keeps this from interleaving with a frame. It marks the renderer
     * destroyed and requests one more frame, in which onDrawFrame calls destroy() on the GL
     * thread.
     */
    public void stop() {
        Utils.debug("BaseRenderer stop");
        synchronized (destroyLock) {
            autoRenderer = false;
            destroyed = true;
            glSurfaceView.requestRender();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        listener.onSurfaceCreated(gl, eglConfig);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Utils.debug("GameEngine surfaceChanged");
        this.width = width;
        this.height = height;
        GLES20.glViewport(0, 0, width, height);
        // For a 1080x1920 surface the ratio is 0.5625, so the frustum spans x from -0.5625 to
        // 0.5625 and y from -1 to 1, with near plane 3 and far plane 7.
        float ratio = (float) width / height;
        Matrix.frustumM(mProjectionMatrix, 0, -ratio, ratio, -1, 1, 3, 7);
        // The eye sits at z = -3.00001 looking at the origin with +y up, so geometry at z = 0 lies
        // just past the near distance of 3 and is not clipped.
        Matrix.setLookAtM(mViewMatrix, 0, 0, 0, -3.00001f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);
        listener.onSurfaceChanged(gl, width, height);
    }


    /**
     * Only adds a view that is not already present, so a repeated call leaves the draw order
     * unchanged.
     */
    public void addView(GLBaseView baseView) {
        synchronized (children) {
            if (!children.contains(baseView)) {
                children.add(baseView);
            }
        }
    }

    public void addViews(GLBaseView[] baseViews) {
        synchronized (children) {
            for (GLBaseView baseView : baseViews) {
                if (!children.contains(baseView)) {
                    children.add(baseView);
                }
            }
        }
    }

    public void addViews(List<GLBaseView> baseViews) {
        synchronized (children) {
            for (GLBaseView baseView : baseViews) {
                if (!children.contains(baseView)) {
                    children.add(baseView);
                }
            }
        }
    }

    /**
     * The view's destroy is queued to run on the GL thread, while removal from the list happens at
     * once, so the view is no longer drawn from the next frame.
     */
    public void removeView(final GLBaseView baseView) {
        glSurfaceView.queueEvent(baseView::destroy);
        synchronized (children) {
            children.remove(baseView);
        }
    }

    /**
     * Moving the view to the end makes it drawn last, on top of the others.
     */
    public void bringViewToTop(GLBaseView baseView) {
        synchronized (children) {
            if (children.contains(baseView)) {
                children.remove(baseView);
                children.add(baseView);
            }
        }
    }

    /**
     * Moves the view to index 0 so it is drawn first, beneath the others, and returns early if it
     * is already there.
     */
    public void bringViewTobottom(GLBaseView baseView) {
        synchronized (children) {
            if (children.contains(baseView) && children.size() > 0) {

                if (children.get(0) == baseView) {
                    return;
                }
                Log.d(TAG, "bringViewTobottom ");
                children.remove(baseView);
                children.add(0, baseView);
            }
        }
    }

    /**
     * Held by onDrawFrame and stop, so a stop request lands between frames, never in the middle of
     * one.
     */
    private Object destroyLock = new Object();
    /**
     * Static, so every renderer instance shares this FPS timing start.
     */
    static long lastSta = System.currentTimeMillis();
    long lastGC = System.currentTimeMillis();
    int count = 0;

    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized (destroyLock) {
            if (Utils.BUILD_CONFIG_DEBUG_MODE) {
                count++;
                long useTime = System.currentTimeMillis() - lastSta;
                if (useTime > 5 * 1000) {
                    // For example, 300 frames over 5000 ms logs 300 * 1000 / 5000 = 60.
                    Utils.debugFormat("OpenGLFPS:%d,%s,%d", count * 1000 / useTime, Thread.currentThread().toString(), children.size());
                    count = 0;
                    lastSta = System.currentTimeMillis();
                }
            }


            // Calls GLBaseView.destroyTextures on the GL thread at most once every 10 seconds.
            if (System.currentTimeMillis() - lastGC > (10 * 1000)) {
                GLBaseView.destroyTextures();
                lastGC = System.currentTimeMillis();
            }

            if (!destroyed) {
                // glClear uses the clear color already set, so a new background color shows from
                // the following frame.
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glClearColor(red, green, blue, alpha);
                GLES20.glEnable(GLES20.GL_BLEND);
                // Standard alpha blending: the source is weighted by its alpha and the destination
                // by one minus it.
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                // Animators step before the listener and views draw, so each frame shows that
                // frame's animated state.
                runAnimators();
                listener.onDrawFrame(gl);
                synchronized (children) {
                    for (int i = 0; i < children.size(); i++) {
                        GLBaseView glBaseView = children.get(i);
                        if (glBaseView != null && glBaseView.isVisible()) {
                            glBaseView.draw();
                        }
                    }
                }
                // Taken after the views are drawn and before blending is turned off, so the
                // snapshot holds this frame's output.
                checkSnap();
                GLES20.glDisable(GLES20.GL_BLEND);
                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            }
            // The renderer is torn down on the GL thread, and no further frame is requested
            // afterwards.
            if (destroyed) {
                destroy();
            } else if (autoRenderer) {
                glSurfaceView.requestRender();
            } else {
                // The 60 ms delay keeps this mode at no more than about 16 frames per second.
                BackgroundExecutor.execute(() -> glSurfaceView.requestRender(), 60L, BackgroundExecutor.ThreadType.CALCULATION);
            }
        }
    }

    /**
     * Runs inside onDrawFrame on the GL thread. snapRect must be non-null whenever needSnap and
     * the listener are both set, because it is dereferenced.
     */
    private void checkSnap() {
        if (needSnap && snapListener != null) {
            long start = System.currentTimeMillis();
            // Allocated on first use, with one short per pixel for RGBA 4444. For example, a 100x50
            // rect needs 5000 shorts. A later, larger rect gets a new buffer.
            if (snapBuffer == null || snapBuffer.capacity() < snapRect.width() * snapRect.height()) {
                snapBuffer = ShortBuffer.allocate(snapRect.width() * snapRect.height());
            }
            // Rewinds the buffer so each read fills it from index 0. For a 1920-high surface, a
            // rect with top 100 and height 200 is read from y = 1920 - 200 - 100 = 1620.
            snapBuffer.position(0);
            // GL reads from the bottom-left corner, so flip the rect's top edge
            GLES20.glReadPixels(snapRect.left, height - snapRect.height() - snapRect.top, snapRect.width(), snapRect.height(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_SHORT_4_4_4_4, snapBuffer);
            // The listener gets the same buffer on every snap that fits it, so it is overwritten
            // by the next one.
            snapListener.onSnapTake(snapBuffer);
            Utils.debugFormat("SnapUser %d", (System.currentTimeMillis() - start));
        }
    }

    /**
     * Stays set until cleared, so a snapshot is taken on every frame while it is true.
     */
    public void setNeedSnap(boolean need) {
        needSnap = need;
    }

    public void setSnapRect(Rect rect) {
        this.snapRect = rect;
    }

    public void setSnapListener(SnapListener listener) {
        this.snapListener = listener;
    }


    /**
     * Called from onDrawFrame under destroyLock: destroys and drops every child, clears the
     * animators, then tells the listener.
     */
    private void destroy() {
        Utils.debug("BaseRenderer destroy");
        synchronized (children) {
            for (GLBaseView baseView : children) {
                baseView.destroy();
            }
            children.clear();
            animators.clear();
        }
        destroyed = true;
        listener.onDestroyed();
    }

    public void setAlpha(float alpha) {
        synchronized (children) {
            for (GLBaseView baseView : children) {
                baseView.setAlpha(alpha);
            }
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void setAutoRenderer(boolean autoRenderer) {
        this.autoRenderer = autoRenderer;
    }


    public float[] getMMVPMatrix(@NonNull float[] sourceMatrix) {
        return MyGLUtils.copyFloats(sourceMatrix, mMVPMatrix);
    }

    /**
     * A null array is ignored; each view goes through removeView, so each one's destroy is queued
     * on the GL thread.
     */
    public void removeViews(GLBaseView[] baseViews) {
        if (baseViews == null) {
            return;
        }
        for (GLBaseView view : baseViews) {
            removeView(view);
        }
    }

    public void removeViews(List<GLBaseView> glBaseViews) {
        for (GLBaseView view : glBaseViews) {
            removeView(view);
        }
    }

    public void addAnimator(GLAnimator animator) {
        synchronized (animators) {
            animators.add(animator);
        }
    }

    public void removeAnimator(GLAnimator animator) {
        synchronized (animators) {
            animators.remove(animator);
        }
    }

    /**
     * Finished animators get onEnd and are removed through the iterator, which avoids a
     * ConcurrentModificationException; the others advance one step. IDB animations follow the same
     * pattern, without an end callback.
     */
    private void runAnimators() {
        synchronized (animators) {
            for (Iterator<GLAnimator> iterator = animators.iterator(); iterator.hasNext(); ) {
                GLAnimator animator = iterator.next();
                if (animator.isOver()) {
                    animator.onEnd();
                    iterator.remove();
                } else {
                    animator.updateAnimator();
                }
            }
        }
        synchronized (idbAnimationList){
            for (Iterator<IDBAnimation> iterator = idbAnimationList.iterator(); iterator.hasNext(); ) {
                IDBAnimation animator = iterator.next();
                if (animator.isEnded()) {
                    iterator.remove();
                } else {
                    animator.doAnimation();
                }
            }
        }
    }

    /**
     * With destroy set to true, each view's destroy is queued on the GL thread before the list is
     * emptied; otherwise the views are only dropped. Animators and IDB animations are cleared in
     * both cases.
     */
    public void clear(final boolean destroy) {
        synchronized (children) {
            if (destroy) {
                FuncList.from(children).iterate(baseView -> glSurfaceView.queueEvent(baseView::destroy));
            }
            children.clear();
        }
        synchronized (animators) {
            animators.clear();
        }
        synchronized (idbAnimationList) {
            idbAnimationList.clear();
        }
    }

    public void clearDBAnimation(){

    }

    public void addIdbAnimationToList(IDBAnimation idbAnimationList) {
        synchronized (this.idbAnimationList) {
            this.idbAnimationList.add(idbAnimationList);
        }
    }

    /**
     * Returns the live list, which runAnimators and addIdbAnimationToList lock on while they use
     * it.
     */
    public List<IDBAnimation> getIdbAnimationList() {
        return idbAnimationList;
    }

    public void setIdbAnimationList(List<IDBAnimation> idbAnimationList) {
        this.idbAnimationList = idbAnimationList;
    }

    public GLSurfaceView getGlSurfaceView() {
        return glSurfaceView;
    }

    public void setGlSurfaceView(GLSurfaceView glSurfaceView) {
        this.glSurfaceView = glSurfaceView;
    }

    public StateListener getListener() {
        return listener;
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }
}
