package me.torrenor.mobilecg.activity.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.opengl.GLSurfaceView;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.common.memory.PooledByteBufferFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.memory.PoolConfig;
import com.facebook.imagepipeline.memory.PoolFactory;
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
import me.torrenor.mobilecg.actions.SceneActions;
import me.torrenor.mobilecg.activity.view.interfaces.IOpenGLView;
import me.torrenor.mobilecg.actions.interfaces.IDuduMessageActions;
import me.torrenor.mobilecg.adapter.viewholder.SlideImageHolder;
import me.torrenor.mobilecg.bean.SlideSceneResource;
import me.torrenor.mobilecg.call.CallService;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.call.LiveState;
import me.torrenor.mobilecg.constant.Constant;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.PaintHandler;
import me.torrenor.mobilecg.handler.SlideSceneHandler;
import me.torrenor.mobilecg.handler.SystemStatus;
import me.torrenor.mobilecg.net.NetHandler;
import me.torrenor.mobilecg.net.protocol.VideoSceneInfo;
import me.torrenor.mobilecg.sdk.defaults.DefaultFileUploadHandler;
import me.torrenor.standin.ApiServer;
import me.torrenor.standin.StandInServer;
import me.torrenor.mobilecg.fragment.JumpBeautySettingFragment;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.gameengine.opengl.GLBaseRenderer;
import me.torrenor.mobilecg.gameengine.opengl.GLYUVVideoFrame;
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

    /** J32: a decoded frame handed to a watcher's live preview lands in its main tile (GL itself is not run). */
    @Test
    public void decodedFrameReachesTheMainTile() {
        Context context = RuntimeEnvironment.application;
        LiveState.getInstance().setRole(6);
        LiveVideoPreview preview = new LiveVideoPreview(context);
        GLSurfaceView surface = new GLSurfaceView(context);
        GLBaseRenderer renderer = new GLBaseRenderer(surface, null, false);
        preview.showPreview(new FrameLayout(context), renderer, surface);
        renderer.getListener().onSurfaceChanged(null, 320, 240);

        VoipImage image = new VoipImage();
        image.width = 4;
        image.height = 2;
        image.data = new byte[4 * 2 * 3 / 2];
        preview.onVoipDecodedDataCallback(image);

        Object view = preview.mainVideoFrame.getView()[0];
        assertEquals(4, (int) ReflectionHelpers.getField(view, "frameWidth"));
        assertEquals(2, (int) ReflectionHelpers.getField(view, "frameHeight"));
    }

    /** J32: camera frames the VoIP engine hands the call service reach the call page's and the floating window's own tile. */
    @Test
    public void callPreviewsShowTheCameraFrame() {
        Context context = RuntimeEnvironment.application;
        CallService service = Robolectric.buildService(CallService.class).create().get();
        MainApp.wasInBackground = false; // the call page is on screen (the SDK's lifecycle hook is on the first test's application)
        LivePreview live = LivePreview.getInstance_(context);
        GLBaseRenderer renderer = surface(live);
        renderer.getListener().onDrawFrame(null); // the first frame after the size change lays the tiles out
        service.onVoipPreviewDataCallback(frame(0, 8, 6));
        Object mine = ReflectionHelpers.getField(ReflectionHelpers.getField(live, "myVideoObject"), "videoFrame");
        assertEquals(8, frameWidth((GLYUVVideoFrame) mine));

        FloatLivePreview floating = new FloatLivePreview();
        surface(floating);
        service.onVoipPreviewDataCallback(frame(0, 6, 4));
        assertEquals(6, frameWidth(ReflectionHelpers.getField(floating, "myVideo")));
    }

    /** J32: in a group call (grid and presentation layouts) a member's decoded frame lands in that member's tile. */
    @Test
    public void groupPreviewsShowEachMembersFrame() {
        Context context = RuntimeEnvironment.application;
        for (BaseGroupVideoPreview preview : new BaseGroupVideoPreview[]{
                GroupVideoPreview.getInstance_(context), PresentationVideoPreview.getInstance_(context)}) {
            preview.memberJoin(1, true, "alice");
            preview.memberJoin(2, false, "bob");
            GLBaseRenderer renderer = surface(preview);
            renderer.getListener().onDrawFrame(null);
            preview.onVoipDecodedDataCallback(frame(2, 8, 6));
            GroupVideoPreviewObject[] tiles = ReflectionHelpers.getField(preview, "videoObjects");
            assertEquals(2, tiles.length);
            for (GroupVideoPreviewObject tile : tiles) {
                assertEquals(tile.getMemberInfo().getId() == 2 ? 8 : 0, frameWidth(tile.getVideoFrame()));
            }
        }
    }

    /** J32: a pinch on the shared-screen preview zooms the frame it targets. */
    @Test
    public void pinchZoomsTheTargetFrame() {
        Context context = RuntimeEnvironment.application;
        GLBaseRenderer renderer = new GLBaseRenderer(new GLSurfaceView(context), null, false);
        YUVVideoDisplayItemImp target = new YUVVideoDisplayItemImp(renderer, 320, 480, new Rect(0, 120, 320, 360), 0);
        ILivePreviewGestureHelper gestures = LivePreviewGestureHelper.getInstance(context);
        gestures.setTargetFrame(target);
        gestures.setContainerRect(new Rect(0, 0, 320, 480));
        long t = SystemClock.uptimeMillis();
        for (int step = 0; step <= 10; step++) {
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            gestures.onTouchEvent(twoFingers(t, t + step * 20, action, 120 - step * 10, 200 + step * 10));
        }
        assertTrue(target.getBorderRect().width() > 320);
    }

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
        return ReflectionHelpers.getField(frame.getView()[0], "frameWidth");
    }

    /**
     * J31 in one SDK (the sponsor's and the peer's side share it): during a call the sponsor's
     * SlideSceneHandler creates the scene on the stand-in server and uploads a slide, SceneActions
     * broadcasts its page, the peer's SlideImageHolder loads the slide from the server, a line drawn
     * on the sponsor's PenView reaches the peer's holder through PaintHandler, and the sponsor
     * finishes the scene. The IM link is not up here: what the two handlers send is handed over as
     * the peer's call state hands it on (command 20 as the page's info, byte command 18 to PaintHandler).
     */
    @Test
    public void sceneSlideAndWhiteboardReachThePeer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiServer server = StandInServer.start(0, 0);
        Constant.setServerUrlName("http://127.0.0.1:" + server.getPort());
        NetHandler.getInstance_(app).initRetrofit(); // the SDK's clients take the new address
        server.bindSession("alice-s", "alice");
        ConfigHandler.getInstance_(app).setUid("alice");
        ConfigHandler.getInstance_(app).setSessionId("alice-s");
        CGSDKClientImpl.getInstance().setFileUploadHandler(new DefaultFileUploadHandler());
        // the host's image pipeline, encoded images on the heap (ScreensTest's buffers; Robolectric has no native memory)
        app.getApplicationInfo().nativeLibraryDir = app.getFilesDir().getPath();
        PooledByteBufferFactory heap = ReflectionHelpers.callConstructor(
                Class.forName("me.torrenor.mobilecg.activity.ScreensTest$HeapBuffers").asSubclass(PooledByteBufferFactory.class));
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setPoolFactory(new PoolFactory(PoolConfig.newBuilder().build()) {
            @Override public PooledByteBufferFactory getPooledByteBufferFactory() {
                return heap;
            }
        }).build());
        SystemStatus.getInstance_().setChatting("bob");
        Robolectric.buildService(CallService.class).create(); // the call service the SDK starts
        CallState.getInstance().setRoomId("room-1");
        CallState.getInstance().setStatus(CallState.Status.Living);

        SlideSceneHandler scene = SlideSceneHandler.getInstance_(app);
        scene.createScene();
        VideoSceneInfo info = await(() -> CallState.getInstance().getVideoSceneInfo());
        assertEquals("alice", info.getSponsorId());
        scene.setSceneId(info.getSceneId());
        File slide = new File(app.getCacheDir(), "slide.png");
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 90, 200));
        try (FileOutputStream out = new FileOutputStream(slide)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        scene.addSlideImages(new String[]{slide.getPath()});
        String url = await(() -> scene.getOneResourceByPage(0).getUrl());

        // the page's info as the peer gets it (SceneActions' status command)
        List<String> sent = new ArrayList<>();
        SceneActions sceneActions = SceneActions.getInstance_(app);
        ReflectionHelpers.setField(sceneActions, "duduMessageActions", relay(sent, null));
        sceneActions.broadcastSceneUrlInfo(info.getSceneId(), 0, 1, url);
        JSONObject page = new JSONObject(await(() -> sent.isEmpty() ? null : sent.get(0)));
        scene.addOneResource(new SlideSceneResource(page.getString("url"), page.getString("scene_id"),
                page.getInt("page"), page.getInt("total_page")));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        SlideImageHolder mine = SlideImageHolder.build(activity);
        SlideImageHolder peer = SlideImageHolder.build(activity);
        root.addView(mine, new LinearLayout.LayoutParams(320, 240));
        root.addView(peer, new LinearLayout.LayoutParams(320, 240));
        activity.setContentView(root);
        mine.bind(0, true, false);
        peer.bind(0, false, false);
        mine.setDrawEnable(true);
        PaintHandler paint = PaintHandler.getInstance_(app);
        paint.setPaintListener(peer::handlePaintEvent);
        ReflectionHelpers.setField(paint, "duduMessageActions", relay(null, paint));
        await(() -> ReflectionHelpers.<Integer>getField(peer, "imageWidth") > 0
                && ReflectionHelpers.<Integer>getField(mine, "imageWidth") > 0 ? true : null);

        View pen = mine.findViewById(R.id.pen_view);
        long t = SystemClock.uptimeMillis();
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
        for (int x = 60; x <= 280; x += 20) {
            pen.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 40 + x / 2, 0));
        }
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 280, 180, 0));
        ShadowLooper.idleMainLooper();
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 480);
        Bitmap shot = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // the peer's holder shows the slide and the line drawn on the sponsor's side
        assertEquals(Color.rgb(30, 90, 200), shot.getPixel(300, 260) | 0xff000000);
        assertNotEquals(shot.getPixel(300, 260), shot.getPixel(160, 240 + 120));

        assertTrue(SceneActions.getInstance_(app).stopScene("", "room-1", info, null));
        assertFalse(SceneActions.getInstance_(app).stopScene("", "room-1", info, null));
        CallState.getInstance().setStatus(CallState.Status.Idle);
        CallState.getInstance().setRoomId(null);
        SystemStatus.getInstance_().setChatting(null);
    }

    /** Hands on what a handler sends: status strings into sent, paint bytes to the peer's PaintHandler. */
    private static IDuduMessageActions relay(List<String> sent, PaintHandler peer) {
        return (IDuduMessageActions) Proxy.newProxyInstance(IDuduMessageActions.class.getClassLoader(),
                new Class<?>[]{IDuduMessageActions.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendStatusCommandStr")) {
                        sent.add((String) args[1]);
                    } else if (method.getName().equals("sendStatusCommandByteArray") && ((byte[]) args[1])[1] == 18) {
                        peer.handlePaintDrawCommand((byte[]) args[1]);
                    }
                    return null;
                });
    }

    /** Runs the main looper until value gives non-null (at most 20 s). */
    private static <T> T await(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            T v = value.call();
            if (v != null) {
                return v;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** J32: the beauty settings in a plain activity list TemplateHandler's templates. */
    @Test
    public void beautySettingsListTemplates() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new JumpBeautySettingFragment()).commitNow();
        ShadowLooper.idleMainLooper();
        RecyclerView templates = (RecyclerView) activity.findViewById(R.id.recycle_templates);
        assertTrue(templates.getAdapter().getItemCount() > 0);
    }
}
