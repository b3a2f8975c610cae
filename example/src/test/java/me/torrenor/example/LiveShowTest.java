package me.torrenor.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.torrenor.mobilecg.call.LiveState;
import me.torrenor.standin.ApiServer;
import me.torrenor.standin.StandInServer;

/** A live show through the start: alice (a RemoteHost) is the anchor, bob (this host) watches. */
@RunWith(RobolectricTestRunner.class)
public class LiveShowTest {

    @Test
    public void anchorAndWatcherGoThroughALiveShow() throws Exception {
        ApiServer server = StandInServer.start(0, 0);
        String url = "http://127.0.0.1:" + server.getPort();
        Host bob = new Host(url, "bob", "bob-session");
        // try-with-resources closes alice's remote host even when an assertion in the middle
        // fails.
        try (RemoteHost alice = new RemoteHost(url, "alice")) {
            assertTrue(alice.await(bob, "<< onMessageServiceNetConnected()", 90000));

            // The anchor starts a show in its own chat room
            alice.call("startLiveShow alice 1");
            assertTrue(alice.await(bob, "<< liveShowRoom(", 20000));
            // The greedy regex keeps what sits inside the last parentheses, so "<<
            // liveShowRoom(r1)" gives "r1"; if no line matched, find returns "" and room stays "".
            String room = find(alice.printed, "<< liveShowRoom(").replaceAll(".*\\((.*)\\)", "$1");

            // The watcher joins the room and gets its stream address
            bob.call("playLiveShow " + room);
            // Joining is checked through bob's LiveState, not through a printed line, so it is
            // polled.
            assertTrue(until(bob, () -> LiveState.getInstance().getState() == LiveState.STATE_WATCHING, 20000));
            // The watch address is the first entry of the server array: the fixed rtmp prefix
            // followed by the room id.
            assertEquals("rtmp://127.0.0.1/live/" + room, LiveState.getInstance().getWatchRtmpServer()[0]);

            // Text, praise and customized messages reach the other member's LiveShowListener
            alice.call("sendLiveShowTextMessage \"hello all\"");
            assertTrue(bob.await("<< onReceiveTextMessage(alice, " + room + ", TextGenericMessage{level=0, name='alice', message='hello all'})", 20000));
            bob.call("sendLiveShowPraiseMessage");
            bob.call("sendLiveShowCustomizedMessage {\"k\":1}");
            assertTrue(alice.await(bob, "<< onReceivePraiseMessage(" + room + ", praiseUserId is bob", 20000));
            assertTrue(alice.await(bob, "<< onReceiveCustomizedMessage(" + room + ", {\"k\":1})", 20000));

            // A rejected request leaves the watcher watching; an accepted one puts him on the line
            bob.call("requestLiveShowLineMic");
            assertTrue(alice.await(bob, "<< onRequestLineMessage(" + room, 20000));
            alice.call("rejectLiveShowLineMicRequest bob");
            assertTrue(bob.await("<< onResponseLineMessage(" + room, 20000));
            assertTrue(until(bob, () -> LiveState.getInstance().getState() == LiveState.STATE_WATCHING, 20000));
            bob.call("requestLiveShowLineMic");
            // The first request's line is still in alice.printed, so waiting on the same text
            // would match at once; the count of 2 waits for the second request.
            assertTrue(until(bob, () -> count(alice.printed, "<< onRequestLineMessage(") == 2, 20000));
            alice.call("acceptLiveShowLineMicRequest bob");
            assertTrue(until(bob, () -> LiveState.getInstance().getState() == LiveState.STATE_LINING, 20000));
            bob.call("exitLiveShowLineMic");
            assertTrue(alice.await(bob, "<< onGuestLineHangupMessage(" + room + ", LineHangupGenericMessage{userId='bob'", 20000));
            assertTrue(until(bob, () -> LiveState.getInstance().getState() == LiveState.STATE_WATCHING, 20000));

            // The anchor ends the show, the watcher's live page is told and leaves
            alice.call("closeLiveShow");
            assertTrue(bob.await("<< liveShowStopped(" + room + ")", 20000));
            assertTrue(until(bob, () -> LiveState.getInstance().getState() == LiveState.STATE_IDLE, 20000));
        }
    }

    /**
     * Checks done before the clock, so an already true condition returns at once. Otherwise it
     * pumps the host, sleeps 10 ms and checks again, and returns false once timeoutMs has passed.
     */
    private static boolean until(Host host, BooleanSupplier done, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            host.pump();
            Thread.sleep(10);
        }
        return true;
    }

    /**
     * Iterates while holding the list's own lock, so lines added by another thread cannot disturb
     * the stream. Returns the first line containing text, or "" if there is none.
     */
    private static String find(List<String> lines, String text) {
        synchronized (lines) {
            return lines.stream().filter(line -> line.contains(text)).findFirst().orElse("");
        }
    }

    /**
     * Counts under the same lock. Every matching line is counted, including ones left from earlier
     * steps.
     */
    private static long count(List<String> lines, String text) {
        synchronized (lines) {
            return lines.stream().filter(line -> line.contains(text)).count();
        }
    }
}
