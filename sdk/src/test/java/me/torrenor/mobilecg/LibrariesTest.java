/*
 * Two Robolectric tests check libraries the SDK depends on. The first checks that the ANR watchdog
 * reports the main thread while the test itself keeps that thread busy. The second checks that
 * LogService runs a logcat process whose filtered output ends up in the SDK's log file. That test
 * turns the static Constant.DEBUG_LOG on before it gets the LogService instance and turns it off
 * only as its last step, so the flag is global state that other tests can see.
 */
package me.torrenor.mobilecg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.facebook.soloader.SoLoader;
import com.github.anrwatchdog.ANRException;
import com.github.anrwatchdog.ANRWatchDog;

import me.torrenor.mobilecg.constant.Constant;
import me.torrenor.mobilecg.handler.LogService;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.util.FileHandler;
import me.torrenor.mobilecg.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LibrariesTest {

    @Test
    public void anrWatchDogReportsABlockedMainThread() throws Exception {
        // The listener runs on the watchdog's own thread, so the error comes back through an
        // atomic reference, and the latch signals that it has arrived.
        AtomicReference<ANRException> reported = new AtomicReference<>();
        CountDownLatch anr = new CountDownLatch(1);
        // Only the main thread's stack goes into the report, and the method-name check below
        // depends on that.
        ANRWatchDog watchDog = ANRWatchDog.init().setReportMainThreadOnly().setANRListener(error -> {
            reported.set(error);
            anr.countDown();
        });
        watchDog.start();
        // The test holds the main thread (Robolectric's main looper does not run meanwhile).
        try {
            // Eight seconds bounds the wait, so a missing report fails the test instead of hanging
            // it.
            assertTrue(anr.await(8, TimeUnit.SECONDS));
            // the report shows where the main thread stands: here
            assertTrue(reported.get().printStackTraceToString().contains("anrWatchDogReportsABlockedMainThread"));
        } finally {
            // Stops the watchdog thread even when an assertion fails, so it cannot send reports
            // into later tests.
            watchDog.interrupt();
        }
    }

    /**
     * With the debug log on, LogService starts logcat (the stand-in in stubs/bin, see sdk/pom.xml) to write
     * the SDK's lines of the device log into the LOG folder's vcloud.log, rotating at 1024 KB over 3 files.
     */
    @Test
    public void logServiceHasLogcatWriteItsFile() throws Exception {
        SoLoader.setInTestMode(); // MainApp starts Fresco, whose native part Robolectric lacks
        // MainApp.getInstance is read below for the file handler, so the instance must exist
        // first.
        MainApp.makeInstance(RuntimeEnvironment.getApplication());
        // Set before getInstance_ so that the service is created with the debug log on.
        Constant.DEBUG_LOG = true;
        LogService logService = LogService.getInstance_();
        File log = new File(FileHandler.getInstance_(MainApp.getInstance()).getFileDirByType(IFileHandler.DataDir.LOG),
                LogService.LOG_FILE_NAME);
        // These four lines test the filter: the SDK's debug line and another tag's error should be
        // written, while an unlisted tag's info line and an AndroidRuntime debug line should not.
        Utils.debug("login ok");
        Log.i("Other", "not the SDK's");
        Log.d("AndroidRuntime", "below its level");
        Log.e("AndroidRuntime", "boom");
        // Polls for up to ten seconds, because logcat writes the file from its own process; the
        // loop stops as soon as the last expected line appears.
        long end = System.currentTimeMillis() + 10000;
        String written = "";
        while (!written.contains("boom") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            written = log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
        }
        // Checks the command line that LogService logged, which links the file path to the filter
        // that the assertions below rely on.
        assertTrue(ShadowLog.getLogsForTag("LogService").stream().anyMatch(l -> l.msg.contains(
                "-v threadtime -f " + log.getAbsolutePath() + " -r1024 -n 3 -s VCloud:D")));
        assertTrue(written, written.contains("D/VCloud: login ok\n") && written.contains("E/AndroidRuntime: boom\n"));
        assertFalse(written, written.contains("I/Other:") || written.contains("D/AndroidRuntime:"));
        // proc is private, so reflection reads the logcat process in order to check that onDestroy
        // ends it.
        Field procField = LogService.class.getDeclaredField("proc");
        procField.setAccessible(true);
        Process logcat = (Process) procField.get(logService);
        logService.onDestroy();
        // waitFor returns true only if the process exited within five seconds.
        assertTrue(logcat.waitFor(5, TimeUnit.SECONDS));
        Constant.DEBUG_LOG = false;
    }
}
