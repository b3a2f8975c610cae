/*
 * Drives Tug.getInstance().addTask against an HttpServer on loopback and checks the callbacks
 * heard, the bytes written and the tug_task row. setUp starts the server on a free port and
 * installs a new TugDbHelper as the shared instance; tearDown stops the server and clears that
 * instance. serve() sends the same 100 000 bytes for any path, honours an open-ended Range header
 * and, when cutAfter is set, drops one response part way. download() blocks on a latch until a
 * success or fail callback, so each test's downloads run one after another.
 */
package me.torrenor.mobilecg.tug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.torrenor.mobilecg.tug.db.TugDbHelper;

/**
 * Tug downloading from a small HTTP server on loopback, as the chat view holders use it.
 */
@RunWith(RobolectricTestRunner.class)
public class TugTest {
    /**
     * The content for every path; only the URL, not the bytes, tells the tests' tasks apart.
     */
    private final byte[] body = new byte[100_000];
    /**
     * Written on the server's threads and read on the test thread. Only requests carrying a Range
     * header are recorded, so the resume test can see that the first try sent none.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /** When above 0, the next response stops after this many bytes. */
    private volatile int cutAfter;
    private HttpServer server;
    private File dir;

    @Before
    public void setUp() throws IOException {
        // A fixed seed gives the same body in every run.
        new Random(7).nextBytes(body);
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        dir = RuntimeEnvironment.getApplication().getCacheDir();
        // A fresh helper per test; the assertions query the same instance through getInstance(),
        // so the tug_task rows checked come from this test's downloads.
        TugDbHelper.setInstance(new TugDbHelper(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Cleared so no later test reaches a helper tied to this test's application.
        TugDbHelper.setInstance(null);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null) {
            ranges.add(range);
            // For "bytes=40000-" the pattern leaves "40000", the offset to serve from.
            from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
            // For a resume at 40 000 this reads bytes 40000-99999/100000.
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        // The declared length is what remains from the offset: 60 000 on a resume at 40 000, the
        // whole 100 000 otherwise.
        exchange.sendResponseHeaders(range != null ? 206 : 200, body.length - from);
        OutputStream out = exchange.getResponseBody();
        if (cutAfter > 0) {
            out.write(body, from, cutAfter);
            // Flushed first so the partial bytes reach the client before the connection drops
            // short of the declared length; cutAfter is reset so the retry gets a whole response.
            out.flush();
            cutAfter = 0;
            // Thrown out of the handler, it makes the server drop the connection mid-body.
            throw new IOException("cut");
        }
        out.write(body, from, body.length - from);
        // Closing the body ends the exchange.
        out.close();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Runs one addTask and waits for its end; returns the callbacks heard, in order. */
    private List<String> download(String url, File file) throws InterruptedException {
        List<String> heard = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        Tug.getInstance().addTask(url, 2, file.getPath(), new TugDownloadListenerAdapter() {
            @Override
            public void onDownloadStart(TugTask task) {
                heard.add("start");
            }

            @Override
            public void onDownloadResumed(TugTask task) {
                heard.add("resumed " + task.getDownloadedSize());
            }

            @Override
            public void onDownloadProgress(TugTask task) {
                heard.add("progress");
            }

            @Override
            public void onDownloadSuccess(TugTask task) {
                heard.add("success " + task.getLocalPath());
                // Both end callbacks release the latch, so a failed download returns at once
                // instead of waiting out the timeout.
                done.countDown();
            }

            @Override
            public void onDownloadFail(TugTask task) {
                heard.add("fail");
                done.countDown();
            }
        });
        // The test fails if neither end callback comes within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return heard;
    }

    @Test
    public void downloadsFileToItsPathAndStoresTheTask() throws Exception {
        // The test never creates the video folder, so a successful download must make it.
        File file = new File(dir, "video/a.mp4");
        List<String> heard = download(url("a.mp4"), file);

        assertEquals("start", heard.get(0));
        assertTrue(heard.contains("progress"));
        assertEquals("success " + file.getPath(), heard.get(heard.size() - 1));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        try (Cursor row = TugDbHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT _status, _downloaded_size, _progress FROM tug_task WHERE _url = ?", new String[]{url("a.mp4")})) {
            // Looked up by the task URL: status success, downloaded size equal to the 100 000-byte
            // body, progress 100.
            assertTrue(row.moveToFirst());
            assertEquals(TugTask.STATUS_SUCCESS, row.getInt(0));
            assertEquals(body.length, row.getLong(1));
            assertEquals(100, row.getInt(2));
        }
    }

    @Test
    public void resumesAnUnfinishedDownloadFromTheBytesOnDisk() throws Exception {
        File file = new File(dir, "b.amr");
        // The first response stops after 40 000 of the 100 000 bytes, so the first try ends in
        // fail.
        cutAfter = 40_000;
        List<String> first = download(url("b.amr"), file);
        assertEquals("fail", first.get(first.size() - 1));
        // Nothing sits at the target path after the failure, yet the retry resumes at 40 000, so
        // the partial bytes are kept elsewhere.
        assertTrue(!file.exists());

        List<String> second = download(url("b.amr"), file);
        // On the retry the first callback is the resume with the 40 000 bytes already held, not a
        // start.
        assertEquals("resumed 40000", second.get(0));
        assertEquals("success " + file.getPath(), second.get(second.size() - 1));
        // The retry sent the only Range header, asking from byte 40 000.
        assertEquals(List.of("bytes=40000-"), ranges);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }
}
