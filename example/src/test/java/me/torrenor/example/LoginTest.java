package me.torrenor.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.torrenor.standin.ApiServer;
import me.torrenor.standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logsInAndKeepsTheConnection() throws Exception {
        ApiServer server = StandInServer.start(0, 0);
        Host alice = new Host("http://127.0.0.1:" + server.getPort(), "alice", "alice-session");

        assertTrue(alice.await("<< onMessageServiceNetConnected()", 20000));
        assertEquals("-> true", alice.call("isMessageServiceNetConnected"));
    }
}
