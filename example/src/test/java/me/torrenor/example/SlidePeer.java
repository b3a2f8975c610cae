/*
 * Plays the peer's side of a slide scene in a process of its own. main fills the host properties
 * and runs this class through JUnit, so Robolectric sets up Android before session() starts.
 * session() moves Fresco's encoded images onto the heap, subscribes to the SDK's SlideSceneInfo
 * events and runs the host session. Each event is stored in SlideSceneHandler and bound in one
 * lazily built SlideImageHolder, and countInk polls that holder every 100 ms. HeapBuffers gives
 * Fresco buffers backed by Java byte arrays in place of its native ones.
 */
package me.torrenor.example;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.memory.PooledByteBufferFactory;
import com.facebook.common.memory.PooledByteBufferOutputStream;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.memory.PoolConfig;
import com.facebook.imagepipeline.memory.PoolFactory;
import com.facebook.soloader.SoLoader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import me.torrenor.mobilecg.adapter.viewholder.SlideImageHolder;
import me.torrenor.mobilecg.bean.SlideSceneResource;
import me.torrenor.mobilecg.events.SlideSceneInfo;
import me.torrenor.mobilecg.handler.SlideSceneHandler;

/**
 * The peer's side of a scene, in a process of its own (RemoteHost): the example host (HostSession)
 * and a host's slide page. The page takes each page's info that the SDK posts in a call
 * (SlideSceneInfo), keeps it in SlideSceneHandler and shows that page in a SlideImageHolder,
 * printing "<< slide(page, url)"; once the slide is shown, "<< ink(n)" tells how many of the
 * holder's pixels differ from its corner's, each time that changes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlidePeer {

    /**
     * Built on the first slide event and kept for every later page; null until then.
     */
    private SlideImageHolder holder;
    /**
     * Starts at -1, which no pixel count can equal, so the first measurement is always printed,
     * even when it is 0.
     */
    private int ink = -1;

    /**
     * args[0] is the user, for example bob, which gives the session bob-session.
     */
    public static void main(String[] args) {
        System.setProperty("host.user", args[0]);
        System.setProperty("host.session", args[0] + "-session");
        // Runs the @Test below, so the Robolectric runner and native graphics are set up as they
        // are for a test.
        new JUnitCore().run(SlidePeer.class);
        // Ends the process whatever the result, along with any threads still running.
        System.exit(0);
    }

    @Test
    public void session() throws Exception {
        // Runs before the session so Fresco is already set up with heap buffers when the SDK would
        // start it.
        imagesOnTheHeap(RuntimeEnvironment.getApplication());
        // Registered before the session starts, so no page info the SDK posts is missed.
        EventBus.getDefault().register(this);
        new HostSession().session();
    }

    /**
     * Delivered on the main thread, where views are built and bound.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSlide(SlideSceneInfo info) {
        // The page is 320 by 240, and the ink polling starts only once.
        if (holder == null) {
            Activity page = Robolectric.buildActivity(Activity.class).setup().get();
            holder = SlideImageHolder.build(page);
            page.setContentView(holder, new ViewGroup.LayoutParams(320, 240));
            countInk();
        }
        // The handler is filled before bind, which looks the page up there.
        SlideSceneHandler slides = SlideSceneHandler.getInstance_(holder.getContext());
        slides.setSceneId(info.getSceneId());
        slides.addOneResource(new SlideSceneResource(info.getUrl(), info.getSceneId(), info.getPage(), info.getTotalPage()));
        // Binds the page number the peer sent, so each broadcast page replaces the one shown.
        holder.bind(info.getPage(), false, false);
        System.out.println("<< slide(" + info.getPage() + ", " + info.getUrl() + ")");
    }

    /**
     * Reads the private imageWidth field, which becomes positive once the slide image is shown, so
     * an empty holder is not counted.
     */
    private void countInk() {
        if (ReflectionHelpers.<Integer>getField(holder, "imageWidth") > 0 && holder.getWidth() > 0) {
            // Draws the holder into an offscreen bitmap of its own size and compares each pixel
            // with the top-left one.
            Bitmap shot = Bitmap.createBitmap(holder.getWidth(), holder.getHeight(), Bitmap.Config.ARGB_8888);
            holder.draw(new Canvas(shot));
            int[] pixels = new int[shot.getWidth() * shot.getHeight()];
            shot.getPixels(pixels, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
            int n = 0;
            for (int pixel : pixels) {
                // For example, a plain one-colour slide gives 0, and each stroke pixel of another
                // colour adds 1.
                n += pixel != pixels[0] ? 1 : 0;
            }
            // Only changes are printed, so a test awaiting a given value sees each state once.
            if (n != ink) {
                ink = n;
                System.out.println("<< ink(" + n + ")");
            }
        }
        // Reposts itself on every run, including runs where nothing was measured, so polling keeps
        // going until the process ends.
        new Handler(Looper.getMainLooper()).postDelayed(this::countInk, 100);
    }

    /**
     * Starts Fresco before the SDK does, with encoded images on the heap: Robolectric has no native
     * memory for Fresco's own buffers.
     */
    static void imagesOnTheHeap(Application app) {
        SoLoader.setInTestMode();
        // Replaces only the pooled byte buffer factory; the rest of the PoolFactory keeps its
        // default config.
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setPoolFactory(new PoolFactory(PoolConfig.newBuilder().build()) {
            @Override
            public PooledByteBufferFactory getPooledByteBufferFactory() {
                return new HeapBuffers();
            }
        }).build());
    }

    /**
     * Every buffer is a plain Java byte array, and close only marks it closed.
     */
    static class HeapBuffers implements PooledByteBufferFactory {
        /**
         * A new array of the requested size, all zeros.
         */
        @Override public PooledByteBuffer newByteBuffer(int size) { return buffer(new byte[size], size); }
        /**
         * Copies the caller's array, so later writes to it do not change the buffer.
         */
        @Override public PooledByteBuffer newByteBuffer(byte[] bytes) { return buffer(bytes.clone(), bytes.length); }
        /**
         * Ignores the size hint and reads the stream to its end.
         */
        @Override public PooledByteBuffer newByteBuffer(InputStream in, int size) throws java.io.IOException { return newByteBuffer(in); }
        @Override public PooledByteBuffer newByteBuffer(InputStream in) throws java.io.IOException {
            Out out = new Out();
            byte[] chunk = new byte[8192];
            // Stops at the first read that returns 0 or -1.
            for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
            return out.toByteBuffer();
        }
        @Override public PooledByteBufferOutputStream newOutputStream() { return new Out(); }
        /**
         * The size hint is ignored; the stream grows as needed.
         */
        @Override public PooledByteBufferOutputStream newOutputStream(int size) { return new Out(); }

        /**
         * Collects writes in memory; toByteBuffer copies what is written so far into a new buffer.
         */
        static class Out extends PooledByteBufferOutputStream {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            @Override public void write(int b) { bytes.write(b); }
            @Override public void write(byte[] b, int off, int len) { bytes.write(b, off, len); }
            @Override public int size() { return bytes.size(); }
            @Override public PooledByteBuffer toByteBuffer() { return buffer(bytes.toByteArray(), bytes.size()); }
        }

        /**
         * size may be smaller than the array; reads stop at size.
         */
        static PooledByteBuffer buffer(byte[] bytes, int size) {
            return new PooledByteBuffer() {
                boolean closed;
                @Override public int size() { return size; }
                @Override public byte read(int offset) { return bytes[offset]; }
                @Override public int read(int offset, byte[] to, int toOffset, int length) {
                    // Copies at most what remains, for example 2 bytes for a size of 10, an offset
                    // of 8 and a length of 5.
                    int n = Math.min(length, size - offset);
                    System.arraycopy(bytes, offset, to, toOffset, n);
                    return n;
                }
                // No native memory backs these buffers, so there is no pointer to give.
                @Override public long getNativePtr() { throw new UnsupportedOperationException(); }
                // The array is kept; only the flag changes.
                @Override public void close() { closed = true; }
                @Override public boolean isClosed() { return closed; }
            };
        }
    }
}
