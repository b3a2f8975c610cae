package me.torrenor.mobilecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.soloader.SoLoader;
import com.github.anrwatchdog.ANRException;
import com.github.anrwatchdog.ANRWatchDog;

import me.torrenor.mobilecg.constant.Constant;
import me.torrenor.mobilecg.handler.LogService;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.util.FileHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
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

    /**
     * J45: with the debug log on, LogService starts logcat (here sdk/src/test/bin/logcat, see sdk/pom.xml) to write
     * into the LOG folder's vcloud.log, rotating at 1024 KB over 3 files (logcat's own -r/-n).
     */
    @Test
    public void logServiceHasLogcatWriteItsFile() throws Exception {
        SoLoader.setInTestMode(); // MainApp starts Fresco, whose native part Robolectric lacks
        MainApp.makeInstance(RuntimeEnvironment.getApplication());
        Constant.DEBUG_LOG = true;
        LogService logService = LogService.getInstance_();
        Field procField = LogService.class.getDeclaredField("proc");
        procField.setAccessible(true);
        long end = System.currentTimeMillis() + 5000;
        while (procField.get(logService) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Process logcat = (Process) procField.get(logService);
        File log = new File(FileHandler.getInstance_(MainApp.getInstance()).getFileDirByType(IFileHandler.DataDir.LOG),
                LogService.LOG_FILE_NAME);
        assertTrue(ShadowLog.getLogsForTag("LogService").stream().anyMatch(l -> l.msg.contains(
                "-v threadtime -f " + log.getAbsolutePath() + " -r1024 -n 3 -s VCloud:D")));
        String lines = "01-02 03:04:05.678  100  101 D VCloud  : login ok\n01-02 03:04:05.679  100  102 E AndroidRuntime: boom\n";
        try (OutputStream in = logcat.getOutputStream()) {
            in.write(lines.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(0, logcat.waitFor());
        assertEquals(lines, new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        logService.onDestroy();
        Constant.DEBUG_LOG = false;
    }
}
