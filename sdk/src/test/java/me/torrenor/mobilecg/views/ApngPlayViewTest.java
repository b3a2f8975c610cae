/*
 * Plays the two-frame APNG from ApngDecodeTest once in an ApngPlayView on the Robolectric main
 * looper and checks the colour shown at one point: frame 0's, then frame 1's blue, before playEnd
 * fires. The loop runs main-looper tasks one at a time and draws into a fresh 40x40 bitmap after
 * each, so every rendered frame is seen before the next replaces it.
 */
package me.torrenor.mobilecg.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import me.torrenor.mobilecg.constant.Scheme;
import me.torrenor.mobilecg.utilscore.apng.ApngDecodeTest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApngPlayViewTest {

    /** Played once from a file, the view shows frame 0, then frame 1 (blue at the image's (1,1)), then tells its callback. */
    @Test
    public void playsAnApngFileFrameByFrame() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "two.png");
        Files.write(file.toPath(), ApngDecodeTest.twoFrames());
        ApngPlayView view = new ApngPlayView(app);
        // A 40x40 layout for the 4x4 image gives the scale the sampled point relies on.
        view.layout(0, 0, 40, 40);
        AtomicBoolean ended = new AtomicBoolean();
        view.setPlayerCallback(new ApngPlayView.PlayerCallback() {
            @Override
            public void loadFail() {
            }

            @Override
            public void playEnd() {
                ended.set(true);
            }
        });
        // One play only, so playEnd comes after frame 1 and ends the loop.
        view.setPlayTimes(ApngPlayView.ONE_SHOT);
        // Scheme.FILE ahead of the path gives the form of source play() is given here.
        view.play(Scheme.FILE + file.getPath());

        Bitmap shown = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        List<Integer> seen = new ArrayList<>();
        // A wall-clock limit of 5 s, since the loop waits on real time as well as on looper tasks.
        long end = System.currentTimeMillis() + 5000;
        while (!ended.get() && System.currentTimeMillis() < end) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask(); // one render at a time, each one drawn
            }
            // Cleared on each pass so a colour counts only if this draw painted it.
            shown.eraseColor(0);
            view.draw(new Canvas(shown));
            int pixel = shown.getPixel(15, 15); // the image's (1,1), drawn 10 times larger
            // Only non-transparent colours that differ from the last one recorded are kept, so a
            // frame drawn many times counts once and an empty view not at all.
            if (pixel != 0 && (seen.isEmpty() || seen.get(seen.size() - 1) != pixel)) {
                seen.add(pixel);
            }
            // Lets real time pass so the 100 ms and 200 ms frame delays can run out.
            Thread.sleep(10);
        }
        assertTrue(ended.get());
        // firstFrame()[5] is frame 0's colour at image pixel (1,1); the blue is what frame 1 puts
        // there.
        assertEquals(Arrays.asList(ApngDecodeTest.firstFrame()[5], 0xff0000ff), seen);
    }
}
