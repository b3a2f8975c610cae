package me.torrenor.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.adapter.viewholder.SlideImageHolder;
import me.torrenor.mobilecg.bean.SlideSceneResource;
import me.torrenor.mobilecg.handler.SlideSceneHandler;
import me.torrenor.mobilecg.handler.SystemStatus;
import me.torrenor.standin.ApiServer;
import me.torrenor.standin.StandInServer;

/** Scenes and slides in a one-to-one call (alice here, bob in a process of his own with a slide page: SlidePeer). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScenesTest {

    /** Never printed: awaiting it just runs the host for a while. */
    private static final String NEVER = "\u0000";

    /**
     * In a call alice's slide page (played here) creates a scene, which bob's SDK is told of;
     * she adds two slides, which upload, and tells bob of each page she shows in the call; bob's
     * page shows it. A line drawn on alice's SlideImageHolder is drawn on bob's; her revoke
     * removes it there.
     */
    @Test
    public void slidesAndLinesReachThePeer() throws Exception {
        ApiServer server = StandInServer.start(0, 0);
        String url = "http://127.0.0.1:" + server.getPort();
        Application app = RuntimeEnvironment.getApplication();
        SlidePeer.imagesOnTheHeap(app);
        Host alice = new Host(url, "alice", "alice-session");
        try (RemoteHost bob = new RemoteHost(url, "bob", SlidePeer.class)) {
            assertTrue(alice.await("<< onMessageServiceNetConnected()", 20000));
            assertTrue(bob.await(alice, "<< onMessageServiceNetConnected()", 120000));
            alice.call("startVideoCall bob");
            assertTrue(bob.await(alice, "<< showVideoIncomingPage(", 20000));
            bob.call("acceptCall null");
            assertTrue(alice.await("<< onCallEvent(LIVING", 20000));

            alice.call("SlideSceneHandler createScene");
            String scene = until(alice, () -> alice.call("CallServiceHandler getSceneId").substring(3), "s");
            bob.call("CallServiceHandler getSceneId");
            assertTrue(bob.await(alice, "-> " + scene, 20000));
            alice.call("SlideSceneHandler setSceneId " + scene);
            alice.call("SlideSceneHandler addSlideImages " + slide(app, "a", Color.BLUE) + "," + slide(app, "b", Color.RED));
            for (int page = 0; page < 2; page++) {
                SlideSceneResource resource = SlideSceneHandler.getInstance_(app).getOneResourceByPage(page);
                String image = until(alice, () -> String.valueOf(resource.getUrl()), "http");
                alice.call("SceneActions broadcastSceneUrlInfo bob " + scene + " " + page + " 2 " + image);
                assertTrue(bob.await(alice, "<< slide(" + page + ", " + image + ")", 20000));
            }

            SystemStatus.getInstance_().setChatting("bob"); // the mark of the chat page the call is in
            Activity page = Robolectric.buildActivity(Activity.class).setup().get();
            SlideImageHolder mine = SlideImageHolder.build(page);
            page.setContentView(mine, new ViewGroup.LayoutParams(320, 240));
            mine.bind(1, true, false);
            mine.setDrawEnable(true);
            until(alice, () -> ReflectionHelpers.<Integer>getField(mine, "imageWidth") > 0 ? "shown" : "", "shown");
            assertTrue(bob.await(alice, "<< ink(0)", 20000));
            bob.printed.clear();

            View pen = mine.findViewById(R.id.pen_view);
            long t = SystemClock.uptimeMillis();
            pen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
            for (int x = 60; x <= 280; x += 20) {
                pen.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 40 + x / 2, 0));
            }
            pen.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 280, 180, 0));
            assertTrue(bob.await(alice, "<< ink(", 20000));
            assertEquals(-1, bob.printed.indexOf("<< ink(0)"));
            bob.printed.clear();
            mine.revokeOneStep();
            assertTrue(bob.await(alice, "<< ink(0)", 20000));
        }
    }

    /** A slide of one colour, as a PNG file of alice's. */
    private static String slide(Application app, String name, int color) throws Exception {
        File file = new File(app.getCacheDir(), name + ".png");
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // read once here: Robolectric's native graphics set up their JNI references on first use,
        // which the SDK's two threads that compress the slides would race to
        BitmapFactory.decodeFile(file.getPath());
        return file.getPath();
    }

    /** Asks again, while alice's host runs, until the answer starts with text (20 s at most); returns it. */
    private static String until(Host alice, Callable<String> ask, String text) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; alice.await(NEVER, 100)) {
            String answer = ask.call();
            if (answer.startsWith(text)) {
                return answer;
            }
        }
        throw new AssertionError("no " + text);
    }
}
