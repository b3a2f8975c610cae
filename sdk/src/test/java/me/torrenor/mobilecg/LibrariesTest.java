package me.torrenor.mobilecg;

import static org.junit.Assert.assertTrue;

import com.github.anrwatchdog.ANRException;
import com.github.anrwatchdog.ANRWatchDog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LibrariesTest {

    @Test
    public void anrWatchDogReportsABlockedMainThread() throws Exception {
        AtomicReference<ANRException> reported = new AtomicReference<>();
        CountDownLatch anr = new CountDownLatch(1);
        ANRWatchDog watchDog = ANRWatchDog.init().setReportMainThreadOnly().setANRListener(error -> {
            reported.set(error);
            anr.countDown();
        });
        watchDog.start();
        // The test holds the main thread (Robolectric's main looper does not run meanwhile).
        try {
            assertTrue(anr.await(8, TimeUnit.SECONDS));
            // the report shows where the main thread stands: here
            assertTrue(reported.get().printStackTraceToString().contains("anrWatchDogReportsABlockedMainThread"));
        } finally {
            watchDog.interrupt();
        }
    }
}
