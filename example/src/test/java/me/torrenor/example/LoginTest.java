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
    public void twoUsersLogInAndASecondLoginKicksTheFirstOff() throws Exception {
        ApiServer server = StandInServer.start(0, 0);
        String url = "http://127.0.0.1:" + server.getPort();
        Host alice = new Host(url, "alice", "alice-session");
        try (RemoteHost bob = new RemoteHost(url, "bob")) {
            assertTrue(alice.await("<< onMessageServiceNetConnected()", 20000));
            assertEquals("-> true", alice.call("isMessageServiceNetConnected"));
            // Passing alice keeps her host running while bob's answer is awaited; bob's separate
            // process is allowed 60 s to connect.
            assertTrue(bob.await(alice, "<< onMessageServiceNetConnected()", 60000));
            bob.call("isMessageServiceNetConnected");
            assertTrue(bob.await(alice, "-> true", 20000));

            // a second login of alice (here from bob's host) kicks the first off
            bob.call("handleLoginFromThirdPartener alice alice-phone alice \"\"");
            assertTrue(alice.await("<< onKickOff(true)", 20000));
            // After the kick-off, alice's own SDK must report itself disconnected.
            assertEquals("-> false", alice.call("isMessageServiceNetConnected"));
        }
    }
}
