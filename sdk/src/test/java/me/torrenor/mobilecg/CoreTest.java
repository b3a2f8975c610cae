/*
 * Checks two parts of the SDK's core without a server. One test shows that ConfigHandler writes
 * the session to SharedPreferences. The others show that BackgroundExecutor runs tasks sharing a
 * serial key one after another, and that cancelAll removes a delayed task without blocking the
 * next task on that serial.
 */
package me.torrenor.mobilecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.BackgroundExecutor.ThreadType;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void configIsKeptInSharedPreferences() {
        Context context = RuntimeEnvironment.getApplication();
        // The session goes into the SessionSP preferences file under the key session.
        ConfigHandler.getInstance_(context).setSessionId("s-1");
        // What a restarted process reads: the preferences file, not the object.
        assertEquals("s-1", context.getSharedPreferences("SessionSP", Context.MODE_PRIVATE).getString("session", null));
        // After clearing, the getter returns an empty string, not null.
        ConfigHandler.getInstance_(context).clearSession();
        assertEquals("", ConfigHandler.getInstance_(context).getSessionId());
    }

    @Test
    public void tasksOfOneSerialRunOneAfterAnother() throws Exception {
        List<String> order = new CopyOnWriteArrayList<>();
        // One count per task, so the await ends only when all three have finished.
        CountDownLatch done = new CountDownLatch(3);
        for (int i = 0; i < 3; i++) {
            String name = "t" + i;
            BackgroundExecutor.execute(() -> {
                order.add(name + "-start");
                sleep(30);
                order.add(name + "-end");
                done.countDown();
            }, "", "serial", ThreadType.CALCULATION);
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("t0-start", "t0-end", "t1-start", "t1-end", "t2-start", "t2-end"), order);
    }

    @Test
    public void cancelAllDropsADelayedTaskAndLetsTheSerialGoOn() throws Exception {
        List<String> ran = new CopyOnWriteArrayList<>();
        CountDownLatch next = new CountDownLatch(1);
        // Delayed 200 ms under the id delayed, on serial s; the next task shares that serial.
        BackgroundExecutor.execute(() -> ran.add("cancelled"), "delayed", 200L, "s", ThreadType.IO);
        BackgroundExecutor.execute(() -> {
            ran.add("next");
            next.countDown();
        }, "", 0L, "s", ThreadType.IO);
        // Cancels the delayed task before it runs; the second task, with an empty id, must still
        // run.
        BackgroundExecutor.cancelAll("delayed", true);
        assertTrue(next.await(5, TimeUnit.SECONDS));
        // Waits past the 200 ms delay, so a cancelled task that still ran would appear in the
        // list.
        sleep(300);
        assertEquals(List.of("next"), ran);
        assertFalse(ran.contains("cancelled"));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }
}
