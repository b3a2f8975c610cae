/*
 * Robolectric tests that feed video frames and touch events into the SDK's previews and read the
 * result back from private fields, without running GL. Each preview is shown on a GLSurfaceView,
 * and the renderer listener's onSurfaceChanged and onDrawFrame are called by hand in place of a GL
 * thread. Frames then arrive through the preview itself or through CallService, and the tile's
 * frame size or rects are read with ReflectionHelpers. setUp initializes the SDK client before
 * each test builds anything. The helpers at the end build the surfaces, the 4:2:0-sized frames and
 * the two-finger MotionEvents that the tests share.
 */
package me.torrenor.mobilecg.activity.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.opengl.GLSurfaceView;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import com.facebook.soloader.SoLoader;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.activity.view.interfaces.IOpenGLView;
import me.torrenor.mobilecg.call.CallService;
import me.torrenor.mobilecg.call.LiveState;
import me.torrenor.mobilecg.fragment.JumpBeautySettingFragment;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.gameengine.opengl.GLBaseRenderer;
import me.torrenor.mobilecg.gameengine.opengl.GLYUVVideoFrame;
import me.torrenor.mobilecg.handler.PreviewHelper;
import me.torrenor.mobilecg.helper.LivePreviewGestureHelper;
import me.torrenor.mobilecg.helper.interfaces.ILivePreviewGestureHelper;
import me.torrenor.voip.VoipImage;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderingTest {

    @Before
    public void setUp() {
        SoLoader.setInTestMode(); // the SDK starts Fresco, whose native part Robolectric lacks
        CGSDKClientImpl.getInstance().initialize(RuntimeEnvironment.getApplication(), "1001");
    }

    /** A decoded frame handed to a watcher's live preview lands in its main tile (GL itself is not run). */
    @Test
    public void decodedFrameReachesTheMainTile() {
        Context context = RuntimeEnvironment.application;
        LiveState.getInstance().setRole(6);
        LiveVideoPreview preview = new LiveVideoPreview(context);
        GLSurfaceView surface = new GLSurfaceView(context);
        GLBaseRenderer renderer = new GLBaseRenderer(surface, null, false);
        preview.showPreview(new FrameLayout(context), renderer, surface);
        // No GL thread runs, so the size change is reported by hand; a null GL object is enough
        // because nothing in it is touched.
        renderer.getListener().onSurfaceChanged(null, 320, 240);

        VoipImage image = new VoipImage();
        image.width = 4;
        image.height = 2;
        // 4 * 2 * 3 / 2 = 12 bytes, the size of a 4:2:0 YUV frame: an 8-byte full-size luma plane
        // plus two 2-byte quarter-size chroma planes.
        image.data = new byte[4 * 2 * 3 / 2];
        preview.onVoipDecodedDataCallback(image);

        // The frame size is read from the tile's first view through its private fields, because no
        // getter exposes it.
        Object view = preview.mainVideoFrame.getView()[0];
        assertEquals(4, (int) ReflectionHelpers.getField(view, "frameWidth"));
        assertEquals(2, (int) ReflectionHelpers.getField(view, "frameHeight"));
    }

    /** Camera frames the VoIP engine hands the call service reach the call page's and the floating window's own tile. */
    @Test
    public void callPreviewsShowTheCameraFrame() {
        Context context = RuntimeEnvironment.application;
        // create() runs the service's onCreate, so it is ready to take VoIP callbacks.
        CallService service = Robolectric.buildService(CallService.class).create().get();
        MainApp.wasInBackground = false; // the call page is on screen (the SDK's lifecycle hook is on the first test's application)
        LivePreview live = LivePreview.getInstance_(context);
        GLBaseRenderer renderer = surface(live);
        renderer.getListener().onDrawFrame(null); // the first frame after the size change lays the tiles out
        // User id 0 carries the local camera frame; its width of 8 is what the next assertion
        // looks for in the call page's own tile.
        service.onVoipPreviewDataCallback(frame(0, 8, 6));
        Object mine = ReflectionHelpers.getField(ReflectionHelpers.getField(live, "myVideoObject"), "videoFrame");
        assertEquals(8, frameWidth((GLYUVVideoFrame) mine));

        // The floating window gets a frame 6 wide, so its assertion cannot pass on the 8-wide
        // frame the call page received.
        FloatLivePreview floating = new FloatLivePreview();
        surface(floating);
        service.onVoipPreviewDataCallback(frame(0, 6, 4));
        assertEquals(6, frameWidth(ReflectionHelpers.getField(floating, "myVideo")));
    }

    /** In a group call (grid and presentation layouts) a member's decoded frame lands in that member's tile. */
    @Test
    public void groupPreviewsShowEachMembersFrame() {
        Context context = RuntimeEnvironment.application;
        // The same checks run against both layouts, since both extend BaseGroupVideoPreview.
        for (BaseGroupVideoPreview preview : new BaseGroupVideoPreview[]{
                GroupVideoPreview.getInstance_(context), PresentationVideoPreview.getInstance_(context)}) {
            preview.memberJoin(1, true, "alice");
            preview.memberJoin(2, false, "bob");
            GLBaseRenderer renderer = surface(preview);
            renderer.getListener().onDrawFrame(null);
            // The frame carries user id 2, so only the tile of the member who joined with id 2
            // should take it.
            preview.onVoipDecodedDataCallback(frame(2, 8, 6));
            GroupVideoPreviewObject[] tiles = ReflectionHelpers.getField(preview, "videoObjects");
            assertEquals(2, tiles.length);
            for (GroupVideoPreviewObject tile : tiles) {
                // The member with id 2 expects width 8; the other tile has received no frame and
                // expects 0.
                assertEquals(tile.getMemberInfo().getId() == 2 ? 8 : 0, frameWidth(tile.getVideoFrame()));
            }

            // a third member changes the tiles; bob's next frame, of the same size, is fitted to his new tile
            preview.memberJoin(3, false, "carol");
            // Drawing once more lays the tiles out again for the new member count.
            renderer.getListener().onDrawFrame(null);
            // Index 1 is taken as bob's tile, which relies on the tiles staying in join order.
            GroupVideoPreviewObject bob = ((GroupVideoPreviewObject[]) ReflectionHelpers.getField(preview, "videoObjects"))[1];
            // No animation time passes in the test, so the animator's end is called directly to
            // settle the tile's rects before the frame arrives.
            bob.getAnimator().onEnd();
            preview.onVoipDecodedDataCallback(frame(2, 8, 6));
            // The expected rect is computed by the same checkVideoSize from bob's new origin rect,
            // so a tile still fitted to its old layout would fail.
            assertEquals(PreviewHelper.getInstance_(context, null).checkVideoSize(frame(2, 8, 6), bob.getOriginRect(), null, true), bob.getRealRect());
        }
    }

    /** A pinch on the shared-screen preview zooms the frame it targets. */
    @Test
    public void pinchZoomsTheTargetFrame() {
        Context context = RuntimeEnvironment.application;
        GLBaseRenderer renderer = new GLBaseRenderer(new GLSurfaceView(context), null, false);
        // The target starts as a 320x240 rect centred vertically in the 320x480 container, so a
        // border wider than 320 can only come from zooming.
        YUVVideoDisplayItemImp target = new YUVVideoDisplayItemImp(renderer, 320, 480, new Rect(0, 120, 320, 360), 0);
        ILivePreviewGestureHelper gestures = LivePreviewGestureHelper.getInstance(context);
        gestures.setTargetFrame(target);
        gestures.setContainerRect(new Rect(0, 0, 320, 480));
        long t = SystemClock.uptimeMillis();
        for (int step = 0; step <= 10; step++) {
            // Step 0 puts the second finger down, with pointer index 1 shifted into the action
            // bits; steps 1 to 10 are moves.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            // The fingers sit at x = 120 - 10*step and 200 + 10*step, 20 ms apart, so their spread
            // grows from 80 at step 0 to 280 at step 10: a pinch outwards.
            gestures.onTouchEvent(twoFingers(t, t + step * 20, action, 120 - step * 10, 200 + step * 10));
        }
        assertTrue(target.getBorderRect().width() > 320);
    }

    /**
     * Both pointers, with ids 0 and 1, share y = 240, so the gap between them is purely
     * horizontal.
     */
    private static MotionEvent twoFingers(long down, long time, int action, int x1, int x2) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = i == 0 ? x1 : x2;
            at[i].y = 240;
        }
        // Two pointers, meta and button state 0, x and y precision 1, and device id, edge flags,
        // source and flags all 0.
        return MotionEvent.obtain(down, time, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A preview shown on a GL surface of 320x480 (GL itself is not run); returns the surface's renderer. */
    private static GLBaseRenderer surface(IOpenGLView preview) {
        Context context = RuntimeEnvironment.application;
        GLSurfaceView surface = new GLSurfaceView(context);
        GLBaseRenderer renderer = new GLBaseRenderer(surface, null, false);
        preview.showPreview(new FrameLayout(context), renderer, surface);
        renderer.getListener().onSurfaceChanged(null, 320, 480);
        return renderer;
    }

    /**
     * The data array is zero-filled and sized for 4:2:0 YUV, width * height * 3 / 2; every frame
     * is marked as from the front camera.
     */
    private static VoipImage frame(int userId, int width, int height) {
        VoipImage image = new VoipImage();
        image.userId = userId;
        image.width = width;
        image.height = height;
        image.isFrontCamera = true;
        image.data = new byte[width * height * 3 / 2];
        return image;
    }

    private static int frameWidth(GLYUVVideoFrame frame) {
        // Reads the private frameWidth of the frame's first view.
        return ReflectionHelpers.getField(frame.getView()[0], "frameWidth");
    }

    /** The beauty settings in a plain activity list TemplateHandler's templates. */
    @Test
    public void beautySettingsListTemplates() {
        // setup() takes the activity through create, start and resume, so the fragment can be
        // added and committed at once.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new JumpBeautySettingFragment()).commitNow();
        // Runs work the fragment posted to the main looper, such as filling the list, before the
        // list is checked.
        ShadowLooper.idleMainLooper();
        RecyclerView templates = (RecyclerView) activity.findViewById(R.id.recycle_templates);
        assertTrue(templates.getAdapter().getItemCount() > 0);
    }
}
